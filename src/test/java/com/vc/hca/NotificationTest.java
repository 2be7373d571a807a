/*
 * Tests push notifications and appointment reminders under Robolectric. A GCM broadcast is sent to
 * the app, and the service it starts is run by hand. The posted notification's title, text and
 * small icon are then checked, and its content intent is opened as an AppointmentDetailActivity.
 * The reminder tests find the alarm scheduled for appointment 101 in the shadow AlarmManager and
 * fire its PendingIntent. They also check that cancelling the appointment cancels that same alarm.
 */
package com.vc.hca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.AppointmentDetailActivity;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends AppTestCase {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static ShadowNotificationManager notificationManager() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static List<Notification> notifications() {
        return notificationManager().getAllNotifications();
    }

    private static Notification latest() {
        // Reads the notification posted under NotificationUtils.NOTIFICATION_ID - 1, which these
        // tests treat as the newest one.
        return notificationManager().getNotification(NotificationUtils.NOTIFICATION_ID - 1);
    }

    private static Intent gcmMessage(String id, String alert, String status) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message_type", "gcm");
        // A null id leaves apm_id out altogether, so a test can send a message that lacks it;
        // alert and status are always put, even when null.
        if (id != null) {
            intent.putExtra("apm_id", id);
        }
        return intent.putExtra("alert", alert).putExtra("status", status);
    }

    /** The broadcast goes to the receiver that the manifest registers, which starts the service. */
    private static void deliver(Intent message) {
        app().sendBroadcast(message);
        // A one-element array lets the lambda store the started service's intent, since a lambda
        // can only capture effectively final locals.
        Intent[] started = new Intent[1];
        // Polls until the broadcast has started a service; getNextStartedService takes it off the
        // shadow's queue, so a later delivery sees only its own start.
        waitUntil("GcmIntentService started", () -> (started[0] = shadowOf(app()).getNextStartedService()) != null);
        assertEquals(GcmIntentService.class.getName(), started[0].getComponent().getClassName());
        // Robolectric does not run services by itself, so the IntentService is built from the
        // captured intent and handleIntent runs its work before deliver returns.
        Robolectric.buildIntentService(GcmIntentService.class, started[0]).create().handleIntent();
    }

    /** Opening the notification opens the appointment that it names, fetched from the server. */
    private static AppointmentDetailActivity open(Notification notification) throws Exception {
        // The PendingIntent can hold several intents, such as a back stack; the last one is the
        // activity that opens, so only that one is checked and launched.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent detail = intents[intents.length - 1];
        assertEquals(AppointmentDetailActivity.class.getName(), detail.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, which begins its load of
        // the appointment.
        return Robolectric.buildActivity(AppointmentDetailActivity.class, detail).setup().get();
    }

    private static void waitForStatus(AppointmentDetailActivity detail, String status) {
        // The status text is filled in only after the appointment arrives, so this polls until it
        // matches.
        waitUntil("detail shown", () -> status.equals(text(detail, R.id.status_text)));
    }

    @Test
    public void pushMessageNotifiesAndOpensItsAppointment() throws Exception {
        loginAs("1001", "123456");
        restartAppProcess();
        deliver(gcmMessage("102", "Your request was received", "new"));

        Notification notification = latest();
        assertEquals(app().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your request was received", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // A status of "new" selects the accepted icon.
        assertEquals(R.drawable.ic_stat_notify_notify_accepted, notification.getSmallIcon().getResId());
        AppointmentDetailActivity detail = open(notification);
        // The push said "new", but the detail screen shows the appointment as fetched, here
        // "Requested".
        waitForStatus(detail, "Requested");
        assertEquals("Eye Clinic", text(detail, R.id.clinic_text));
    }

    @Test
    public void statusPicksTheIconAndAMissingExtraPostsNothing() {
        // Each row is {status, alert}, and icons holds the expected small icon at the same index:
        // "new", "update" and "moved" give accepted, "cancel" gives rejected and "alert" gives
        // alarm.
        String[][] cases = {{"new", "accepted"}, {"update", "accepted"}, {"cancel", "rejected"},
            {"alert", "alarm"}, {"moved", "accepted"}};
        int[] icons = {R.drawable.ic_stat_notify_notify_accepted, R.drawable.ic_stat_notify_notify_accepted,
            R.drawable.ic_stat_notify_notify_rejected, R.drawable.ic_stat_notify_notify_alarm,
            R.drawable.ic_stat_notify_notify_accepted};
        for (int i = 0; i < cases.length; i++) {
            deliver(gcmMessage("101", cases[i][1], cases[i][0]));
            // Each message posts a separate notification, so after message i the count is i + 1,
            // for example 5 after the fifth; the status string is the assertion message.
            assertEquals(i + 1, notifications().size());
            assertEquals(cases[i][0], icons[i], latest().getSmallIcon().getResId());
        }
        // A message without apm_id and one with a null alert must post nothing, so the count stays
        // at cases.length, which is 5.
        deliver(gcmMessage(null, "no id", "new"));
        deliver(gcmMessage("101", null, "new"));
        assertEquals(cases.length, notifications().size());
    }

    /** Appointment 101 is confirmed, three days from now at 10:00: its reminder is at 09:00 two days from now. */
    private static ScheduledAlarm reminderOf101() {
        // The alarm's trigger time must equal this instant, computed in the system zone, to the
        // millisecond. If no alarm matches, the loop returns null and the callers' assertNotNull
        // fails.
        long nineAm = LocalDate.now().plusDays(2).atTime(9, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (alarm.getTriggerAtMs() == nineAm) {
                return alarm;
            }
        }
        return null;
    }

    @Test
    public void confirmedAppointmentGetsReminderTheDayBefore() throws Exception {
        loginAs("1001", "123456");
        ScheduledAlarm alarm = reminderOf101();
        assertNotNull(alarm);
        // RTC_WAKEUP means the trigger is wall-clock time and wakes the device.
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // send() fires the alarm's PendingIntent directly, as the AlarmManager would at 09:00; the
        // notification is posted asynchronously, hence the wait.
        alarm.operation.send();
        waitUntil("reminder", () -> notifications().size() == 1);
        Notification reminder = latest();
        assertEquals("Reminder: you have an appointment tomorrow at 10.00 o'clock",
                reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        restartAppProcess();
        AppointmentDetailActivity detail = open(reminder);
        waitForStatus(detail, "Confirmed");
        assertEquals("Dr.Anan Suksan", text(detail, R.id.doctor_text));
    }

    @Test
    public void canceledAppointmentHasItsReminderCancelled() {
        AppointmentActivity list = loginAs("1001", "123456");
        ScheduledAlarm alarm = reminderOf101();
        assertNotNull(alarm);

        // APP_ID is put as an int, 101, the appointment whose reminder was found above.
        Intent intent = new Intent(list, AppointmentDetailActivity.class).putExtra("APP_ID", 101);
        AppointmentDetailActivity detail = Robolectric.buildActivity(AppointmentDetailActivity.class, intent).setup().get();
        cancelFromMenu(detail);
        // Back on the list, which loads again and finds the appointment canceled.
        next(detail, AppointmentActivity.class);
        // The very PendingIntent found before cancelling is checked, so this passes only if that
        // alarm is cancelled; the wait covers the list's reload.
        waitUntil("alarm cancelled", () -> shadowOf(alarm.operation).isCanceled());
    }
}
