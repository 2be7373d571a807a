/*
 * Collects an appointment request and sends it to the server. The spinner lists the patients
 * stored in PatientManager, in the same order as the patients field. An intent extra chooses a
 * doctor or a clinic and pre-fills those fields. Touching the date or time field opens
 * CalendarPickActivity, whose result fills either requestDate or the startDate/endDate pair.
 * Submitting validates the form, shows a progress dialog and sends the builder's JSON through
 * APIs.requestAppointment. A result dialog then sets RESULT_OK or RESULT_CANCELED and finishes the
 * activity.
 */
package com.vc.hca.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.Settings;
import com.vc.hca.models.AppointmentRequestBuilder;
import com.vc.hca.models.Clinic;
import com.vc.hca.models.ClinicManager;
import com.vc.hca.models.Doctor;
import com.vc.hca.models.DoctorManager;
import com.vc.hca.models.Patient;
import com.vc.hca.models.PatientManager;
import com.vc.hca.models.RequestDate;
import com.vc.hca.utils.APIs;

import java.util.ArrayList;
import java.util.Date;

/**
 * Appointment request form. The doctor or clinic comes from the launching intent, the date and
 * time from CalendarPickActivity, and the patient from a spinner of stored patients.
 */
public class MakeAppointmentActivity extends ActionBarActivity implements View.OnTouchListener, View.OnClickListener {

    private static final String TAG = MakeAppointmentActivity.class.getSimpleName();
    /**
     * This request code ties the calendar picker launch to its result in onActivityResult.
     */
    private static final int DATE_TIME_REQUEST = 1;

    EditText doctorText;
    EditText clinicText;
    EditText dateText;
    EditText timeText;
    EditText subjectText;
    EditText detailText;
    private Spinner spinner;

    /**
     * Only one of doctor and clinic is set from the intent, and the other stays null.
     */
    private Doctor doctor;
    private Clinic clinic;
    /**
     * The picker reports time in one of two shapes, a start/end pair or a RequestDate. Whichever
     * shape was not returned stays null.
     */
    private Date startDate;
    private Date endDate;
    private RequestDate requestDate;
    /**
     * onCreate replaces this initial list. Its positions match the spinner entries, and
     * requestAppointment relies on that.
     */
    private ArrayList<Patient> patients = new ArrayList<Patient>();

    private ProgressDialog pDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        setContentView(R.layout.activity_make_appointment);

        doctorText = (EditText)findViewById(R.id.doctor_text);
        clinicText = (EditText)findViewById(R.id.clinic_text);
        dateText = (EditText)findViewById(R.id.date_text);
        timeText = (EditText)findViewById(R.id.time_text);
        subjectText = (EditText)findViewById(R.id.subject_text);
        detailText = (EditText)findViewById(R.id.detail_text);

        spinner = (Spinner)findViewById(R.id.sp_patient);

        patients = PatientManager.getInstance(getApplicationContext()).getPatientList();
        // Labels are built in list order, so spinner position i is patients.get(i). For example,
        // with two stored patients, choice has length 2, and selecting index 1 sends the second
        // patient's uid and key.
        String[] choice = new String[patients.size()];
        for(int i=0; i< patients.size(); i++) {
            choice[i] = patients.get(i).getFirstName() +" "+ patients.get(i).getLastName();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_text, choice);
        adapter.setDropDownViewResource(R.layout.spinner_item);
        spinner.setAdapter(adapter);

        Intent intent = getIntent();
        try {
            // DOCTOR is checked first, so a CLINIC extra is ignored when both are present. The
            // clinic field is then filled from the doctor's own clinic.
            if ( intent.hasExtra("DOCTOR") ) {
                doctor = DoctorManager.getInstance(getApplicationContext())
                        .getDoctorFromCode(intent.getStringExtra("DOCTOR"));
                doctorText.setText(doctor.toString());

                clinicText.setText(doctor.getClinic().getName());

            } else if ( intent.hasExtra("CLINIC") ) {
                clinic = ClinicManager.getInstance(getApplicationContext()).
                        getClinicFromID(intent.getIntExtra("CLINIC", 1));
                clinicText.setText(clinic.getName());
            }
        } catch ( Exception ex ) {
            // Any exception during pre-fill, such as a NullPointerException when a lookup yields
            // null, is logged. A toast is shown and the form closes.
            Log.d(TAG, "error : ", ex);
            Toast.makeText(this, "Something went wrong...", Toast.LENGTH_SHORT).show();
            finish();
        }

        // Both fields open the picker on touch. They are filled only from the picker's result.
        dateText.setOnTouchListener(this);
        timeText.setOnTouchListener(this);

