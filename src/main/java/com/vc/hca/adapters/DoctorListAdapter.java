/*
 * Shows doctors with their name and clinic, and filters them by a case-insensitive substring of
 * each doctor's search tag. mAllItems is a private copy of the full list that searches run over,
 * while mFilteredItems holds the current result read by getCount, getItem and getView. The filter
 * is created once; performFiltering builds the matching list and publishResults installs it, then
 * refills ArrayAdapter's own storage with the same doctors. setItems resets both lists without
 * triggering a filter pass.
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
import com.vc.hca.models.Doctor;

import java.util.ArrayList;
import java.util.List;

public class DoctorListAdapter extends ArrayAdapter<Doctor> {
	private static final String TAG = DoctorListAdapter.class.getSimpleName();
	private final Context context;
	private List<Doctor> mAllItems;
	private List<Doctor> mFilteredItems;
	private Filter mFilter;
	
	public DoctorListAdapter(Context context) {
		super(context, R.layout.adapter_doctor_list);
		this.context = context;
	}
	
	public DoctorListAdapter(Context context, List<Doctor> doctors) {
		super(context, R.layout.adapter_doctor_list, doctors);
		// The visible list is the caller's own list; only the search source is copied.
		this.mFilteredItems = doctors;
        mAllItems = new ArrayList<>();
        mAllItems.addAll(doctors);
		this.context = context;
	}

	@Override
	public int getCount() {
		return mFilteredItems.size();
	}

	@Override
	public Doctor getItem(int position) {
		return mFilteredItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setItems(List<Doctor> doctors) {
        mAllItems = new ArrayList<>();
        mAllItems.addAll(doctors);
        mFilteredItems = doctors;
        // Only makes sure the filter exists; its return value is not used.
        getFilter();
	}

	@Override
	public View getView(int position, View oldView, ViewGroup parent) {
		View v = oldView;
		if(v == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.adapter_doctor_list, parent, false);
		}
		
		TextView doctorName = (TextView) v.findViewById(R.id.doctor_name);
		TextView doctorClinic = (TextView) v.findViewById(R.id.doctor_clinic);
		
		// Both labels start empty, so a doctor with no clinic clears any clinic name left in a
		// recycled row.
		String name = "";
		String clinic = "";
		Doctor doctor = mFilteredItems.get(position);
		// The row shows the doctor's toString, which need not equal the search tag that filtering
		// matches on.
		name = doctor.toString();
		if (doctor.getClinic() != null) {
			clinic = doctor.getClinic().getName();
		}
		
		doctorName.setText(name);
		doctorClinic.setText(clinic);
		return v;
	}

	@Override
	public Filter getFilter() {
		
		// One Filter is created on first use and returned on every later call.
		if(mFilter == null){
		mFilter = new Filter() {
			
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mFilteredItems = (ArrayList<Doctor>) results.values;
				DoctorListAdapter.this.notifyDataSetChanged();
				// clear and add rebuild ArrayAdapter's internal list from the results, in step
				// with mFilteredItems.
				DoctorListAdapter.this.clear();
			    for(int i = 0, l = mFilteredItems.size(); i < l; i++)
			    {
			        DoctorListAdapter.this.add(mFilteredItems.get(i));
			    }
			    DoctorListAdapter.this.notifyDataSetInvalidated();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {

				CharSequence search = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				
				if(search.toString().length() > 0) {
					ArrayList<Doctor> filteredItems = new ArrayList<Doctor>();

		            for(int i = 0, l = mAllItems.size(); i < l; i++) {
		                Doctor m = mAllItems.get(i);
		                	// Matching uses getSearchTag, not the displayed name; search "card"
		                	// matches any doctor whose tag contains "Card" in any case.
		                	if(m.getSearchTag().toLowerCase().contains(search)){
		                		filteredItems.add(m);
		                	}
		                }
		            result.values = filteredItems;
		            result.count = filteredItems.size();
					}
				
				else{
					// An empty search returns mAllItems itself, restoring the full list.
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
