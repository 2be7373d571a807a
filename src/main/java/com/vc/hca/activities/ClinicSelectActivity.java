/*
 * Shows a searchable clinic list and starts MakeAppointmentActivity for the clinic the user taps.
 * The list lives in ClinicListFragment, and the activity keeps that fragment in a field so that
 * every keystroke in the search field can pass the field's whole text to setFilter. The fragment
 * calls back through ClinicListInteractionListener for taps and for a failed server request.
 */
package com.vc.hca.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.Toast;

import com.vc.hca.R;
import com.vc.hca.fragments.ClinicListFragment;
import com.vc.hca.models.Clinic;

/**
 * Hosts ClinicListFragment with a search field; a tap opens the request form for that clinic.
 */
public class ClinicSelectActivity extends ActionBarActivity
        implements ClinicListFragment.ClinicListInteractionListener {

    /**
     * Set in onCreate before the text watcher is attached, so the watcher always finds the
     * fragment it filters.
     */
    private ClinicListFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.right_slide_in, R.anim.right_slide_out);
        setContentView(R.layout.activity_clinic_select);

        fragment = ClinicListFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.flFragment, fragment).commit();

        EditText searchText = (EditText) findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Passes the full field text on each change, untrimmed, unlike the doctor screen,
                // which trims before filtering.
                fragment.setFilter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    @Override
    public void onListItemClick(Clinic clinic) {
        Intent intent = new Intent(this, MakeAppointmentActivity.class);
        // Only the clinic's integer id travels, under the key CLINIC.
        intent.putExtra("CLINIC", clinic.getId());
        startActivity(intent);
    }

    @Override
    public void noServerConnection() {
        // Reached when the fragment's server request fails; the screen stays open and only a long
        // toast reports it.
        Toast.makeText(getApplicationContext(), getString(R.string.server_not_available_please_try_again),
                Toast.LENGTH_LONG).show();
    }
}
