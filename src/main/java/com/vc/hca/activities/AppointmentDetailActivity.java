/*
 * Shows the details of one appointment, given its id in the launching intent, and offers a menu
 * action to cancel it. onCreate first looks the id up locally with Appointment.getAppointment. If
 * that returns null, it requests the clinic list, and the success callback then fetches the
 * appointment list for PatientManager's patients and picks the entry with the matching id.
 * showAppointment fills the fields on the UI thread, hides the loading overlay and reveals the
 * detail view. Confirming the cancel dialog calls APIs.cancelAppointment, and on success the
 * screen returns to AppointmentActivity.
 */
package com.vc.hca.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.Settings;
import com.vc.hca.models.Appointment;
import com.vc.hca.models.Clinic;
import com.vc.hca.models.ClinicManager;
import com.vc.hca.models.Patient;
import com.vc.hca.models.PatientManager;
import com.vc.hca.utils.APIs;

import java.util.ArrayList;

public class AppointmentDetailActivity extends ActionBarActivity
		implements ClinicManager.ClinicManagerListener {
	
	public static final String TAG = AppointmentDetailActivity.class.getSimpleName();
	public static final String ID_EXTRA = "APP_ID";
	public static final String NOTIFY_EXTRA = "NOTIFY";
	
	private View detailView;
	private View overlay;
	private EditText statusText, patientText, doctorText, clinicText, dateText, noteText;
	private ImageView statusCheckUp, statusXRay, statusEKG, statusLab;
	/**
	 * Kept so that onRequestClinicSuccess, whose callback carries no id, can fetch the same
	 * appointment once the clinic list has arrived.
	 */
	private int appointmentID;
	private Appointment appointment;
	/**
	 * Null until onCreateOptionsMenu runs, which may happen before or after the appointment is
	 * loaded.
	 */
	private MenuItem cancelAppointmentMenu;
	private ClinicManager mClinicManager;
	private PatientManager mPatientManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
		setContentView(R.layout.activity_appointment_detail);
		
		detailView = findViewById(R.id.scrollView);
		statusText = (EditText) findViewById(R.id.status_text);
		patientText = (EditText) findViewById(R.id.et_patient);
		doctorText = (EditText) findViewById(R.id.doctor_text);
		clinicText = (EditText) findViewById(R.id.clinic_text);
		dateText = (EditText) findViewById(R.id.date_text);
		noteText = (EditText) findViewById(R.id.note_text);
		statusCheckUp = (ImageView) findViewById(R.id.status_check_up);
		statusXRay = (ImageView) findViewById(R.id.status_x_ray);
		statusEKG = (ImageView) findViewById(R.id.status_ekg);
		statusLab = (ImageView) findViewById(R.id.status_lab);
		overlay = findViewById(R.id.overlay);
		
		// Both start hidden; the overlay is shown only when an id extra exists, so an intent
		// without one leaves the screen blank.
		detailView.setVisibility(View.GONE);
		overlay.setVisibility(View.GONE);
		
		Intent i = getIntent();
		if(i.hasExtra(ID_EXTRA)) {
			overlay.setVisibility(View.VISIBLE);
			getAppointment(i.getIntExtra(ID_EXTRA, 0), i.getIntExtra(NOTIFY_EXTRA, 0));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		getMenuInflater().inflate(R.menu.menu_appointment_detail, menu);
		
		cancelAppointmentMenu = menu.findItem(R.id.action_cancel_appointment);
		// Needed here as well as in showAppointment because the local lookup can load the
		// appointment before the menu exists.
		setCancelMenuEnable();
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		
		switch (item.getItemId()) {
		case android.R.id.home:
			// Goes through onBackPressed, so the up arrow also relaunches the list instead of
			// simply popping this screen.
			onBackPressed();
			break;
		case R.id.action_cancel_appointment:
			onCancelAppointmentPressed();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}
	
	/**
	 * Does nothing while either the appointment or the menu item is still null, so whichever of
	 * the two arrives last settles the state. The comparison is exact and case-sensitive:
	 * "requested" enables cancelling, while "canceled" or "completed" disables it.
	 */
	private void setCancelMenuEnable() {
		if(appointment != null && cancelAppointmentMenu != null) {
			if(appointment.getStatus().equals("requested") || appointment.getStatus().equals("confirmed")) {
				cancelAppointmentMenu.setEnabled(true);
			}
			else {
				cancelAppointmentMenu.setEnabled(false);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Starts AppointmentActivity afresh and finishes this one, with left-slide animations
		// mirroring the right-slide entry set in onCreate.
		Intent intent = new Intent(this, AppointmentActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
		finish();
	}
	
	private void onCancelAppointmentPressed() {
		dialogCancelAppointment();
	}
	
	private void dialogCancelAppointment() {
		final String title = getString(R.string.cancel_appointment);
		final String message = getString(R.string.cancel_appointment_prompt);
		
		// Called from the menu handler, which already runs on the UI thread, so runOnUiThread
		// executes the builder immediately.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(AppointmentDetailActivity.this, AlertDialog.THEME_HOLO_LIGHT);
				View customTitle = View.inflate(AppointmentDetailActivity.this.getApplication(), R.layout.dialog_title_warning, null);
				TextView header = (TextView) customTitle.findViewById(R.id.title);
				header.setText(title);
				builder.setCustomTitle(customTitle);
				
				View customMsg = View.inflate(AppointmentDetailActivity.this.getApplication(), R.layout.dialog_body_message, null);
				TextView content = (TextView) customMsg.findViewById(R.id.message);
				content.setText(message);
				builder.setView(customMsg);
				
				final AlertDialog dialog = builder.create();
				dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel2), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the appointment field at click time, so it cancels whatever
						// appointment is currently displayed.
						cancelAppointment(appointment);
						dialog.dismiss();
					}
				});
				
				dialog.show();
			}
		});
	}
	
	private void cancelAppointment(final Appointment appointment) {
		final Patient patient = appointment.getPatient();
	    // The outcome callbacks feed cancelAppointmentResult, which posts its work to the UI
	    // thread, so the toast and navigation do not depend on the thread the APIs callback uses.
	    APIs.cancelAppointment(getApplicationContext(), patient.getUid(), patient.getKey(), appointment.getId(), 
	    		new APIs.CancelAppointmentListener() {
	    	
            @Override
            public void onCancelAppointmentSuccess() {
                    cancelAppointmentResult(true, null);
            }

            @Override
            public void onCancelAppointmentFailed(String err) {
                    // The toast text is the localized prefix, then " : ", then the error string
                    // passed back by APIs.
                    cancelAppointmentResult(false, getResources().getString(R.string.cannot_cancel_appointment) + " : " + err);
            }
	    });
	}
	
	private void cancelAppointmentResult(final boolean isSuccess, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				if(isSuccess) {
					// show toast appointment canceled
					Toast.makeText(getApplication(), getResources().getString(R.string.appointment_canceled), Toast.LENGTH_LONG).show();
					// On success the screen leaves, so the canceled state is never redrawn here.
					onBackPressed(); // go back to appointment list
				}
				else {
					Toast.makeText(getApplication(), message, Toast.LENGTH_LONG).show();
				}
			}
		});
	}
	
	/**
	 * The notifyId argument is received here but not read by this method.
	 */
	private void getAppointment(final int appID, final int notifyId) {
		appointmentID = appID;
    	Log.d(TAG, "appointment id " + appointmentID);
		appointment = Appointment.getAppointment(getApplicationContext(), appID);
		if(appointment == null) {
			// get clinic manager and request clinic list
			mPatientManager = PatientManager.getInstance(getApplicationContext());
			mClinicManager = ClinicManager.getInstance(getApplicationContext());
			// This activity is the listener, so the result continues in onRequestClinicSuccess or
			// onRequestClinicFailed.
			mClinicManager.requestClinicList(getApplicationContext(), this, false);
	    }
	    else {
			showAppointment(appointment);
		}
	}
	
	/**
	 * Searches the whole fetched list rather than asking for one id. If several entries share the
	 * id, the loop keeps the last one; if none match, appointment stays null and showAppointment
	 * shows the cannot-fetch toast.
	 */
	private void getAppointment(final int appId) {
		ArrayList<Patient> patients = PatientManager.getInstance(getApplicationContext()).getPatientList();
		APIs.appointmentList(getApplicationContext(), patients, new APIs.AppointmentListListener() {
			
			@Override
			public void onGetAppointmentSuccess(ArrayList<Appointment> appointments) {
				appointment = null;
				// An empty list skips the loop and leaves appointment null.
				if(appointments.size() > 0) {
					for(final Appointment app : appointments) {
						if(app.getId() == appId) {
							appointment = app;
						}
					}
				}				
				showAppointment(appointment);
			}
			
			@Override
			public void onGetAppointmentFailed() {
				Log.e(TAG, "error : Get appointment failed!");
				appointment = null;
				makeToast(getString(R.string.cannot_fetch_appointment_id));
			}
		});
	}
	
	private void makeToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	/**
	 * A null appointment only produces a toast, leaving the overlay visible and the details
	 * hidden.
	 */
	private void showAppointment(final Appointment appointment) {
		if(appointment == null) {
			makeToast(getString(R.string.cannot_fetch_appointment_id));
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					overlay.setVisibility(View.GONE);
					detailView.setVisibility(View.VISIBLE);
					
					// set status
					statusText.setText(appointment.getLocalizeStatus());
					// set patient
					Patient patient = appointment.getPatient();
					// For example, "Ann" and "Lee" give "Ann Lee".
					String patientname = patient.getFirstName() + " " + patient.getLastName();
					patientText.setText(patientname);
					// set doctor
					if(appointment.getDoctor() != null) {
						doctorText.setText(appointment.getDoctor().toString());
					}
					else {
						doctorText.setText("-");
					}
					// set clinic
					if(appointment.getClinic() != null) {
						clinicText.setText(appointment.getClinic().getName());
					}
					else {
						clinicText.setText("-");
					}
					// set status color
					setCancelMenuEnable();
					// Any status other than these five keeps the text's default color.
					if (appointment.getStatus().equals("confirmed")) {
						statusText.setTextColor(getResources().getColor(R.color.theme_green));
					} else if (appointment.getStatus().equals("requested")) {
						statusText.setTextColor(getResources().getColor(R.color.theme_blue));
					} else if (appointment.getStatus().equals("canceled")) {
						statusText.setTextColor(getResources().getColor(R.color.theme_red));
					} else if (appointment.getStatus().equals("completed")) {
						statusText.setTextColor(getResources().getColor(R.color.theme_green));
					}
					else if (appointment.getStatus().equals("rescheduled")) {
						statusText.setTextColor(getResources().getColor(R.color.theme_green));
					}
					// set date 
					if ((appointment.getStatus().equals("requested") || appointment.getStatus().equals("canceled")) && appointment.getRequestDate() != null) {
						dateText.setText(appointment.getRequestDate().toString(getApplicationContext()));
					}
					else {
						dateText.setText(Settings.getDefaultDateTimeFormat().format(appointment.getConfirmedStartDate()));
						dateText.append(" - " + Settings.getDefaultTimeFormat().format(appointment.getEndDate()));
					}
					// set status widget
					if (appointment.hasCheckUp())
						statusCheckUp.setImageResource(R.drawable.custom_lab_chk_up_yes);
					// Each flag only swaps its icon to the "yes" drawable; a false flag leaves the
					// layout's default image.
					if (appointment.hasXRay())
						statusXRay.setImageResource(R.drawable.custom_lab_x_ray_yes);
					if (appointment.hasEKG())
						statusEKG.setImageResource(R.drawable.custom_lab_ekg_yes);
					if (appointment.hasLab())
						statusLab.setImageResource(R.drawable.custom_lab_lab_yes);
					
					// set note
					if(appointment.getNote() != null && !appointment.getNote().isEmpty())
						noteText.setText(appointment.getNote());
					else
						noteText.setText("-");
				}
			});
		}
	}

	@Override
	public void onRequestClinicSuccess(ArrayList<Clinic> clinics) {
		// The clinic list itself is not used; its arrival only triggers the appointment fetch for
		// the stored id.
		getAppointment(appointmentID);
	}

	@Override
	public void onRequestClinicFailed(String err) {
		Log.e(TAG, "error : Request clinic failed (" + err + ")");
		// Failure leaves the overlay visible and shows the same toast as a missing appointment.
		makeToast(getString(R.string.cannot_fetch_appointment_id));
	}
}
