/*
 * Checks the appointment screen for user 1001. The tests cover how appointments are split between
 * the upcoming and passed pages and ordered, what each row shows, whether a changed request is
 * still listed, what a failed refresh does, and that the lists return after recreation. Rows are
 * built directly from each page's adapter with getView, and icons are compared by the drawable
 * resource they were created from.
 */
package com.vc.hca;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.adapters.AppointmentListAdapter;
import com.vc.hca.models.Appointment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AppointmentListTest extends AppTestCase {

    /**
     * Collects the ids in adapter order, so the assertions compare order as well as content.
     */
    private static List<Integer> ids(ListFragment page) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < page.getListAdapter().getCount(); i++) {
            ids.add(((Appointment) page.getListAdapter().getItem(i)).getId());
        }
        return ids;
    }

    private static int icon(View row, int id) {
        // The shadow gives the resource id the drawable was created from, which can be compared
        // with R.drawable values.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void pagesHoldSortedAppointmentsWithTheirRows() {
        AppointmentActivity activity = loginAs("1001", "123456");
        ListFragment upcoming = AppTestCase.page(activity, 0);
        ListFragment passed = AppTestCase.page(activity, 1);

        // Soonest first; the rescheduled one is left out. Passed: latest first, the canceled left out.
        assertEquals(List.of(101, 107, 102, 103), ids(upcoming));
        assertEquals(List.of(105, 104), ids(passed));

        AppointmentListAdapter adapter = (AppointmentListAdapter) upcoming.getListAdapter();
        ListView list = upcoming.getListView();
        View confirmed = adapter.getView(0, null, list);
        assertEquals("Heart check-up - Dr.Anan Suksan", text(confirmed, R.id.subject_text));
        assertEquals("Somchai Jaidee", text(confirmed, R.id.name_text));
        // A confirmed row shows its confirmed start in the default date-time format.
        assertEquals(Settings.getDefaultDateTimeFormat().format(adapter.getItem(0).getConfirmedStartDate()),
                text(confirmed, R.id.date_text));
        assertEquals(R.drawable.ic_stat_notify_confirm, icon(confirmed, R.id.status_icon));

        // Position 2 is 102, the requested appointment, in the order asserted above.
        View requested = adapter.getView(2, null, list);
        assertEquals("Eye exam", text(requested, R.id.subject_text));
        assertEquals("Days Mon-Wed Months any Afternoon", text(requested, R.id.date_text));
        assertEquals(R.drawable.ic_stat_notify_wait, icon(requested, R.id.status_icon));
        // Position 3 is the canceled 103, and position 1 of the passed page is 104, which shows
        // the complete icon.
        assertEquals(R.drawable.ic_stat_notify_cancel, icon(adapter.getView(3, null, list), R.id.status_icon));
        assertEquals(R.drawable.ic_stat_notify_complete,
                icon(passed.getListAdapter().getView(1, null, passed.getListView()), R.id.status_icon));

        // The doctor's photo comes from the server through SelfSignedCertPicasso.
        ImageView photo = (ImageView) confirmed.findViewById(R.id.doctor_image);
        // Waits until the server has logged the photo request and the image view holds a drawable
        // other than the placeholder.
        waitUntil("doctor photo", () -> server.photoRequests().contains("photo/doctor.png")
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.doc_placeholder);
    }

    @Test
    public void requestWithAnUnknownClinicOrOnlyASaturdayIsListed() {
        // Clinic 99 is not in the server's clinic list, and the requested days shrink to sat
        // alone.
        server.changeAppointment(102, a -> {
            a.addProperty("clinic", 99);
            a.getAsJsonObject("requested_dates_json").add("day", JsonParser.parseString("[\"sat\"]"));
        });
        AppointmentActivity activity = loginAs("1001", "123456");
        ListFragment upcoming = AppTestCase.page(activity, 0);
        // The changed request keeps its third place, and its date line names Saturday.
        assertEquals(List.of(101, 107, 102, 103), ids(upcoming));
        View requested = upcoming.getListAdapter().getView(2, null, upcoming.getListView());
        assertEquals("Days Sat Months any Afternoon", text(requested, R.id.date_text));
    }

    @Test
    public void refreshThatFailsSaysSoAndStops() {
        AppointmentActivity activity = loginAs("1001", "123456");
        for (String failing : new String[] {"appointment/", "clinic/"}) {
            // Each pass makes the named path unavailable and then refreshes again.
            server.makeUnavailable(failing);
            ShadowToast.reset();
            activity.findViewById(R.id.btnRefresh).performClick();
            // Checked right after the click, before the main looper runs, so the bar must already
            // be shown when the click returns.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
            waitForToast(activity.getString(R.string.server_not_available_please_try_again));
            // Runs whatever is still queued after the toast, so the bar has been hidden by the
            // time it is checked.
            idle();
            assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
            // The four upcoming rows from login are still there after the failed refresh.
            assertEquals(4, AppTestCase.page(activity, 0).getListAdapter().getCount());
        }
    }

    @Test
    public void listsShowAgainWhenTheScreenIsRecreated() {
        loginAs("1001", "123456");
        // A new launcher activity is built after login and then recreated, as on a configuration
        // change.
        ActivityController<AppointmentActivity> screen = Robolectric.buildActivity(AppointmentActivity.class).setup();
        screen.recreate();
        AppointmentActivity activity = screen.get();
        waitUntil("upcoming list on screen", () -> AppTestCase.page(activity, 0).isAdded()
                && AppTestCase.page(activity, 0).getListAdapter() != null);
        // Counts the ListView's items rather than the adapter's, so the list must be attached to
        // the recreated screen.
        assertEquals(4, AppTestCase.page(activity, 0).getListView().getCount());
    }
}
