/*
 * Lets a patient edit their contact details and address. onCreateView loads a nested table from a
 * plist asset: province, then district, then subdistrict, then zip code. It also wires touch
 * listeners on the three address fields so that each can open a picker dialog. The chosen item is
 * written back through dialogCreate, and choosing a level clears the levels below it. onResume
 * fills the fields once from the "profile" argument. onUpdateProfile, called by the host, copies
 * the fields into that profile, sends it through APIs.updateUserProfile and reports the result to
 * the registered listener.
 */
package com.vc.hca.fragments.patient;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.models.PatientProfile;
import com.vc.hca.utils.APIs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;

import xmlwise.Plist;

/**
 * A simple {@link Fragment} subclass.
 * Interaction events are reported through an
 * {@link UpdateProfileFragment.UpdateProfileFragmentListener}.
 */
public class UpdateProfileFragment extends Fragment {

    public static final String TAG = UpdateProfileFragment.class.getName();

    public static final String PROVINCE_FILE = "province.plist";

    private UpdateProfileFragmentListener listener;
    private PatientProfile profile;

    /**
     * Nested map parsed from the plist: province name to a map of district name to a map of
     * subdistrict name to zip code, read as Integer. It stays null if loading failed, and the
     * province field then shows a retry toast instead of a list.
     */
    private Map<String, Object> provinces;

    /**
     * The current selections, shared by the touch handlers, dialogCreate and updateZipcode. The
     * handlers refresh province and district from the text fields before using them.
     */
    private String district;
    private String province;
    private String subdistrict;

    private TextView name;
    private EditText et_telephone;
    private EditText et_email;
    private EditText et_address;
    private EditText et_province;
    private EditText et_district;
    private EditText et_subdistrict;
    private EditText et_zipcode;

    public UpdateProfileFragment() {
        // Required empty public constructor
    }

    /**
     * The listener may be left unset. Both API callbacks check for null and then skip reporting,
     * and on success they also skip storing the returned profile.
     */
    public void setUpdateProfileFragmentListener(UpdateProfileFragmentListener listener) {
        this.listener = listener;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_update_profile, container, false);

        AssetManager assetManager = getActivity().getAssets();
        try {
            InputStream ins = assetManager.open(PROVINCE_FILE);

            // Copy the asset to a temp file so Plist can load it
            File f = File.createTempFile("tmp_province", ".tmp");
            FileOutputStream out = new FileOutputStream(f);
            byte buf[] = new byte[1024];
            int len;
            // Copies the asset in 1024-byte chunks until read returns -1 at the end of the stream.
            while((len=ins.read(buf))!=-1){
                out.write(buf, 0, len);
            }
            out.close();
            ins.close();
            provinces = Plist.load(f);
            f.delete();

            Log.d(TAG, "Done loading provinces");
        }
        catch (Exception ex) {
            // Any failure while opening, copying or parsing lands here, and provinces keeps its
            // null value.
            Log.e(TAG, "Error Opening Province Assets", ex);
        }

        name = (TextView) view.findViewById(R.id.text_name);
        et_telephone = (EditText) view.findViewById(R.id.et_telephone);
        et_email = (EditText) view.findViewById(R.id.et_email);
        et_address = (EditText) view.findViewById(R.id.et_address);
        et_province = (EditText) view.findViewById(R.id.et_province);
        et_district = (EditText) view.findViewById(R.id.et_district);
        et_subdistrict = (EditText) view.findViewById(R.id.et_subdistrict);
        et_zipcode = (EditText) view.findViewById(R.id.et_zipcode);

