/*
 * Turns a broadcast into a notification: it reads the appointment id under app_id, 0 when absent,
 * and the message text, then posts them through NotificationUtils with the accepted icon.
 */
package com.vc.hca.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vc.hca.NotificationUtils;
import com.vc.hca.R;

public class AppointmentNotificationReceiver extends BroadcastReceiver {
	private static final String TAG = AppointmentNotificationReceiver.class.getSimpleName();

    public static final String MESSAGE_INTENT_EXTRA = "message";
	public static final String APPOINMENT_ID = "app_id";

    @Override
    public void onReceive(Context context, Intent intent) {
    	int id = intent.getIntExtra(APPOINMENT_ID, 0);
        String message = intent.getStringExtra(MESSAGE_INTENT_EXTRA);

        NotificationUtils.createNotification(context, message, R.drawable.ic_stat_notify_notify_accepted, id);
    }
}
