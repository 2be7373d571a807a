/*
 * Manages the device's patient list. It shows PatientManager's patients, switches an edit mode,
 * adds a patient by logging in with a UID and one-time code, and removes one by deactivating it on
 * the server. Each network action goes through an APIs call. On success its listener updates
 * PatientManager and then refreshes the adapter on the UI thread; on failure it shows a warning or
 * logs. Edit mode is a static flag that onCreateView clears, the click handler reads and
 * PatientAdapter receives so rows show remove icons. In edit mode taps on the first row are
 * ignored, so that row can never be removed here.
 */
package com.vc.hca.fragments.patient;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.vc.hca.R;
import com.vc.hca.activities.PatientProfileActivity;
import com.vc.hca.models.Patient;
import com.vc.hca.models.PatientManager;
import com.vc.hca.utils.APIs;

import java.util.ArrayList;

public class PatientsFragment extends Fragment {

	private static final String TAG = PatientsFragment.class.getSimpleName();
	/**
	 * Static, so every instance of this fragment shares it. onCreateView resets it, so a new view
	 * always starts outside edit mode.
	 */
	private static boolean isEditPatient = false;
	private Context mContext;
	/**
	 * Backs both the adapter and the click handler's position lookup. It is replaced by
	 * PatientManager's list in onCreateView and again after a removal.
	 */
	private ArrayList<Patient> patients = new ArrayList<Patient>();
	private Button bAdd;
	private Button bEdit;
	private ListView listName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_patients, container, false);
		mContext = getActivity().getApplicationContext();

		patients = PatientManager.getInstance(mContext).getPatientList();

		isEditPatient = false;

		bAdd = (Button) view.findViewById(R.id.button_add);
		bEdit = (Button) view.findViewById(R.id.button_edit);
		listName = (ListView) view.findViewById(R.id.list_name);

		final PatientAdapter adapter = new PatientAdapter(mContext, patients);
		listName.setAdapter(adapter);
		listName.postInvalidate();


		bAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialogAddPatient();
			}
		});
		bEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Each tap flips the mode, relabels the button between edit and end, and passes
				// the new flag to the adapter. invalidateViews then redraws every visible row with
				// the matching icon.
				if (isEditPatient) {
					isEditPatient = false;
					bEdit.setText(getString(R.string.edit));
					adapter.onEditPatient(isEditPatient);
					listName.invalidateViews();
				} else {
					bEdit.setText(getString(R.string.end));

					isEditPatient = true;
					adapter.onEditPatient(isEditPatient);
					listName.invalidateViews();
				}

			}
		});
		listName.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

				final Patient patient = patients.get(position);
				if (isEditPatient) {

					// Position 0 is skipped, which matches the adapter hiding that row's icon
					// while editing.
					if (position > 0) {

						dialogRemovePatient(patient);
					}
				} else {

					if (!isEditPatient) {
						// Outside edit mode the tap opens the patient's profile, identified by the
						// uid and key extras.
						Intent i = new Intent(getActivity(), PatientProfileActivity.class);
						i.putExtra("uid", patient.getUid());
						i.putExtra("key", patient.getKey());
						startActivity(i);

					}
				}
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void dialogAddPatient() {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		View titleView = View.inflate(mContext, R.layout.dialog_title, null);
		TextView title = (TextView) titleView.findViewById(R.id.title);
		title.setText(R.string.title_add_patient);
		builder.setCustomTitle(titleView);

		View bodyView = View.inflate(getActivity(), R.layout.layout_dialog_add_patient, null);
		final EditText inputUID = (EditText) bodyView.findViewById(R.id.input_uid);
		final EditText inputOTP = (EditText) bodyView.findViewById(R.id.input_otp);
		builder.setView(bodyView);

		final AlertDialog dialog = builder.create();
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						dialog.dismiss();

					}
				});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The text is passed as typed; the watchers only guarantee that neither
						// field is empty.
						String uid = inputUID.getText().toString();
						String otp = inputOTP.getText().toString();

						loginPatient(uid, otp);

						dialog.dismiss();

					}
				});

		dialog.show();

		// getButton is called only after show, because AlertDialog creates its buttons when first
		// shown. The confirm button starts disabled so empty input cannot be sent.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

		// This watcher and the one on inputOTP apply the same rule: confirm is enabled only while
		// both fields hold at least one character. For example, a typed UID with an empty OTP
		// keeps it disabled.
		inputUID.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean isEnable = dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
				if (inputUID.getText().length() > 0 && inputOTP.getText().length() > 0) {

					if (!isEnable) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}

				} else {
					if (isEnable) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		inputOTP.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				boolean isEnable = dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled();
				if (inputUID.getText().length() > 0 && inputOTP.getText().length() > 0) {

					if (!isEnable) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
					}

				} else {
					if (isEnable) {
						dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
					}

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	private void dialogRemovePatient(final Patient patient) {

		String name = patient.getFirstName() + "  " + patient.getLastName();

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

		View titleView = View.inflate(mContext, R.layout.dialog_title_warning, null);
		TextView title = (TextView) titleView.findViewById(R.id.title);
		// The title is a fixed prefix followed by the full name, with its two parts joined by two
		// spaces as in PatientAdapter.
		title.setText("คุณ" + name);
		builder.setCustomTitle(titleView);

		View bodyView = View.inflate(getActivity(), R.layout.dialog_body_message, null);
		TextView msg = (TextView) bodyView.findViewById(R.id.message);
		msg.setText(getString(R.string.msg_remove_patient));
		builder.setView(bodyView);

		AlertDialog dialog = builder.create();
		// The empty listener still closes the dialog, because AlertDialog buttons dismiss it after
		// their listener runs.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.confirm),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The list changes only once the server reports success, in
						// userDeactivate's callback.
						userDeactivate(patient);

						dialog.dismiss();

					}
				});

		dialog.show();

	}

	private void dialogWarning(final String title, final String message) {

		// Wrapped in runOnUiThread so it can be called from the API listeners as well as from the
		// UI thread.
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

				View titleView = View.inflate(mContext, R.layout.dialog_title_warning, null);
				TextView head = (TextView) titleView.findViewById(R.id.title);
				head.setText(title);
				builder.setCustomTitle(titleView);

				View bodyView = View.inflate(getActivity(), R.layout.dialog_body_message, null);
				TextView msg = (TextView) bodyView.findViewById(R.id.message);
				msg.setText(message);
				builder.setView(bodyView);

				AlertDialog dialog = builder.create();
				dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								dialog.dismiss();

							}
						});
				dialog.show();

			}
		});

	}

	private void loginPatient(String uid, String otp) {

		APIs.deviceLogin(getActivity().getApplicationContext(), uid, otp, new APIs.DeviceLoginListener() {

			@Override
			public void onDeviceLoginSuccess(Patient newPatient) {

				addNewPatient(newPatient);

			}

			@Override
			public void onDeviceLoginFailed(int errorCode, String errorMsg) {

				// The message joins the warning text, the code and the server text. For example,
				// code 401 with "invalid" gives the warning text followed by " (401):invalid".
				dialogWarning(getString(R.string.title_warning),
						getString(R.string.msg_add_patient_warning) + " (" + errorCode + "):" + errorMsg);

			}
		});
	}

	private void userDeactivate(final Patient patient) {

		APIs.userDeactivate(getActivity().getApplicationContext(), patient.getUid(), patient.getKey(),
				new APIs.DeactivateListener() {

					@Override
					public void onDeactivateSuccess() {

						removePatient(patient);

					}

					@Override
					public void onDeactivateFailed() {

						// A failed deactivation is only logged. The dialog is already dismissed
						// and the list keeps the patient.
						Log.e(TAG, "onDeactivateFailed!");

					}
				});
	}

	/**
	 * If addPatient returns false, a warning titled with the patient's name is shown instead of
	 * updating the list. On success the list's adapter is told of the new row on the UI thread.
	 */
	private void addNewPatient(final Patient newPatient) {

		boolean isSuccess = PatientManager.getInstance(getActivity().getApplicationContext()).addPatient(newPatient);

		if (!isSuccess) {

			String name = newPatient.getFirstName() + "  " + newPatient.getLastName();

			dialogWarning(name, getString(R.string.error_msg_add_exist_patient));

		} else {

			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					((PatientAdapter) listName.getAdapter()).notifyDataSetChanged();

				}
			});

		}
	}

	private void removePatient(final Patient patient){

		PatientManager.getInstance(getActivity().getApplicationContext()).removePatient(patient);
		// patients is re-read from the manager after the removal, so later taps index the list the
		// manager now holds.
		patients = PatientManager.getInstance(getActivity().getApplicationContext()).getPatientList();

		// The refresh is posted to the UI thread because this runs inside the APIs callback, and
		// the code assumes nothing about that callback's thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((PatientAdapter) listName.getAdapter()).notifyDataSetChanged();
			}
		});

	}
}
