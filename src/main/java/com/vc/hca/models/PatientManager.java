/*
 * Keeps the signed-in patients and the current appointments in static lists shared by the single
 * instance. The patient list is loaded from a Gson-written JSON array in shared preferences and
 * merged with a user stored under older single-value keys. It is written back after each add or
 * remove. The first patient is the main one, whose uid and key ClinicManager and DoctorManager use
 * for their requests. The appointment list is only filled through setAppointmentList and searched
 * by Appointment.getAppointment.
 */
package com.vc.hca.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vc.hca.Settings;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONArray;

public class PatientManager {
    private static final String TAG = PatientManager.class.getSimpleName();
    private static Context mContext = null;
    private static PatientManager instance = null;
    private static String PREF_PATIENT = "PREF_PATIENT";
    private static String PREF_KEY_PATIENT_LIST = "PREF_KEY_PATIENT_LIST";
    private static ArrayList<Patient> patientList = new ArrayList<Patient>();
    private static ArrayList<Appointment> appointmentList = new ArrayList<Appointment>();

    /**
     * The lists are static, so each construction reloads patientList from storage and replaces
     * what any earlier instance held.
     */
    public PatientManager(Context context) {
        mContext = context;
        patientList = getPatients(mContext);
    }

    public static PatientManager getInstance(Context context) {
        if (context == null)
            return instance;

        if (instance == null)
            instance = new PatientManager(context);
        return instance;
    }

    public ArrayList<Patient> getPatientList() {
        return patientList;
    }

    /**
     * getPatients puts a legacy session user at index 0 when it is not already stored, so that
     * user becomes the main patient.
     */
    public Patient getMainPatient() {
        return patientList.size() == 0 ? null : patientList.get(0);
    }

    public boolean isInitialize() {
        return patientList.size() > 0;
    }

    public Patient getPatientFromUID(String uid) {

        if (patientList.size() == 0)
            return null;
        else {
            for (Patient p : patientList) {
                if(p.getUid().equals(uid))
                    return p;
            }
        }

        return null;
    }

    /**
     * Returns true and saves only when no stored patient has the same uid; a null or duplicate
     * patient returns false and writes nothing.
     */
    public boolean addPatient(Patient unit) {
        if (unit != null) {
            // Save to patient list
            if (patientList == null)
                patientList = getPatients(mContext);

            boolean isExist = false;
            if (patientList.size() > 0) {
                for (Patient p : patientList) {
                    if(unit.getUid().equals(p.getUid())) {
                        isExist = true;
                        break;
                    }
                }
            }

            if (isExist == false) {
                patientList.add(unit);
                savePatientList(patientList);
                return true;
            }
        }

        return false;
    }

    /**
     * Removes the first patient with a matching uid, then saves and returns true whether or not a
     * match was found.
     */
    public boolean removePatient(Patient unit) {

        if (patientList == null) {
            patientList = getPatients(mContext);
        }
        int index = -1;
        if (patientList.size() > 0) {

            for (int i = 0; i < patientList.size(); i++) {
                if(unit.getUid().equals(patientList.get(i).getUid())) {
                    index = i;
                    break;
                }
            }
            if (index > -1) {
                patientList.remove(index);
            }
        }
        savePatientList(patientList);
        return true;
    }

    public Appointment getAppointmentFromId(int id) {
        Appointment appointment = null;

        if (appointmentList.size() > 0) {
            for (Appointment a : appointmentList) {
                if (a.getId() == id) {
                    appointment = a;
                    break;
                }
            }
        }
        return appointment;
    }

    /**
     * A null list becomes an empty one so later scans never hit null; otherwise the caller's list
     * is kept by reference.
     */
    public void setAppointmentList(ArrayList<Appointment> list) {
        if (list == null) {
            appointmentList = new ArrayList<Appointment>();
        } else {
            appointmentList = list;
        }
    }

    /**
     * A null context gives an empty list without reading storage.
     */
    private ArrayList<Patient> getPatients(Context context) {
        if (context == null)
            return new ArrayList<Patient>();
        ArrayList<Patient> patientList = new ArrayList<Patient>();

        // If no patient
        // However, checked existing user in session
        SharedPreferences mPrefs = context.getSharedPreferences(PREF_PATIENT, Context.MODE_PRIVATE);
        String json = mPrefs.getString(PREF_KEY_PATIENT_LIST, "[]");

        if (!json.equals("[]")) {
            try {
                Gson gson = new Gson();
                // Each array element is taken as a JSON string and parsed by Gson into one
                // Patient.
                Type type = new TypeToken<Patient>() {
                }.getType();
                JSONArray arr = new JSONArray(json);

                for (int i = 0; i < arr.length(); i++) {
                    Patient p = gson.fromJson(arr.getString(i), type);
                    patientList.add(p);
                }
            } catch (Exception ex) {
                Log.e(TAG, "Cannot convert json to patient object!!! ", ex);
                return new ArrayList<Patient>();
            }
        }

        // The legacy user is matched against the parsed entries by uid only.
        Patient p = this.getCompatibleUnit(context);
        if (p != null) {
            boolean isExist = false;
            for (int i = 0; i < patientList.size(); i++) {
                if (patientList.get(i).getUid().equals(p.getUid()))
                {
                    isExist = true;
                    break;
                }
            }

            // if not exist, add user in session to first position of unit
            if(!isExist)
                patientList.add(0, p);
        }

        return patientList;
    }

    /**
     * Serialises the whole list into the key getPatients reads and commits it with apply, which
     * writes asynchronously; it relies on mContext being set by the constructor.
     */
    private boolean savePatientList(ArrayList<Patient> list) {
        boolean state = false;
        if (list != null) {
            Gson gson = new Gson();
            String json = gson.toJson(list);

            SharedPreferences mPrefs = mContext.getSharedPreferences(PREF_PATIENT, Context.MODE_PRIVATE);
            mPrefs.edit().putString(PREF_KEY_PATIENT_LIST, json).apply();
            state = true;
        }

        return state;
    }

    /**
     * Builds a Patient from five values under the PROPERTY_ keys in the default preferences, only
     * when the uid value is non-empty; the other values default to empty strings.
     */
    private Patient getCompatibleUnit(Context context) {
        final String PROPERTY_UID = "u";
        final String PROPERTY_FIRST_NAME = "f";
        final String PROPERTY_LAST_NAME = "l";
        final String PROPERTY_KEY = "k";
        final String PROPERTY_TOKEN = "t";

        SharedPreferences prefs = Settings.getDefaultSharedPreferences(context);

        Patient p = null;
        String uid = prefs.getString(PROPERTY_UID, "");
        if (!uid.isEmpty()) {
            p = new Patient(
                    uid,
                    prefs.getString(PROPERTY_TOKEN, ""),
                    prefs.getString(PROPERTY_FIRST_NAME, ""),
                    prefs.getString(PROPERTY_LAST_NAME, ""),
                    prefs.getString(PROPERTY_KEY, "")
            );
        }
        return p;
    }
}
