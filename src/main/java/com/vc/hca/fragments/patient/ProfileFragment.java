/*
 * Displays one patient's profile read from the fragment arguments. The name is shown as text, and
 * the telephone, email and full address fill edit fields.
 */
package com.vc.hca.fragments.patient;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.vc.hca.R;
import com.vc.hca.models.PatientProfile;

public class ProfileFragment extends Fragment {

    public static final String TAG = ProfileFragment.class.getName();
    private PatientProfile profile;
    private TextView name;
    private EditText telephone;
    private EditText email;
    private EditText address;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_patient_profile, container, false);

        // Needs arguments holding a PatientProfile under "profile". Without them getArguments or
        // profile is null and the reads below fail.
        profile = (PatientProfile) getArguments().getSerializable("profile");


        name = (TextView) view.findViewById(R.id.text_name);
        telephone = (EditText) view.findViewById(R.id.et_telephone);
        email = (EditText) view.findViewById(R.id.et_email);
        address = (EditText) view.findViewById(R.id.et_address);

        String firstName = profile.getFirstName();
        String lastName = profile.getLastName();

        String fullName = firstName + " " + lastName;
        // Joins five parts with single spaces. For example, "12", "A", "B", "C" and "10000" give
        // "12 A B C 10000". String concatenation turns a null part into the text null.
        String fullAddress = profile.getAddress()+" "+profile.getSubDistrict()+" "+profile.getDistrict()
                +" "+profile.getProvince()+" "+profile.getZipCode();

        name.setText(fullName);
        telephone.setText(profile.getTel_no());
        email.setText(profile.getEmail());
        address.setText(fullAddress);

        return view;
    }

}
