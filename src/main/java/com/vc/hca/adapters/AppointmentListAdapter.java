/*
 * Shows appointments in a list, one row each with a subject-and-doctor line, the doctor's photo, a
 * status icon, a video-call marker, a date and the patient's name. The adapter keeps its own copy
 * of the appointments, and getCount, getItem and getView read that copy, not ArrayAdapter's
 * storage. setItems swaps in a new copy but does not call notifyDataSetChanged itself. Doctor
 * photos come from the shared Picasso instance in SelfSignedCertPicasso and are resized to the
 * doctor_image dimensions.
 */
package com.vc.hca.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vc.hca.R;
import com.vc.hca.Settings;
import com.vc.hca.api.SelfSignedCertPicasso;
import com.vc.hca.models.Appointment;
import com.vc.hca.models.Patient;

import java.util.ArrayList;
import java.util.List;

public class AppointmentListAdapter extends ArrayAdapter<Appointment> {
    private static final String TAG = AppointmentListAdapter.class.getSimpleName();

    private final Context context;
    private List<Appointment> appointments;

    public AppointmentListAdapter(Context context) {
        super(context, R.layout.adapter_appointment_list);
        this.context = context;
    }

    public AppointmentListAdapter(Context context, List<Appointment> appointments) {
        super(context, R.layout.adapter_appointment_list, appointments);
        // The list is copied, so later changes to the caller's list do not reach this adapter
        // until setItems is called again.
        this.appointments = new ArrayList<Appointment>(appointments);
        this.context = context;
    }

    @Override
    public int getCount() {
        // Built with the context-only constructor, the adapter reports zero rows until setItems
        // supplies a list.
        return appointments == null ? 0 : appointments.size();
    }

    @Override
    public Appointment getItem(int position) {
        return appointments.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the row position, so it names a different appointment whenever the list
        // changes.
        return position;
    }

    /**
     * Replaces the displayed rows with a copy of the given list.
     */
    public void setItems(List<Appointment> appointments) {
        this.appointments = new ArrayList<Appointment>(appointments);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps the text and images of whatever appointment it last showed, so each
        // field below is set again in every branch.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.adapter_appointment_list, parent, false);
        }

        TextView subjectText = (TextView) convertView.findViewById(R.id.subject_text);
        TextView patientName = (TextView) convertView.findViewById(R.id.name_text);
        TextView dateText = (TextView) convertView.findViewById(R.id.date_text);
        ImageView thumbnailImage = (ImageView) convertView.findViewById(R.id.doctor_image);
        ImageView statusIcon = (ImageView) convertView.findViewById(R.id.status_icon);
        ImageView videoCamIcon = (ImageView) convertView.findViewById(R.id.video_cam_icon);

        // The placeholder is reset first so a recycled row never shows the previous doctor's photo
        // while the new one loads.
        thumbnailImage.setImageResource(R.drawable.doc_placeholder);
        Appointment appointment = appointments.get(position);

        setStatusIcon(position, statusIcon);

        if (appointment.isVideoCall()) {
            videoCamIcon.setVisibility(View.VISIBLE);
        } else {
            videoCamIcon.setVisibility(View.GONE);
        }

        if (appointment.getDoctor() != null){
            subjectText.setText("");
            // With subject "Checkup" and doctor "Dr Lee" the line reads "Checkup - Dr Lee"; an
            // empty subject leaves only the doctor's name.
            if (!appointment.getSubject().isEmpty()) {
                subjectText.setText(appointment.getSubject() + " - ");
            }
            subjectText.append(appointment.getDoctor().toString());
            try {
                Log.w(TAG, "pic " + appointment.getDoctor().toString() + " " + appointment.getDoctor().getPhotoURL());
                // Picasso's load throws IllegalArgumentException for an empty URL. That case cancels
                // any earlier load into this recycled view and keeps the placeholder set above.
                SelfSignedCertPicasso.getImageLoader(this.context)
                        .load(appointment.getDoctor().getPhotoURL())
                        .placeholder(R.drawable.doc_placeholder)
                        .resizeDimen(R.dimen.doctor_image_width, R.dimen.doctor_image_height)
                        .centerCrop()
                        .into(thumbnailImage);
            } catch (IllegalArgumentException e) {
                SelfSignedCertPicasso.getImageLoader(this.context).cancelRequest(thumbnailImage);
                Log.w(TAG, appointment.getDoctor().toString() + " doesn't have a photo");
            }
        } else {
            subjectText.setText("");
            if (!appointment.getSubject().isEmpty()) {
                subjectText.setText(appointment.getSubject());
            }

        }
        //Appointment date/time label value depending on the status.
        if ((appointment.getStatus().equals("requested") || appointment.getStatus().equals("canceled")) && appointment.getRequestDate() != null) {
            // The request date formats itself with the context.
            dateText.setText(appointment.getRequestDate().toString(this.context));
        } else { // confirmed ,completed and rescheduled
            // This branch also takes requested or canceled appointments that have no request date,
            // showing the confirmed start in the app's default date-time format.
            dateText.setText(Settings.getDefaultDateTimeFormat().format(appointment.getConfirmedStartDate()));
        }

        Patient patient = appointment.getPatient();
        // Without a patient, the name is left empty.
        if (null != patient) {
            patientName.setText(patient.getFirstName() + " " + patient.getLastName());
        } else {
            patientName.setText("");
        }
        return convertView;
    }

    /**
     * Both canceled and rescheduled get the cancel icon. A status not listed here leaves the icon
     * that the recycled view already had.
     */
    private void setStatusIcon(int position, ImageView v) {
        String status = appointments.get(position).getStatus();
        if ("canceled".equals(status)) {
            v.setImageResource(R.drawable.ic_stat_notify_cancel);
        } else if ("rescheduled".equals(status)) {
            v.setImageResource(R.drawable.ic_stat_notify_cancel);
        } else if ("completed".equals(status)) {
            v.setImageResource(R.drawable.ic_stat_notify_complete);
        } else if ("confirmed".equals(status)) {
            v.setImageResource(R.drawable.ic_stat_notify_confirm);
        } else if ("requested".equals(status)) {
            v.setImageResource(R.drawable.ic_stat_notify_wait);
        }
    }
}