        et_province.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only ACTION_UP opens the picker, so one tap opens one dialog rather than one per
                // down or move event.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (provinces != null) {
                        // AlertDialog.Builder.setItems takes a CharSequence array, so the keys are
                        // copied into one. This relies on every key being a String, since another
                        // type would make the copy throw.
                        final CharSequence items[] = Arrays.copyOf(provinces.keySet().toArray(), provinces.keySet().size(), CharSequence[].class);
                        Arrays.sort(items);
                        Log.d(TAG, provinces.keySet().toString());
                        dialogCreate(getString(R.string.select_province), items, 0);
                    }
                    else {
                        Toast.makeText(getActivity(), getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
                    }
                }

                // Returning false leaves the event unconsumed, so the EditText still handles the
                // touch as usual.
                return false;
            }
        });

        et_district.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The province is read from the field rather than the stored value, so a
                    // province filled in from the saved profile works too.
                    province = et_province.getText().toString();
                    if (province.equals("")) {
                        Log.d(TAG, "select sub district");
                        Toast.makeText(getActivity(), getString(R.string.warning_select_province), Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {
                            // If the field text is not a key in the table, or provinces is null,
                            // the keySet call below throws. The catch then shows the retry toast.
                            Map<String, Object> districts = (Map)provinces.get(province);
                            final CharSequence items[] = Arrays.copyOf(districts.keySet().toArray(), districts.keySet().size(), CharSequence[].class);
                            Arrays.sort(items);
                            dialogCreate(getString(R.string.select_district), items, 1);
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Error on getting Amphoe", ex);
                            Toast.makeText(getActivity(), getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return false;
            }
        });


        et_subdistrict.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    province = et_province.getText().toString();
                    district = et_district.getText().toString();
                    // Subdistricts can only be listed once both the province and the district are
                    // filled in.
                    if (province.equals("") || district.equals("")) {
                        Log.d(TAG, "select subdistrict");
                        Toast.makeText(getActivity(), getString(R.string.warning_select_province_and_district), Toast.LENGTH_LONG).show();
                    }
                    else {
                        try {
                            Map<String, Object> districts = (Map)provinces.get(province);
                            Map<String, Integer> subdistricts = (Map)districts.get(district);
                            CharSequence items[] = Arrays.copyOf(subdistricts.keySet().toArray(), subdistricts.keySet().size(), CharSequence[].class);
                            Arrays.sort(items);
                            dialogCreate(getString(R.string.select_subdistrict), items, 2);

                            // Logs every subdistrict with its zip code after the dialog has been
                            // shown.
                            for (String k : subdistricts.keySet()) {
                                Log.d(TAG, k+" : "+subdistricts.get(k).toString());
                            }
                        }
                        catch (Exception ex) {
                            Log.e(TAG, "Error on getting tumbol", ex);
                            Toast.makeText(getActivity(), getString(R.string.error_please_try_again), Toast.LENGTH_LONG).show();
                        }
                    }

                }
                return false;
            }
        });
        return view;
    }

    @Override public void onResume() {
        super.onResume();

        // The fields are filled from the arguments once; after that they hold the user's edits or
        // the saved profile, also when the screen comes back from the background.
        if (profile == null) {
            // The arguments must hold a PatientProfile under "profile". If they do not, profile
            // stays null, updateProfileUI logs and returns, and the next onResume tries again.
            profile = (PatientProfile) getArguments().getSerializable("profile");
            updateProfileUI(profile);
        }
    }

    /**
     * type selects which level the clicked item sets: 0 for province, 1 for district, 2 for
     * subdistrict. Any other value ignores the click.
     */
    private void dialogCreate(String title, final CharSequence[] item, final int type) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_HOLO_LIGHT);

        View titleView = View.inflate(getActivity(), R.layout.dialog_title, null);
        TextView header = (TextView) titleView.findViewById(R.id.title);
        header.setText(title);
        builder.setCustomTitle(titleView);

        builder.setItems(item, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the same sorted array that was shown, so the text matches the row
                // the user tapped.
                String txt = item[which].toString();
                switch (type) {
                    case 0:
                        province = txt;
                        updateData(et_province, province);
                        // Lower levels are cleared because they belong to the previous choice. For
                        // example, picking a new province empties district, subdistrict and zip
                        // code, and picking a new district empties only subdistrict and zip code.
                        updateData(et_district, "");
                        updateData(et_subdistrict, "");
                        updateData(et_zipcode, "");
                        break;
                    case 1:
                        district = txt;
                        updateData(et_district, district);
                        updateData(et_subdistrict, "");
                        updateData(et_zipcode, "");
                        break;
                    case 2:
                        subdistrict = txt;
                        updateData(et_subdistrict, subdistrict);
                        // Only a subdistrict choice fills the zip code, since the table stores zip
                        // codes at that level.
                        updateZipcode();
                        break;
                    default:
                        break;
                }
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateData(final EditText et, final String value) {
        // setText is posted through runOnUiThread, which runs it at once when called on the UI
        // thread, as from a dialog click.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                et.setText(value);
            }
        });
    }

    /**
     * Walks the table in the order province, district, subdistrict using the stored selections.
     * The subdistrict touch handler refreshed province and district from the fields before the
     * dialog opened.
     */
    private void updateZipcode() {
        // Show zip code
        Map<String, Object> districts;
        Map<String, Integer> subdistricts;
        int zipcode = 0;
        try {
            districts = (Map)provinces.get(province);
            subdistricts = (Map)districts.get(district);
            // A missing level, or a subdistrict with no zip code, throws here, since unboxing null
            // also throws. The error is logged and the zip field is left as it was.
            zipcode = subdistricts.get(subdistrict);
        }
        catch (Exception ex ) {
            Log.e(TAG, "Error on getting zipcode", ex);
            return;
        }

        // A stored zip code of 10200, for example, is shown as the text "10200".
        updateData(et_zipcode, Integer.toString(zipcode));
    }

    /**
     * Does nothing except log until onResume has loaded the profile. Otherwise it overwrites the
     * profile's contact and address fields with the current field text before sending.
     */
    public void onUpdateProfile(final Context context) {

        if (this.profile == null) {
            Log.e(TAG, "Profile is null!");
        }
        else {
            // Update profile object with current value
            this.profile.setTel_no(et_telephone.getText().toString());
            this.profile.setEmail(et_email.getText().toString());
            this.profile.setAddress(et_address.getText().toString());
            this.profile.setProvince(et_province.getText().toString());
            this.profile.setDistrict(et_district.getText().toString());
            this.profile.setSubDistrict(et_subdistrict.getText().toString());
            this.profile.setZipCode(et_zipcode.getText().toString());
            // The same profile object, now holding the edited values, is sent. The result arrives
            // later through one of the two callbacks below.
            APIs.updateUserProfile(context, this.profile, new APIs.UpdateUserProfileListener() {
                @Override
                public void onUpdateUserProfileSuccess(PatientProfile profile) {
                    // Update status
                    if (listener != null) {
                        listener.onUpdateProfileSuccess();

                        // Update profile again
                        UpdateProfileFragment.this.profile = profile;
                        updateProfileUI(profile);
                    }
                }

                @Override
                public void onUpdateUserProfileFailed(String err) {
                    // Update status
                    if (listener != null) {
                        // On failure the local profile keeps the edited values, so a later call
                        // sends them again.
                        listener.onUpdateProfileFailed(err);
                    }
                }
            });
        }
    }

    private void updateProfileUI(final PatientProfile profile) {
        // The API callback can arrive after the fragment has left its activity. getActivity() is
        // then null and there is no UI to update.
        if (getActivity() == null) {
            Log.e(TAG, "updateProfileUI : getActivity() is null");
            return;
        }

        if (profile == null) {
            Log.e(TAG, "updateProfileUI : profile is null");
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                // Runs on the UI thread, since the view fields may only be touched there.
                String fullName = profile.getFirstName() + " " + profile.getLastName();
                name.setText(fullName);

                et_telephone.setText(profile.getTel_no());
                et_email.setText(profile.getEmail());
                et_address.setText(profile.getAddress());
                et_province.setText(profile.getProvince());
                et_district.setText(profile.getDistrict());
                et_subdistrict.setText(profile.getSubDistrict());
                et_zipcode.setText(profile.getZipCode());
            }
        });
    }

    /**
     * Implemented by the host to learn how a call to onUpdateProfile ended.
     */
    public interface UpdateProfileFragmentListener {
        public void onUpdateProfileSuccess();
        public void onUpdateProfileFailed(String err);
    }
}
