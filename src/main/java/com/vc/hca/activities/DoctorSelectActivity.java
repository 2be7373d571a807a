/*
 * Shows the doctors that DoctorManager already holds, narrows them as the user types and starts
 * MakeAppointmentActivity for the doctor the user taps. Nothing is fetched here. The list is read
 * once in onCreate and handed to a DoctorListAdapter, whose Filter decides which rows are shown.
 * The click handler reads the doctor back from the adapter by position, so the position is
 * resolved against the rows the adapter currently gives.
 */
package com.vc.hca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.vc.hca.R;
import com.vc.hca.Util;
import com.vc.hca.adapters.DoctorListAdapter;
import com.vc.hca.models.Doctor;
import com.vc.hca.models.DoctorManager;

import java.util.ArrayList;

/**
 * Lists DoctorManager's doctors with a search field; a tap opens the request form for that doctor.
 */
public class DoctorSelectActivity extends ActionBarActivity {

    private DoctorListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        setContentView(R.layout.activity_doctor_select);

        // A null list from the manager becomes an empty one, so the screen opens with no rows
        // instead of failing.
        ArrayList<Doctor> doctors = DoctorManager.getInstance(getApplicationContext()).getDoctorList();
        adapter = new DoctorListAdapter(this);
        adapter.setItems(doctors != null ? doctors : new ArrayList<Doctor>());

        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(DoctorSelectActivity.this, MakeAppointmentActivity.class);
                // The doctor travels as its code under DOCTOR, while the clinic screen sends an
                // integer id under CLINIC.
                intent.putExtra("DOCTOR", adapter.getItem(position).getCode());
                startActivity(intent);
            }
        });

        EditText searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every change refilters from the field's whole text after Util.trim; an Android
                // Filter runs asynchronously and updates the adapter when it finishes.
                adapter.getFilter().filter(Util.trim(s.toString()));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }
}
