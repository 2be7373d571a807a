/*
 * Checks the appointment detail screen against the test server's seed data for user 1001. The
 * tests cover what a tapped row shows, how requested and canceled appointments differ, the toast
 * when an appointment can't be shown, and both outcomes of canceling. Each test logs in through
 * AppTestCase and reaches the detail screen either by tapping a row on the upcoming page or by
 * starting the activity with an APP_ID extra. It then reads views, the options menu and the status
 * the server stored.
 */
package com.vc.hca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.AppointmentDetailActivity;
import com.vc.hca.models.Appointment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

public class AppointmentDetailTest extends AppTestCase {

    /** Taps the upcoming row of the appointment with this id. */
    private static AppointmentDetailActivity open(AppointmentActivity list, int id) {
        // Only page 0 is searched, so an id listed only on the passed page, such as 104 or 105,
        // ends in the AssertionError below.
        ListFragment upcoming = page(list, 0);
        ListView listView = upcoming.getListView();
        for (int i = 0; i < upcoming.getListAdapter().getCount(); i++) {
            if (((Appointment) upcoming.getListAdapter().getItem(i)).getId() == id) {
                // The row's view is built fresh from the adapter, and the position doubles as the
                // row id; the click goes through the list's item listener, and next then waits for
                // the activity it starts.
                listView.performItemClick(upcoming.getListAdapter().getView(i, null, listView), i, i);
                return next(list, AppointmentDetailActivity.class);
            }
        }
        throw new AssertionError("No row for " + id);
    }

    private static boolean cancelEnabled(AppointmentDetailActivity detail) {
        // A fresh RoboMenu lets the test read the enabled state the activity gives the Cancel item
        // without opening the real options menu.
        RoboMenu menu = new RoboMenu(detail);
        detail.onCreateOptionsMenu(menu);
        return menu.findItem(R.id.action_cancel_appointment).isEnabled();
    }

    @Test
    public void tappedRowShowsItsDetail() {
        AppointmentActivity list = loginAs("1001", "123456");
        AppointmentDetailActivity detail = open(list, 101);
        // Read through the app's model so the expected date text uses the same values as the
        // screen, whatever the test's time zone.
        Appointment appointment = Appointment.getAppointment(detail, 101);

        assertEquals("Confirmed", text(detail, R.id.status_text));
        assertEquals(detail.getResources().getColor(R.color.theme_green),
                ((EditText) detail.findViewById(R.id.status_text)).getCurrentTextColor());
        assertEquals("Somchai Jaidee", text(detail, R.id.et_patient));
        assertEquals("Dr.Anan Suksan", text(detail, R.id.doctor_text));
        assertEquals("Heart Clinic", text(detail, R.id.clinic_text));
        // The date line joins the start in the default date-time format and the end in the
        // time-only format, with " - " between them.
        assertEquals(Settings.getDefaultDateTimeFormat().format(appointment.getStartDate()) + " - "
                + Settings.getDefaultTimeFormat().format(appointment.getEndDate()), text(detail, R.id.date_text));
        assertEquals("No food after midnight", text(detail, R.id.note_text));
        assertEquals(R.drawable.custom_lab_chk_up_yes,
                shadowOf(((ImageView) detail.findViewById(R.id.status_check_up)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.custom_lab_ekg_yes,
                shadowOf(((ImageView) detail.findViewById(R.id.status_ekg)).getDrawable()).getCreatedFromResId());
        assertTrue(cancelEnabled(detail));
    }

    @Test
    public void requestedOrCanceledShowTheirRequestAndStatus() {
        AppointmentActivity list = loginAs("1001", "123456");
        AppointmentDetailActivity requested = open(list, 102);
        // For a requested appointment, the date line shows the requested days, months and part of
        // day, and the empty doctor and note show as a dash.
        assertEquals("Days Mon-Wed Months any Afternoon", text(requested, R.id.date_text));
        assertEquals("-", text(requested, R.id.doctor_text));
        assertEquals("Eye Clinic", text(requested, R.id.clinic_text));
        assertEquals("-", text(requested, R.id.note_text));
        assertEquals(requested.getResources().getColor(R.color.theme_blue),
                ((EditText) requested.findViewById(R.id.status_text)).getCurrentTextColor());

        AppointmentDetailActivity canceled = open(list, 103);
        assertEquals("Canceled", text(canceled, R.id.status_text));
        assertFalse(cancelEnabled(canceled));
    }

    @Test
    public void unknownOrIncompleteAppointmentGivesCannotFetchToast() throws Exception {
        AppointmentActivity list = loginAs("1001", "123456");
        Intent intent = new Intent(list, AppointmentDetailActivity.class).putExtra("APP_ID", 9999);
        AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class, intent).setup().get();
        waitForToast(detail.getString(R.string.cannot_fetch_appointment_id));

        // Opened anew (as from a reminder) while the server sends 101 without its note.
        server.changeAppointment(101, a -> a.remove("note"));
        // Clears the appointment cache and managers so the new detail activity fetches 101 again
        // and receives the changed record.
        restartAppProcess();
        // Without this reset, waitForToast could match the earlier toast, which has the same text.
        ShadowToast.reset();
        Robolectric.buildActivity(AppointmentDetailActivity.class, intent.putExtra("APP_ID", 101)).setup();
        waitForToast(detail.getString(R.string.cannot_fetch_appointment_id));
    }

    @Test
    public void cancelConfirmedMarksItCanceledAndReturnsToList() {
        AppointmentActivity list = loginAs("1001", "123456");
        AppointmentDetailActivity detail = open(list, 101);
        cancelFromMenu(detail);
        waitForToast(detail.getString(R.string.appointment_canceled));
        // The server's stored record is checked as well as the toast, so the cancel must have
        // reached the server.
        assertEquals("canceled", server.appointment(101).get("status").getAsString());
        // Succeeds only once the detail activity has started the list activity after canceling.
        next(detail, AppointmentActivity.class);
    }

    @Test
    public void cancelRefusedByServerShowsItsReason() {
        AppointmentActivity list = loginAs("1001", "123456");
        AppointmentDetailActivity detail = open(list, 107);
        cancelFromMenu(detail);
        // The toast joins the app's message, " : " and the reason text the server returned for
        // 107.
        waitForToast(detail.getString(R.string.cannot_cancel_appointment) + " : เจ้าหน้าที่กำลังทำนัดหมายให้ท่านอยู่");
        assertEquals("requested", server.appointment(107).get("status").getAsString());
        assertFalse(detail.isFinishing());
    }
}
