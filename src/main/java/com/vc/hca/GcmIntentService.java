package com.vc.hca;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	private static final String TAG = GcmIntentService.class.getSimpleName();

	public GcmIntentService() {
		// IntentService uses this name for its worker thread.
		super(GcmIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received in
		// your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// A message with no extras is ignored, but the wake lock is still released below.
		if (!extras.isEmpty()) {
			Log.i(TAG, "Received: " + extras.toString());
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.e(TAG, "MESSAGE_TYPE_SEND_ERROR: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.w(TAG, "MESSAGE_TYPE_DELETED: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				String id_str = extras.getString("apm_id");
				String alert = extras.getString("alert");
				String status = extras.getString("status");
				// All three keys must be present; if any one is missing, no notification is
				// posted.
				if (id_str != null && alert != null && status != null) {
					// apm_id arrives as a string, and a non-numeric value throws
					// NumberFormatException here.
					int id = Integer.parseInt(id_str);
					sendNotification(id, alert, status);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Post a notification for the appointment, with an icon chosen by its status.
	private synchronized void sendNotification(int id, String alert, String status) {
		Log.d(TAG, "apm_id=" + id + " status=" + status + " alert=" + alert);
		// An unrecognised status leaves 0, which createNotification swaps for its default icon.
		// "new" and "update" share the accepted icon.
		int icon = 0;
		if ("new".equals(status)) {
			icon = R.drawable.ic_stat_notify_notify_accepted;
		} else if ("cancel".equals(status)) {
			icon = R.drawable.ic_stat_notify_notify_rejected;
		} else if ("alert".equals(status)) {
			icon = R.drawable.ic_stat_notify_notify_alarm;
		} else if ("update".equals(status)) {
			icon = R.drawable.ic_stat_notify_notify_accepted;
		}
		NotificationUtils.createNotification(this, alert, icon, id);
	}

}
