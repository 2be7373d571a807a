/*
 * Lists the clinics that ClinicManager has loaded, and passes taps and a failed load back to the
 * host activity. onAttach stores the activity as the listener before onCreateView runs, so the
 * adapter can use it as its Context and the click handler can call it. When the manager reports a
 * successful request, the view binds the list, installs the click handler and hides the progress
 * bar. Otherwise it calls noServerConnection and finishes the host activity.
 */
package com.vc.hca.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.vc.hca.R;
import com.vc.hca.Util;
import com.vc.hca.adapters.ClinicListAdapter;
import com.vc.hca.models.Clinic;
import com.vc.hca.models.ClinicManager;

import java.util.List;

/**
 * Shows the clinics held by ClinicManager and forwards taps to the host activity, which must
 * implement ClinicListInteractionListener.
 */
public class ClinicListFragment extends Fragment {

    private static final String TAG = ClinicListFragment.class.getSimpleName();

    public static ClinicListFragment newInstance() {
        ClinicListFragment fragment = new ClinicListFragment();
        return fragment;
    }

    private ListView listview;
    /**
     * Holds the list the manager returns and fills the adapter. It stays unset when the load
     * failed.
     */
    private List<Clinic> clinicList;
    private ClinicListAdapter adapter;
    private ClinicListInteractionListener parentActivity;
    private ProgressBar mProgressBar;
    private ClinicManager mClinicManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_clinic_list, container, false);
        mClinicManager = ClinicManager.getInstance(getActivity().getApplicationContext());
        // A null manager and a false request status both take the failure branch. That branch
        // creates no adapter and leaves the progress bar as the layout defines it.
        if (mClinicManager != null && mClinicManager.getRequestStatus()){
            listview = (ListView) view.findViewById(R.id.list_view);

            clinicList = mClinicManager.getClinicList();

            adapter = new ClinicListAdapter((Context) parentActivity);
            adapter.setItems(clinicList);

            listview.setAdapter(adapter);
            listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Clinic item = adapter.getItem(position);
                    Log.i(TAG, item+" clicked");
                    parentActivity.onListItemClick(item);
                }
            });
            mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
            mProgressBar.setVisibility(View.GONE);
        } else {
            parentActivity.noServerConnection();
            getActivity().finish();
        }
        return view;
    }


    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);

        try {
            // A host that does not implement the listener fails here, with a message naming the
            // host, rather than at the first click.
            parentActivity = (ClinicListInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ClinicListInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        parentActivity = null;
    }

    /**
     * Works only after onCreateView has taken its success branch, because adapter is assigned only
     * there. The filter text passes through Util.trim first.
     */
    public void setFilter (String filter){
        adapter.getFilter().filter(Util.trim(filter));
    }

    public interface ClinicListInteractionListener {
        void onListItemClick(Clinic clinic);
        void noServerConnection();
    }
}
