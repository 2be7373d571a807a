/*
 * Signs a patient in with a uid and a one-time code typed into two fields, submitted by the button
 * or by Enter in the code field. loginPatient hides the form, shows the progress bar and calls
 * APIs.deviceLogin. On success the patient is stored through PatientManager and this screen is
 * replaced by AppointmentActivity. On failure the form comes back and a toast explains that login
 * failed. Back sends the app to the background instead of closing this screen.
 */
package com.vc.hca.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.models.Patient;
import com.vc.hca.models.PatientManager;
import com.vc.hca.utils.APIs;

public class LoginActivity extends ActionBarActivity implements
		EditText.OnEditorActionListener, View.OnClickListener {

	private static final String TAG = LoginActivity.class.getSimpleName();


	/**
	 * These four views are bound in onCreate and switched as a group: the three inputs show while
	 * idle, and the progress bar shows while a login call is in flight.
	 */
	EditText uidText;
	EditText otpText;
	Button loginButton;
	ProgressBar progressBar;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_login);

		uidText = (EditText)findViewById(R.id.uid_text);
		otpText = (EditText)findViewById(R.id.otp_text);
		loginButton = (Button)findViewById(R.id.login_button);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);

		uidText.setOnEditorActionListener(this);
		otpText.setOnEditorActionListener(this);
		loginButton.setOnClickListener(this);
		progressBar.setVisibility(View.INVISIBLE);

	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// IME_NULL is the action id reported when Enter is pressed. Enter in the uid field moves
		// focus to the code field, and Enter in the code field submits.
		if ( v.getId() == R.id.uid_text && actionId == EditorInfo.IME_NULL ) {
			otpText.requestFocus();
		}
		else if ( v.getId() == R.id.otp_text && actionId == EditorInfo.IME_NULL ) {
			loginPatient(uidText.getText().toString(), otpText.getText().toString());
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}

		// Returning false leaves the event unconsumed, so the editor's default handling still
		// runs.
		return false;
	}

	@Override
	public void onBackPressed() {
		// Moves the whole task to the background and does not finish this activity, so the login
		// screen is still in place when the app is reopened.
		moveTaskToBack(true);
	}

	@Override
	public void onClick(View v) {
		if ( v.getId() == R.id.login_button ) {
			loginPatient(uidText.getText().toString(), otpText.getText().toString());
			InputMethodManager imm = (InputMethodManager)getSystemService(
					Activity.INPUT_METHOD_SERVICE);
			// getSystemService can return null, and hiding the keyboard is then skipped.
			if ( imm != null ) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
		}
	}

	/**
	 * Every view change is wrapped in runOnUiThread, so the login callbacks can update views
	 * whichever thread delivers them.
	 */
	private void loginPatient(String uid, String otp) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				uidText.setVisibility(View.INVISIBLE);
				otpText.setVisibility(View.INVISIBLE);
				loginButton.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.VISIBLE);
			}
		});

		APIs.deviceLogin(getApplicationContext(), uid, otp,
				new APIs.DeviceLoginListener() {
					@Override
					public void onDeviceLoginSuccess(Patient newPatient) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.INVISIBLE);
							}
						});

						// The patient is stored before navigating. startAppointment finishes this
						// activity, so the form is never restored after a success.
						addNewPatient(newPatient);
						startAppointment();
					}

					@Override
					public void onDeviceLoginFailed(int error, String text) {
						Log.e(TAG, "error : " + error + ", " + text);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								progressBar.setVisibility(View.INVISIBLE);
								uidText.setVisibility(View.VISIBLE);
								otpText.setVisibility(View.VISIBLE);
								loginButton.setVisibility(View.VISIBLE);
								makeToast(getString(R.string.cannot_login));
							}
						});
					}
				});
	}

	private void addNewPatient(Patient newPatient) {
		boolean isSuccess =  PatientManager.getInstance(
				getApplicationContext()).addPatient(newPatient);

		// The success toast appears only when addPatient returns true. When it returns false
		// nothing is shown, but navigation still happens.
		if ( isSuccess ) {
			makeToast(getString(R.string.login_success));
		}
	}

	private void startAppointment() {
		Intent i = new Intent(getApplicationContext(), AppointmentActivity.class);
		startActivity(i);
		// Finishing removes the login screen from the back stack.
		finish();
	}

	/**
	 * The toast is posted to the UI thread because it can be called from inside the login
	 * listener.
	 */
	private void makeToast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
			}
		});
	}


}
