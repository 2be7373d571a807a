/*
 * Gets a GCM registration id for this device. Play Services availability is checked first, and a
 * missing service ends in a thrown Exception. Otherwise the device registers with the sender id,
 * and a network failure is logged and yields an empty string instead of an id.
 */
package com.vc.hca.api;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GCMRequestAPI {

	private static final String TAG = GCMRequestAPI.class.getSimpleName();
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	
	public static String getRegistrationId(Context context) throws Exception {

		// Callers must handle a plain Exception here.
		if (!checkPlayServices(context)) {
			throw new Exception("GooglePlayService not available");
		}

		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		String regid;
		try {
			regid = gcm.register(SENDER_ID);
			Log.i(TAG, "Device registered");
		} catch (IOException ex) {
			// An empty id means registration failed, as distinct from the exception thrown when
			// Play Services is missing.
			regid = "";
			Log.e(TAG, "Error cannot get registration id : " + ex.getMessage(), ex);
		}

		return regid;
	}

	private static boolean checkPlayServices(Context context) {
		boolean isAvailable = true;
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
		if (resultCode != ConnectionResult.SUCCESS) {
			// Recoverable errors also get a toast; unsupported devices are only logged. Both
			// report false.
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				Toast.makeText(context, "Cannot connect to Google play service", Toast.LENGTH_LONG).show();
				Log.e(TAG, "GooglePlayServicesUtil Error code: " + resultCode);
			} else {
				Log.e(TAG, "This device is not supported.");
			}
			isAvailable = false;
		}
		return isAvailable;
	}
}