        Button button = (Button)findViewById(R.id.button);
        button.setOnClickListener(this);
        // MULTIPLY tints the button's existing background with the theme blue and keeps its shape.
        button.getBackground().setColorFilter(getResources().getColor(R.color.theme_blue),
                PorterDuff.Mode.MULTIPLY);
        button.setTextColor(Color.WHITE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportActionBar().setTitle(getResources().getString(R.string.title_activity_make_appointment));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Returning true makes the action bar with its up arrow appear.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch ( item.getItemId() ) {
            // The up arrow behaves like Back, so it gets the same exit animation.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The left slide animations reverse the right slide used on entry.
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        Log.d(TAG, "Get Event : " + event.toString());

        // Only ACTION_UP launches the picker, so one tap opens it once rather than once for every
        // touch event.
        if ( event.getAction() == MotionEvent.ACTION_UP ) {
            switch ( v.getId() ) {
                case R.id.date_text:
                case R.id.time_text:
                    Intent intent = new Intent(getApplicationContext(), CalendarPickActivity.class);
                    startActivityForResult(intent, DATE_TIME_REQUEST);
                    break;
            }
        }

        // Returning false lets the EditText still handle the touch itself.
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch ( requestCode ) {

            case DATE_TIME_REQUEST :

                // A cancelled picker leaves the earlier date, time and field text unchanged.
                if ( resultCode == Activity.RESULT_OK ) {

                    if ( data.hasExtra("dateTime") ) {
                        // In the RequestDate shape the date field shows the day and month strings
                        // joined by a space, and startDate/endDate keep their earlier values.
                        requestDate = (RequestDate)data.getSerializableExtra("dateTime");
                        dateText.setText(requestDate.getDayString(this) + " " +
                                requestDate.getMonthString(this));
                        timeText.setText(requestDate.getTimeString(this));
                    } else if ( data.hasExtra("calendarStart") && data.hasExtra("calendarStart") ) {
                        // In the Date-pair shape the date field shows the start date, and the time
                        // field shows the start and end times joined by " - ".
                        startDate = (Date)data.getSerializableExtra("calendarStart");
                        endDate = (Date)data.getSerializableExtra("calendarEnd");
                        dateText.setText(Settings.getDefaultDateFormat().format(startDate));
                        timeText.setText(
                                Settings.getDefaultTimeFormat().format(startDate) + " - " +
                                        Settings.getDefaultTimeFormat().format(endDate));
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if ( v.getId() == R.id.button ) {

            // Date, time, subject and a patient are required; the detail may be empty.
            if ( dateText.getText().toString().isEmpty() ||
                    timeText.getText().toString().isEmpty() ||
                    subjectText.getText().toString().isEmpty() ||
                    spinner.getSelectedItem() == null ) {
                // An empty patient list gives a null selection, which is caught by this check, so
                // requestAppointment never indexes an empty list.
                Toast.makeText(this, getResources().getText(R.string.form_not_completed),
                        Toast.LENGTH_LONG).show();
            } else {

                // onClick already runs on the UI thread, so this runnable executes at once.
                // pDialog is therefore assigned before requestAppointmentResult can dismiss it.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pDialog = ProgressDialog.show(MakeAppointmentActivity.this,
                                getResources().getString(R.string.sending_request_title),
                                getResources().getString(R.string.sending_request),
                                true);
                    }
                });

                requestAppointment();
            }
        }
    }

    private void requestAppointment() {

        // The selected spinner position indexes straight into patients, because both were built in
        // the same order.
        Patient patient = patients.get(spinner.getSelectedItemPosition());

        AppointmentRequestBuilder builder = new AppointmentRequestBuilder();
        // Both date shapes and both doctor and clinic are passed whether or not they were filled,
        // and the unfilled ones are null. Video calls are always requested as off.
        builder.setDoctor(doctor)
                .setClinic(clinic)
                .setRequestDate(startDate, endDate)
                .setRequestDate(requestDate)
                .setSubject(subjectText.getText().toString())
                .setInfo(detailText.getText().toString())
                .setVideoCall(false);

        // Exceptions from toJson or from starting the call lead to the same failure dialog as a
        // server-side failure.
        try {

            APIs.requestAppointment(getApplicationContext(),
                    patient.getUid(),
                    patient.getKey(),
                    builder.toJson(),
                    new APIs.RequestAppointmentListener() {
                        @Override
                        public void onRequestAppointmentSuccess() {
                            requestAppointmentResult(true);
                        }

                        @Override
                        public void onRequestAppointmentFailed() {
                            requestAppointmentResult(false);
                        }
                    });

        } catch ( Exception ex ) {
            Log.e(TAG, "error : " + ex);
            requestAppointmentResult(false);
        }
    }

    /**
     * Runs on the UI thread so the listener can call it from any thread. It dismisses the progress
     * dialog before showing the outcome.
     */
    private void requestAppointmentResult(final boolean isSuccess) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pDialog.dismiss();

                if ( isSuccess ) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            MakeAppointmentActivity.this);
                    alert.setPositiveButton(getResources().getString(R.string.finished),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // When the activity is embedded in a parent activity, the
                                    // result is set on the parent. Otherwise it is set here,
                                    // before finish delivers it to the caller.
                                    if ( getParent() == null ) {
                                        MakeAppointmentActivity.this.setResult(Activity.RESULT_OK);
                                    } else {
                                        MakeAppointmentActivity.this.getParent().setResult(Activity.RESULT_OK);
                                    }
                                    finish();
                                }
                            });
                    alert.setMessage(getResources().getString(R.string.request_completed)).
                            create().show();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(
                            MakeAppointmentActivity.this);
                    alert.setPositiveButton(getResources().getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The failure path sets RESULT_CANCELED the same way, so the
                                    // caller can tell the outcomes apart by result code alone.
                                    if ( getParent() == null ) {
                                        MakeAppointmentActivity.this.setResult(Activity.RESULT_CANCELED);
                                    } else {
                                        MakeAppointmentActivity.this.getParent().setResult(Activity.RESULT_CANCELED);
                                    }
                                    finish();
                                }
                            });
                    alert.setMessage(getResources().getString(R.string.request_error)).
                            create().show();
                }
            }
        });
    }
}
