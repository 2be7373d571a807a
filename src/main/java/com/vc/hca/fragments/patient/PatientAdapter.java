package com.vc.hca.fragments.patient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vc.hca.R;
import com.vc.hca.models.Patient;

import java.util.ArrayList;

/**
 * Each row shows a patient's name and a trailing icon. The icon is a remove icon in edit mode and
 * a gray arrow otherwise.
 */
public class PatientAdapter extends ArrayAdapter<Patient> {

	private Context mContext;
	private boolean isEdit = false;
	private View convertView;

	public PatientAdapter(Context context, ArrayList<Patient> listPatient) {
		super(context, R.layout.list_patient_profile, listPatient);
		mContext = context;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		this.convertView = convertView;
		Patient patient = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_patient_profile, parent, false);

		}

		TextView name = (TextView) convertView.findViewById(R.id.name);

		ImageView img = (ImageView) convertView.findViewById(R.id.active);

		name.setText(patient.getFirstName() + "  " + patient.getLastName());

		// In edit mode the first row's icon is hidden. PatientsFragment ignores taps on position 0
		// while editing, so the first patient cannot be removed. Every other row, a recycled first
		// row too, shows its icon.
		img.setVisibility(View.VISIBLE);
		if(isEdit){
			if(position == 0){
				img.setVisibility( View.INVISIBLE);
			}
			img.setImageResource( R.drawable.remove);

		}else{
			if(position == 0){
				img.setVisibility( View.VISIBLE);
			}
			img.setImageResource(R.drawable.right_gray);
		}

		return convertView;

	}

	/**
	 * This only stores the mode. Callers must redraw the list views for rows to change.
	 */
	public void onEditPatient(boolean isEdit) {
		this.isEdit = isEdit;


	}

	
}
