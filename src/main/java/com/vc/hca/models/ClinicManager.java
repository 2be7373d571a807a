/*
 * Holds one shared list of clinics fetched from the server, which Appointment and Doctor search by
 * id when parsing. requestClinicList reuses a successful earlier load, starts a new fetch with the
 * main patient's uid and key, or gives up when no patient exists. The callbacks in loadClinicList
 * then replace the list and move the state to Loaded. A new manager starts with an empty list, so
 * lookups find nothing until a load finishes.
 */
package com.vc.hca.models;

import android.content.Context;

import com.vc.hca.utils.APIs;

import java.util.ArrayList;

public class ClinicManager {
    private static final String TAG = ClinicManager.class.getSimpleName();
    private static ClinicManager instance;
    private static Context mContext = null;
    private static String version = "0";
    private ArrayList<Clinic> clinicList;
    private boolean isRequestingSuccess = false;

    private State state;

    public ClinicManager(Context context) {
        this.clinicList = new ArrayList<Clinic>();
        this.state = State.uninitialized;

        mContext = context;
        state = State.Initialized;
    }

    public static ClinicManager getInstance(Context context) {
        // A null context returns the current instance unchanged, which is null before the first
        // creation.
        if (context == null)
            return instance;
        if (instance == null)
            instance = new ClinicManager(context);
        return instance;
    }

    /**
     * Returns the shared instance, creating a new one when forceRefresh is true.
     *
     * @param context
     * @param forceRefresh true for force refresh
     * @return
     */
    public static ClinicManager getInstance(Context context, boolean forceRefresh) {
        // forceRefresh replaces the shared instance with an empty one that has not loaded yet;
        // with a null context it returns null and keeps the old instance.
        if (forceRefresh) {
            if (context != null) {
                instance = new ClinicManager(context);
            } else {
                return null;
            }
        } else {
            instance = getInstance(context);
        }
        return instance;
    }

    public ArrayList<Clinic> getClinicList() {
        return this.clinicList;
    }

    /**
     * Linear scan by id; returns null for an empty list or an unknown id.
     */
    public Clinic getClinicFromID(int no) {
        if (this.clinicList.size() == 0)
            return null;
        else {
            for (Clinic clinic : this.clinicList) {
                if (clinic.getId() == no)
                    return clinic;
            }
        }
        return null;
    }

    public boolean requestClinicList(Context context, final ClinicManagerListener listener, boolean forceRefresh) {

        // This local boolean is the return value and shadows the state field, which is written
        // through this.state.
        boolean state = false;
        if (context != null) {
            // Reuse happens only after a successful load; after a failed one isRequestingSuccess
            // stays false, so the next call fetches again.
            if (!forceRefresh && this.state == State.Loaded && this.isRequestingSuccess) {
                listener.onRequestClinicSuccess(this.clinicList);
                state = true;
            } else {

                Patient patient = PatientManager.getInstance(context).getMainPatient();
                if (patient == null) {

                    // With no main patient the shared instance is dropped, so the next getInstance
                    // builds a fresh manager, and false is returned.
                    instance = null;
                    this.state = State.uninitialized;

                } else {
                    this.state = State.Loading;

                    this.loadClinicList(context, patient.getUid(), patient.getKey(), listener);
                    state = true;
                }
            }
        }
        return state;
    }

    public boolean getRequestStatus() {
        return isRequestingSuccess;
    }

    private void loadClinicList(Context context, String uid, String key, final ClinicManagerListener listener) {
        APIs.getClinic(context, uid, key, new APIs.GetClinicListener() {
            @Override
            public void onGetClinicSuccess(String ver, ArrayList<Clinic> clinic) {

                ClinicManager.version = ver;
                ClinicManager.this.clinicList = clinic;

                isRequestingSuccess = true;
                ClinicManager.this.state = State.Loaded;
                if(listener != null)
                    listener.onRequestClinicSuccess(ClinicManager.this.clinicList);
            }

            @Override
            public void onGetClinicFailed(String msg) {

                isRequestingSuccess = false;
                ClinicManager.this.state = State.Loaded;
                ClinicManager.this.clinicList = new ArrayList<Clinic>();
                listener.onRequestClinicFailed(msg);
            }
        });
    }

    private enum State {
        uninitialized, Initialized, Loading, Loaded
    }

    public interface ClinicManagerListener {
        void onRequestClinicSuccess(ArrayList<Clinic> clinic);

        void onRequestClinicFailed(String msg);
    }
}
