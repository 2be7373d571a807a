/*
 * Builds appointment records from server JSON and keeps each one in a static map keyed by id.
 * getAppointment checks that map before falling back to PatientManager's in-memory appointment
 * list. The constructor resolves related objects as it parses: the doctor is built from nested
 * JSON, the clinic is looked up through ClinicManager and the patient through PatientManager, so
 * those managers must already hold their lists for the links to be found. Procedure options are
 * packed into one bit field that the has methods test. The confirmed date getters prefer the
 * rescheduled times over the original ones.
 */
package com.vc.hca.models;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.vc.hca.R;
import com.vc.hca.Settings;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Appointment {

    public static final String STATUS_CANCEL = "canceled";
    public static final String STATUS_RESCHEDULE = "rescheduled";
    public static final String STATUS_COMPLETE = "completed";
    public static final String STATUS_CONFIRM = "confirmed";
    public static final String STATUS_REQUEST = "requested";

    private static final String TAG = Appointment.class.getSimpleName();
    /**
     * Created lazily by getCache and never cleared here; a second appointment parsed with the same
     * id replaces the first entry.
     */
    private static Map<Integer, Appointment> cache;

    private Context context;
    private int id;
    private String status;
    private Date createDate;
    private String note;
    private String subject;
    private Doctor doctor;
    private Clinic clinic;
    private Date startDate;
    private Date endDate;

    /**
     * Set from new_date_start and new_date_end; when not null they take precedence in
     * getConfirmedStartDate and getConfirmedEndDate.
     */
    private Date newStartDate;
    private Date newEndDate;
    /**
     * True only when the JSON carried a non-null clinic field, even if the lookup found no
     * matching clinic.
     */
    private boolean isClinic;

    /**
     * Each option takes its own bit, so any mix fits in flag; for example lab_c and lab_e true
     * with the rest false give 0x01 | 0x04 = 0x05, and then hasCheckUp and hasEKG return true
     * while hasXRay returns false.
     */
    private static final short CHECK_UP_FLAG = 0x01;
    private static final short X_RAY_FLAG = 0x02;
    private static final short EKG_FLAG = 0x04;
    private static final short INJECTION_FLAG = 0x08;
    private static final short LAB_FLAG = 0x10;
    private static final short VIDEO_FLAG = 0x20;

    private short flag;

    private RequestDate requestDate = null;
    private Patient patient;


    public static Map<Integer, Appointment> getCache() {
        if (cache == null) {
            cache = new HashMap<Integer, Appointment>();
        }
        return cache;
    }

    /**
     * Create Appointment object from JSON response with caching
     */

    public Appointment(Context context, JSONObject jsonObject) throws Exception {
        this.context = context;
        try {
            this.id = jsonObject.getInt("id");

            this.status = jsonObject.getString("status");
            this.startDate = Settings.getDateFromFormat(jsonObject.getString("date_start"));
            this.endDate = Settings.getDateFromFormat(jsonObject.getString("date_end"));
            this.newStartDate = Settings.getDateFromFormat(jsonObject.getString("new_date_start"));
            this.newEndDate = Settings.getDateFromFormat(jsonObject.getString("new_date_end"));

            if (jsonObject.has("doctor") && !jsonObject.isNull("doctor")) {
                doctor = new Doctor(context, jsonObject.getJSONObject("doctor"));
                // A doctor's own clinic becomes the default, which a top-level clinic field below
                // overrides, even with null when that id is not in ClinicManager's list.
                if (doctor.getClinic() != null)
                    clinic = doctor.getClinic();
            }
            if (jsonObject.has("clinic") && !jsonObject.isNull("clinic")) {
                clinic = ClinicManager.getInstance(context).getClinicFromID(jsonObject.getInt("clinic"));
                Log.d(TAG, "Clinic no " + jsonObject.getInt("clinic") + " " + (clinic != null ? clinic.getName() : null));
                isClinic = true;
            }
            // The first assignment resets flag and the later ones OR in their bits; getBoolean
            // throws on a missing key, which aborts the whole constructor.
            this.flag = jsonObject.getBoolean("lab_c") ? CHECK_UP_FLAG : 0;
            this.flag |= jsonObject.getBoolean("lab_x") ? X_RAY_FLAG : 0;
            this.flag |= jsonObject.getBoolean("lab_e") ? EKG_FLAG : 0;
            this.flag |= jsonObject.getBoolean("lab_i") ? INJECTION_FLAG : 0;
            this.flag |= jsonObject.getBoolean("lab_l") ? LAB_FLAG : 0;
            this.flag |= jsonObject.getBoolean("is_videocall") ? VIDEO_FLAG : 0;


            this.note = jsonObject.getString("note");
            this.createDate = Settings.getDateFromFormat(jsonObject.getString("created"));
            this.subject = jsonObject.getString("subject");
            int patientUID = jsonObject.getInt("patient");
            // The numeric patient id is turned into a string to match stored uids, for example 42
            // becomes "42"; a patient not held by PatientManager leaves this null.
            this.patient = PatientManager.getInstance(context).getPatientFromUID(Integer.toString(patientUID));

            // A malformed requested_dates_json only logs a warning and leaves requestDate null, so
            // the rest of the appointment still loads.
            try {
                if (jsonObject.has("requested_dates_json") && !jsonObject.isNull("requested_dates_json")) {
                    requestDate = new RequestDate(jsonObject.getJSONObject("requested_dates_json"));
                }
            } catch (JSONException e) {
                Log.w(TAG, "requested_dates_json not completed");
            }

            // An appointment with a doctor but no start date is reported here but still cached and
            // returned.
            if (this.doctor != null && this.startDate == null) {
                Log.e(TAG, jsonObject.toString());
                Crashlytics.log(Log.WARN, TAG, "Get malformed appointment " + jsonObject.toString());
            }

            // Done last, so an exception in any step above skips caching. The constructor then
            // throws it on, so no caller gets an appointment with fields left unset.
            Appointment.getCache().put(this.id, this);

        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw e;

        } catch (ParseException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            throw e;
        }

    }

    public static Appointment getAppointment(Context context, int id) {
        return getAppointment(context, id, false);
    }

    /**
     * With noCache true the static map is skipped and only PatientManager's list is searched; the
     * result is null when neither source has the id.
     */
    public static Appointment getAppointment(Context context, int id, boolean noCache) {
        Appointment appointment = null;

        if (!noCache) {
            Map<Integer, Appointment> cache = Appointment.getCache();
            appointment = cache.get(id);
            if (appointment != null) {
                return appointment;
            }
        }

        appointment = PatientManager.getInstance(context).getAppointmentFromId(id);
        return appointment;
    }

    public int getId() {
        return id;
    }

    public Doctor getDoctor() {
        return doctor;
    }

    public Clinic getClinic() {
        return clinic;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Date getNewStartDate() {
        return newStartDate;
    }

    public Date getNewEndDate() {
        return newEndDate;
    }

    public Date getCreateDate() {
        return createDate;
    }

    public boolean isClinic() {
        return isClinic;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Maps the raw status to a string resource; any other value, null included, falls back to
     * status_not_sure. It needs the context given to the constructor.
     */
    public String getLocalizeStatus() {
        String res;
        if (STATUS_CANCEL.equals(status))
            res = context.getResources().getString(R.string.status_canceled);
        else if (STATUS_RESCHEDULE.equals(status))
            res = context.getResources().getString(R.string.status_rescheduled);
        else if (STATUS_COMPLETE.equals(status))
            res = context.getResources().getString(R.string.status_completed);
        else if (STATUS_CONFIRM.equals(status))
            res = context.getResources().getString(R.string.status_confirmed);
        else if (STATUS_REQUEST.equals(status))
            res = context.getResources().getString(R.string.status_requested);
        else
            res = context.getResources().getString(R.string.status_not_sure);

        return res;
    }

    public String getNote() {
        return note;
    }

    public String getSubject() {
        return subject;
    }

    public boolean hasCheckUp() {

        return (flag & CHECK_UP_FLAG) != 0;
    }

    public boolean hasXRay() {

        return (flag & X_RAY_FLAG) != 0;
    }

    public boolean hasEKG() {

        return (flag & EKG_FLAG) != 0;
    }

    public boolean hasInjection() {

        return (flag & INJECTION_FLAG) != 0;
    }

    public boolean hasLab() {

        return (flag & LAB_FLAG) != 0;
    }

    public boolean isVideoCall() {
        return (flag & VIDEO_FLAG) != 0;
    }

    /**
     * Returns the rescheduled start when one exists, otherwise the original start, so it is still
     * null when both are.
     */
    public Date getConfirmedStartDate() {
        return this.newStartDate != null ? this.newStartDate : this.startDate;
    }

    public Date getConfirmedEndDate() {
        return this.newEndDate != null ? this.newEndDate : this.endDate;
    }

    public RequestDate getRequestDate() {
        return requestDate;
    }

    /**
     * Formats in 24-hour time with a dot, so 14:05 reads "14.05"; a null start gives an empty
     * string.
     */
    public String getFriendlyStartDate() {
        SimpleDateFormat format = new SimpleDateFormat("HH.mm");
        return startDate == null ? "" : format.format(startDate);
    }

    public Patient getPatient() {
        return patient;
    }
}
