/*
 * Posts a high-priority notification with an alert text which, when tapped, opens the appointment
 * detail screen for a given id on top of a back stack. A shared static counter gives each post
 * both its notification id and its pending-intent request code, and is advanced after every post.
 * Successive calls therefore add separate notifications rather than replacing one another, until
 * the counter wraps.
 */
package com.vc.hca;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.vc.hca.activities.AppointmentActivity;
import com.vc.hca.activities.AppointmentDetailActivity;

public class NotificationUtils {

	public static int NOTIFICATION_ID = 1;
	public static final int NOTIFY_PRIORITY = NotificationCompat.PRIORITY_HIGH;
	public static final int DEFAULT_ICON = R.drawable.ic_stat_notify_notify_accepted;
	public static final int LIGHT_RGB = Color.GREEN;
	public static final int LIGHT_ON_DURATION = 1000;
	public static final int LIGHT_OFF_DURATION = 2000;
	public static final long VIBRATE_DURATION = 500;
	public static final boolean IS_AUTO_CANCEL = true;

	// Put the message into a notification and post it.
	public static void createNotification(Context context, String alert,
			int icon, int id) {

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setContentTitle(context.getResources().getString(R.string.app_name))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
				.setContentText(alert).setPriority(NOTIFY_PRIORITY)
				.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setNumber(NOTIFICATION_ID)
				.setAutoCancel(IS_AUTO_CANCEL)
				.setLights(LIGHT_RGB, LIGHT_ON_DURATION, LIGHT_OFF_DURATION);
		// An icon of 0 or less, such as the 0 that GcmIntentService passes for an unknown status,
		// falls back to DEFAULT_ICON.
		if (icon > 0) {
			mBuilder.setSmallIcon(icon);
		} else {
			mBuilder.setSmallIcon(DEFAULT_ICON);
		}

		Intent resultIntent = new Intent(context, AppointmentDetailActivity.class);
		resultIntent.putExtra("APP_ID", id);
		resultIntent.putExtra("NOTIFY", 1);

		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the manifest-declared parent chain of AppointmentActivity, so Back from the detail
		// screen leads through those parents.
		stackBuilder.addParentStack(AppointmentActivity.class);
		stackBuilder.addNextIntent(resultIntent);

		// With FLAG_UPDATE_CURRENT, a repeated request code would overwrite the earlier pending
		// intent's APP_ID extra, so the request code changes with each post.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(
				NOTIFICATION_ID, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Post-increment posts under the current value, for example 5, and leaves the counter at
		// 6.
		mNotificationManager.notify(NOTIFICATION_ID++, mBuilder.build());
		// Resetting past 100000000 keeps ids positive and well below int overflow.
		if (NOTIFICATION_ID > 100000000) {
			NOTIFICATION_ID = 1;
		}
	}

}
