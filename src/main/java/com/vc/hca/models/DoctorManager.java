package com.vc.hca.models;

import android.content.Context;

import com.vc.hca.utils.APIs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Process-wide holder of the doctor list. Constructing an instance starts the network request.
 */
public class DoctorManager {
    private static final String TAG = DoctorManager.class.getSimpleName();
    private static DoctorManager instance;
    private static Context mContext = null;
    private static String version = "0";
    private ArrayList<Doctor> doctorList;
    private boolean isRequestingSuccess = false;


    /**
     * doctorList stays null until one of the request callbacks runs.
     */
    public DoctorManager(Context context) {
        mContext = context;
        requestDoctorList(mContext);
    }

    /**
     * A null context returns the current instance without creating one, so the result can be null.
     */
    public static DoctorManager getInstance(Context context) {
        if (context == null)
            return instance;
        if (instance == null) {
            DoctorManager manager = new DoctorManager(context);
            // With no main patient, requestDoctorList sent no request, so such a manager is handed
            // out but not kept.
            if (PatientManager.getInstance(context).getMainPatient() == null)
                return manager;
            instance = manager;
        }
        return instance;
    }

    /**
     * Returns the shared instance, creating a new one when forceRefresh is true.
     *
     * @param context
     * @param forceRefresh true for force refresh
     * @return
     */
    public static DoctorManager getInstance(Context context, boolean forceRefresh) {
        // forceRefresh drops the instance, so getInstance builds a new one, which starts a new
        // request. With a null context it returns null and leaves the old instance in place.
        if (forceRefresh) {
            if (context != null) {
                instance = null;
            } else {
                return null;
            }
        }
        return getInstance(context);
    }

    public ArrayList<Doctor> getDoctorList() {
        return this.doctorList;
    }

    public Doctor getDoctorFromCode(String code) {
        if (this.doctorList == null || this.doctorList.size() == 0)
            return null;
        else {
            for (Doctor doctor : this.doctorList) {
                if (doctor.getCode().equals(code))
                    return doctor;
            }
        }
        return null;
    }

    public boolean getRequestStatus() {
        return isRequestingSuccess;
    }

    private boolean requestDoctorList(Context context) {

        boolean isRequested = false;
        if (context != null) {

            Patient patient = PatientManager.getInstance(context).getMainPatient();
            if (patient == null) {

                instance = null;

            } else {
                APIs.getDoctor(context, patient.getUid(), patient.getKey(), new APIs.GetDoctorListener() {
                    @Override
                    public void onGetDoctorSuccess(String ver, ArrayList<Doctor> doctor) {

                        DoctorManager.version = ver;
                        doctorList = doctor;
                        // Sorted by code so the list order is stable. String.compareTo is
                        // case-sensitive.
                        Collections.sort(doctorList, new Comparator<Doctor>() {
                            @Override
                            public int compare(Doctor lhs, Doctor rhs) {
                                return lhs.getCode().compareTo(rhs.getCode());
                            }
                        });

                        isRequestingSuccess = true;
                    }

                    @Override
                    public void onGetDoctorFailed(String msg) {
                        isRequestingSuccess = false;
                        // After a failure the list is empty, so getDoctorFromCode returns null for
                        // every code.
                        doctorList = new ArrayList<Doctor>();
                    }
                });
                isRequested = true;
            }
        }
        return isRequested;
    }
}
