/*
 * Shows a patient's profile and lets the patient edit it, using the uid and key from the intent
 * extras. The profile is fetched with APIs.userProfile, and each success stores it and swaps a
 * fresh ProfileFragment into flFragment. The edit button's label acts as the mode. Showing "edit",
 * it opens UpdateProfileFragment and turns Back into Cancel. Showing "save", it asks that fragment
 * to submit, and the listener callbacks restore the buttons and fetch the profile again. isEditing
 * decides whether Back leaves the screen or cancels the edit.
 */
package com.vc.hca.activities;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.fragments.patient.ProfileFragment;
import com.vc.hca.fragments.patient.UpdateProfileFragment;
import com.vc.hca.models.PatientProfile;
import com.vc.hca.utils.APIs;

public class PatientProfileActivity extends ActionBarActivity
        implements UpdateProfileFragment.UpdateProfileFragmentListener {

    public static final String TAG = PatientProfileActivity.class.getName();

    private Button bBack;
    private Button bEdit;

    /**
     * fragment_profile is rebuilt after every successful fetch, and fragment_update is created
     * anew for each edit.
     */
    private ProfileFragment            fragment_profile;
    private UpdateProfileFragment      fragment_update;

    private FrameLayout     flFragment;
    private String uid;
    private String key;

    /**
     * This flag is true while the update form is showing, and the back button reads it to choose
     * between leaving and cancelling.
     */
    private boolean isEditing = false;

    /**
     * Stays null until the first fetch succeeds, and editing is refused while it is null.
     */
    private PatientProfile patientProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        setContentView(R.layout.activity_patient_profile);

        isEditing = false;

        // Extras are required, because getExtras returns null for an intent that has none and this
        // line would then throw.
        Bundle b = getIntent().getExtras();
        uid = b.getString("uid");
        key = b.getString("key");

        // This placeholder holds no arguments. It is replaced once the fetched profile arrives.
        fragment_profile = new ProfileFragment();
        startUserProfileFragment(uid, key);

        bEdit = (Button) findViewById(R.id.btnEdit);
        bBack = (Button) findViewById(R.id.btnBack);
        flFragment = (FrameLayout) findViewById(R.id.flFragment);

        bBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!isEditing) {
                    onBackPressed();
                } else {
                    // The cancel path restores the button labels and shows the existing
                    // fragment_profile without fetching again, so unsaved edits are dropped.
                    bEdit.setText(getString(R.string.edit));
                    bBack.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
                    bBack.setText("");

                    isEditing = false;

                    updateFragment(fragment_profile);
                }
            }
        });

        bEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label is compared with localized strings to pick the action, so the label
                // and isEditing must be changed together.
                String menu = bEdit.getText().toString();

                if (menu.equals(getString(R.string.edit))) {
                    if (patientProfile == null) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.error_cannot_update_profile),
                                Toast.LENGTH_LONG).show();
                    } else {
                        bEdit.setText(getString(R.string.save));
                        bBack.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        bBack.setText(getString(R.string.cancel));

                        startUpdateProfileFragment(patientProfile);

                        isEditing = true;
                    }
                } else if (menu.equals(getString(R.string.save))){
                    // isEditing is cleared as soon as the update is submitted, before its outcome
                    // is known. The button labels are restored later by the listener callbacks.
                    if (fragment_update != null) fragment_update.onUpdateProfile(getApplicationContext());

                    isEditing = false;
                }
            }
        });

    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_slide_in, R.anim.left_slide_out);
    }

    private void startUserProfileFragment(String uid, String key) {
        APIs.userProfile(getApplicationContext(), uid, key, new APIs.UserProFileListener() {

            @Override
            public void onGetProfileSuccess(PatientProfile profile) {
                // The profile is stored before the UI is posted, so the edit button can use it
                // even before the fragment is shown.
                patientProfile = profile;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A new fragment is built each time because setArguments cannot be called
                        // on a fragment that is already added.
                        fragment_profile = new ProfileFragment();
                        Bundle b = new Bundle();
                        b.putSerializable("profile",patientProfile);
                        fragment_profile.setArguments(b);

                        updateFragment(fragment_profile);
                    }
                });
            }

            @Override
            public void onGetProfileFailed() {

            }
        });
    }

    private void startUpdateProfileFragment(PatientProfile profile) {
        Bundle b = new Bundle();
        b.putSerializable("profile",profile);
        fragment_update = new UpdateProfileFragment();
        // The activity registers as the listener, so the update's outcome comes back to
        // onUpdateProfileSuccess or onUpdateProfileFailed.
        fragment_update.setUpdateProfileFragmentListener(this);
        fragment_update.setArguments(b);

        updateFragment(fragment_update);
    }

    private void updateFragment(Fragment fragment) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.flFragment, fragment);
        // replace swaps whatever fragment occupies flFragment. The transaction is not added to the
        // back stack, so Back leaves the activity instead of popping a fragment.
        fragmentTransaction.commit();
    }

    @Override
    public void onUpdateProfileSuccess() {
        // The buttons are reset to view mode, and the profile is fetched again so the displayed
        // data matches what the server now holds.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bEdit.setText(getString(R.string.edit));
                bBack.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
                bBack.setText("");

                startUserProfileFragment(uid, key);
            }
        });
    }

    @Override
    public void onUpdateProfileFailed(final String err) {
        // Failure resets and refetches the same way as success, and also shows the error text from
        // the update fragment.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bEdit.setText(getString(R.string.edit));
                bBack.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
                bBack.setText("");

                startUserProfileFragment(uid, key);

                Toast.makeText(getApplicationContext(), err, Toast.LENGTH_LONG).show();
            }
        });
    }
}
