/*
 * Tests requesting an appointment under Robolectric. The flow runs from the list's Add dialog,
 * through a doctor or clinic selection screen and the MakeAppointmentActivity form, to the
 * CalendarPickActivity date and time picker. Because the test builds each activity itself, the
 * picker's result is handed back to the form by hand, and each send waits for the form's answer
 * dialog. A completed request is checked in the server's stored appointments and in the upcoming
 * list after a refresh. The other tests cover the form's and picker's checks, a login while the
 * clinic endpoint is down, and a form with no patient or with neither doctor nor clinic.
 */
package com.vc.hca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonObject;
import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.CalendarPickActivity;
import com.vc.hca.activities.ClinicSelectActivity;
import com.vc.hca.activities.DoctorSelectActivity;
import com.vc.hca.activities.MakeAppointmentActivity;
import com.vc.hca.models.Appointment;
import com.vc.hca.models.Doctor;
import com.vc.hca.models.DoctorManager;

import java.time.LocalDate;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class RequestAppointmentTest extends AppTestCase {

    /**
     * Computed once when the class loads, so the date typed into the picker and the date in the
     * expected strings are the same value.
     */
    private static final LocalDate TOMORROW = LocalDate.now().plusDays(1);

    /** Add, then the dialog's item: 0 is by doctor, 1 by clinic. */
    private static void chooseAdd(AppointmentActivity list, int item) {
        list.findViewById(R.id.btnAdd).performClick();
        // The Add button opens a list dialog, and clicking an item by index picks how to choose.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void pick(CalendarPickActivity picker, LocalDate date, int startHour, int endHour) {
        // A null date skips the date dialog and leaves the date field empty.
        if (date != null) {
            touch(picker.findViewById(R.id.date_picker_text));
            DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
            // DatePickerDialog counts months from 0, so getMonthValue() - 1 turns March, 3, into
            // 2.
            dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // Start time first, then end time, each at minute 0; the picker's button then checks the
        // choice and returns it.
        int[][] times = {{R.id.start_time_picker_text, startHour}, {R.id.end_time_picker_text, endHour}};
        for (int[] time : times) {
            touch(picker.findViewById(time[0]));
            TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
            dialog.updateTime(time[1], 0);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        picker.findViewById(R.id.button).performClick();
    }

    /** The date field opens the picker; its result comes back to the form. */
    private static void pickDateTime(MakeAppointmentActivity form, LocalDate date, int startHour, int endHour) {
        touch(form.findViewById(R.id.date_text));
        CalendarPickActivity picker = next(form, CalendarPickActivity.class);
        pick(picker, date, startHour, endHour);
        // Robolectric does not deliver activity results by itself, so the picker's result code and
        // intent are passed to the form as if the picker had returned.
        shadowOf(form).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // java.sql.Date.valueOf turns the LocalDate into a Date at local midnight, so the app's
        // date format can be applied to it.
        assertEquals(Settings.getDefaultDateFormat().format(java.sql.Date.valueOf(date)), text(form, R.id.date_text));
        // Both hours are shown with two digits, so 9 and 10 give "09:00 - 10:00".
        assertEquals(String.format("%02d:00 - %02d:00", startHour, endHour), text(form, R.id.time_text));
    }

    /** Waits for the form's answer dialog with this message. */
    private static void waitForAnswer(MakeAppointmentActivity form, int message) {
        // instanceof is false for null and for a dialog that isn't an AlertDialog, so the cast and
        // getMessage run only on an AlertDialog.
        waitUntil(form.getString(message), () -> ShadowAlertDialog.getLatestDialog() instanceof AlertDialog
                && form.getString(message).equals(
                        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString()));
    }

    /** Sends the form, waits for the request-completed dialog, then Finished. */
    private static void send(MakeAppointmentActivity form, String subject) {
        type(form, R.id.subject_text, subject);
        form.findViewById(R.id.button).performClick();
        waitForAnswer(form, R.string.request_completed);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    private static JsonObject newest(int uid) {
        List<JsonObject> list = server.appointmentsOf(uid);
        // The newest appointment is taken to be the last in the server's list for that uid; an
        // empty list throws.
        return list.get(list.size() - 1);
    }

    private static void assertListedAfterRefresh(AppointmentActivity list, int id) {
        list.findViewById(R.id.btnRefresh).performClick();
        waitUntil("appointment " + id + " in the upcoming list", () -> {
            // Page 0 of the list holds the upcoming appointments, and the new appointment is found
            // there by its id.
            ListAdapter adapter = page(list, 0).getListAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                if (((Appointment) adapter.getItem(i)).getId() == id) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void requestByDoctorForTheChosenPatient() {
        AppointmentActivity list = loginAs("1001", "123456");
        addPatient(list, "1002", "654321");
        list.findViewById(R.id.btnAppoint).performClick();

        chooseAdd(list, 0);
        DoctorSelectActivity select = next(list, DoctorSelectActivity.class);
        ListView doctors = (ListView) select.findViewById(R.id.list_view);
        // Each of the three doctors carries a clinic, which the search below matches on.
        assertEquals(3, doctors.getAdapter().getCount());
        for (int i = 0; i < 3; i++) {
            assertFalse(((Doctor) doctors.getAdapter().getItem(i)).getClinic() == null);
        }
        // A whitespace-only search leaves all three doctors listed.
        type(select, R.id.search_text, "   ");
        idle();
        assertEquals(3, doctors.getAdapter().getCount());
        // Mixed case and surrounding spaces still match Eye Clinic, leaving only doctor D002.
        type(select, R.id.search_text, "  EYE clinic ");
        waitUntil("search by clinic name", () -> doctors.getAdapter().getCount() == 1);
        assertEquals("D002", ((Doctor) doctors.getAdapter().getItem(0)).getCode());
        // performItemClick with a null view still calls the list's item click listener, for
        // position 0.
        doctors.performItemClick(null, 0, 0);

        MakeAppointmentActivity form = next(select, MakeAppointmentActivity.class);
        assertEquals("Dr.Busaba Wongdee", text(form, R.id.doctor_text));
        assertEquals("Eye Clinic", text(form, R.id.clinic_text));
        Spinner patients = (Spinner) form.findViewById(R.id.sp_patient);
        // The spinner lists the stored patients; index 1 is 1002, whose name has one space here
        // but two in the patient row.
        assertEquals(2, patients.getAdapter().getCount());
        assertEquals("Malee Srisuk", patients.getAdapter().getItem(1));
        // The selected patient decides whose appointments receive the request, which is why the
        // request is read back from 1002 below.
        patients.setSelection(1);
        pickDateTime(form, TOMORROW, 10, 11);
        send(form, "Blurred vision");

        JsonObject stored = newest(1002);
        assertEquals("requested", stored.get("status").getAsString());
        assertEquals("D002", stored.getAsJsonObject("doctor").get("code").getAsString());
        // LocalDate's toString is the ISO year-month-day form, so the expected date_start is that
        // date, a space and 10:00:00.
        assertEquals(TOMORROW + " 10:00:00", stored.get("date_start").getAsString());
        assertEquals(TOMORROW + " 11:00:00", stored.get("date_end").getAsString());
        assertEquals("Blurred vision", stored.get("subject").getAsString());
        assertListedAfterRefresh(list, stored.get("id").getAsInt());
    }

    @Test
    public void requestByClinic() {
        AppointmentActivity list = loginAs("1001", "123456");
        chooseAdd(list, 1);
        ClinicSelectActivity select = next(list, ClinicSelectActivity.class);
        // Runs queued work before the clinic count is read.
        idle();
        ListView clinics = (ListView) select.findViewById(R.id.list_view);
        assertEquals(3, clinics.getAdapter().getCount());
        // Searching for "child" leaves only Children Clinic.
        type(select, R.id.search_text, "child");
        waitUntil("search by name", () -> clinics.getAdapter().getCount() == 1);
        clinics.performItemClick(null, 0, 0);

        MakeAppointmentActivity form = next(select, MakeAppointmentActivity.class);
        assertEquals("Children Clinic", text(form, R.id.clinic_text));
        // Choosing a clinic leaves the doctor field empty, and the stored request carries clinic
        // id 3.
        assertEquals("", text(form, R.id.doctor_text));
        pickDateTime(form, TOMORROW, 13, 14);
        send(form, "Fever");

        JsonObject stored = newest(1001);
        assertEquals(3, stored.get("clinic").getAsInt());
        assertEquals(TOMORROW + " 13:00:00", stored.get("date_start").getAsString());
        assertListedAfterRefresh(list, stored.get("id").getAsInt());
    }

    @Test
    public void incompleteFormOrPickerGivesToastAndSendsNothing() {
        AppointmentActivity list = loginAs("1001", "123456");
        // This count lets the end of the test check that no refused attempt stored anything.
        int before = server.appointmentsOf(1001).size();
        chooseAdd(list, 0);
        DoctorSelectActivity select = next(list, DoctorSelectActivity.class);
        ((ListView) select.findViewById(R.id.list_view)).performItemClick(null, 0, 0);
        MakeAppointmentActivity form = next(select, MakeAppointmentActivity.class);

        // No date and time, then no subject.
        type(form, R.id.subject_text, "Check-up");
        // A subject is typed but no date or time was picked, so the form refuses with a toast.
        form.findViewById(R.id.button).performClick();
        assertEquals(form.getString(R.string.form_not_completed), ShadowToast.getTextOfLatestToast());
        pickDateTime(form, TOMORROW, 9, 10);
        type(form, R.id.subject_text, "");
        // Date and time are now set but the subject is emptied, so the form refuses again.
        form.findViewById(R.id.button).performClick();
        assertEquals(form.getString(R.string.form_not_completed), ShadowToast.getTextOfLatestToast());

        // The picker: an empty field, an end before the start, a start already past.
        Object[][] cases = {
            {null, 9, 10, R.string.form_not_completed},
            {TOMORROW, 11, 10, R.string.end_date_before_start_date},
            {LocalDate.now().minusDays(1), 9, 10, R.string.passed_date}};
        // Each case is a date, a start hour, an end hour and the expected toast: a null date, an
        // end of 10 before a start of 11, and yesterday's date. A picker is built alone for each
        // case and must stay open.
        for (Object[] c : cases) {
            CalendarPickActivity picker = Robolectric.buildActivity(CalendarPickActivity.class).setup().get();
            pick(picker, (LocalDate) c[0], (Integer) c[1], (Integer) c[2]);
            assertEquals(picker.getString((Integer) c[3]), ShadowToast.getTextOfLatestToast());
            assertFalse(picker.isFinishing());
        }
        // None of the refused attempts reached the server.
        assertEquals(before, server.appointmentsOf(1001).size());
    }

    @Test
    public void doctorsAreFetchedAfterLoginWhileClinicsAreUnavailable() {
        // Requests to clinic/ fail from here on, so the clinic fetch at login can't succeed.
        server.makeUnavailable("clinic/");
        AppointmentActivity list = submitLogin("1001", "123456");
        // Waits until DoctorManager's getRequestStatus is true, even though the clinics failed.
        waitUntil("doctor list", () -> DoctorManager.getInstance(null).getRequestStatus());
        chooseAdd(list, 0);
        DoctorSelectActivity select = next(list, DoctorSelectActivity.class);
        // The doctor list still holds all three doctors.
        assertEquals(3, ((ListView) select.findViewById(R.id.list_view)).getAdapter().getCount());
    }

    @Test
    public void formWithoutPatientOrWithoutDoctorAndClinicIsAnswered() {
        // No patient stored: the spinner is empty and the form is not complete.
        MakeAppointmentActivity form = Robolectric.buildActivity(MakeAppointmentActivity.class).setup().get();
        // The form is built with no login, so its patient spinner is empty; date, time and subject
        // are typed directly, yet the form is refused.
        type(form, R.id.date_text, "1 Jan");
        type(form, R.id.time_text, "09:00 - 10:00");
        type(form, R.id.subject_text, "Check-up");
        form.findViewById(R.id.button).performClick();
        assertEquals(form.getString(R.string.form_not_completed), ShadowToast.getTextOfLatestToast());

        // A patient, but neither a doctor nor a clinic: the request can't be built, and the user is told.
        loginAs("1001", "123456");
        // Once a patient exists, a form built with no doctor or clinic gets past its checks, but
        // the request fails and the request_error dialog answers.
        MakeAppointmentActivity noDoctor = Robolectric.buildActivity(MakeAppointmentActivity.class).setup().get();
        pickDateTime(noDoctor, TOMORROW, 9, 10);
        type(noDoctor, R.id.subject_text, "Check-up");
        noDoctor.findViewById(R.id.button).performClick();
        waitForAnswer(noDoctor, R.string.request_error);
    }
}
