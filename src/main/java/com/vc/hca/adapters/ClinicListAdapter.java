/*
 * Shows clinics by name and filters them by a case-insensitive substring of the name. mAllItems is
 * a private copy of the full list that every search runs over. mFilteredItems is the current
 * result, and getCount, getItem and getView read it. performFiltering builds a result list, and
 * publishResults makes that list the new mFilteredItems and refills ArrayAdapter's own storage
 * with the same clinics.
 */
package com.vc.hca.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.vc.hca.R;
import com.vc.hca.models.Clinic;

import java.util.ArrayList;
import java.util.List;

public class ClinicListAdapter extends ArrayAdapter<Clinic> {
	private static final String TAG = ClinicListAdapter.class.getSimpleName();
	private final Context context;
	private List<Clinic> mAllItems;
	private List<Clinic> mFilteredItems;
	private Filter mFilter;

	public ClinicListAdapter(Context context) {
		super(context, R.layout.adapter_clinic_list);
		this.context = context;
	}

	public ClinicListAdapter(Context context, List<Clinic> clinics) {
		super(context, R.layout.adapter_clinic_list, clinics);
		// The visible list is the caller's own list, while the search source is a separate copy.
		mFilteredItems = clinics;
        mAllItems = new ArrayList<>();
        mAllItems.addAll(clinics);
		this.context = context;
	}

	@Override
	public int getCount() {
		return mFilteredItems.size();
	}

	@Override
	public Clinic getItem(int position) {
		return mFilteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public void setItems(List<Clinic> clinics) {
        mAllItems = new ArrayList<>();
	    mAllItems.addAll(clinics);
	    mFilteredItems = clinics;
	    // Only makes sure the filter exists; its return value is not used.
	    getFilter();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.adapter_clinic_list, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.clinic_name);
		Clinic clinic = mFilteredItems.get(position);
		name.setText(clinic.getName());

		return convertView;
	}

	@Override
	public Filter getFilter() {
		// One Filter is created on first use and returned on every later call.
		if(mFilter == null){
			mFilter = new Filter() {
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					mFilteredItems = (ArrayList<Clinic>) results.values;
					ClinicListAdapter.this.notifyDataSetChanged();
					// clear and add rebuild ArrayAdapter's internal list from the results,
					// alongside mFilteredItems, which this class reads itself.
					ClinicListAdapter.this.clear();
				    for(int i = 0, l = mFilteredItems.size(); i < l; i++)
				    {
				        ClinicListAdapter.this.add(mFilteredItems.get(i));
				    }
				    ClinicListAdapter.this.notifyDataSetInvalidated();
				}
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The search text is lowercased like each name, so "main" and "MAIN" both
					// match "North Main Clinic".
					CharSequence search = constraint.toString().toLowerCase();
					FilterResults result = new FilterResults();
					
					if(search.toString().length() > 0) {
						ArrayList<Clinic> filteredItems = new ArrayList<Clinic>();
	
			            for(int i = 0, l = mAllItems.size(); i < l; i++) {
			            	Clinic c = mAllItems.get(i);
			                	if(c.getName().toLowerCase().contains(search))
			                		filteredItems.add(c);
			            	}
			            result.values = filteredItems;
			            result.count = filteredItems.size();
						}
					
					else{
						// An empty search hands back mAllItems itself, not a copy, so every clinic
						// is shown again.
						synchronized(this){
							result.values = mAllItems;
							result.count = mAllItems.size();
						}
					}

					return result;
				}
			};
		}
		return mFilter;
	}

}
