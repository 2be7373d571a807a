/*
 * Client calls for the clinic server's patient endpoints: device login, profile read and update,
 * deactivation, the appointment list, detail, request and cancel, and the clinic and doctor lists.
 * Each static method builds a header map (usually X-UID and X-KEY, sometimes also Content-type and
 * X-VERSION) and an optional JSON body. It hands them to HttpCommunication, which runs the request
 * on its own thread, and turns the returned status and body into one call on a per-operation
 * listener. Listener methods therefore run on a background thread, not on the caller's thread.
 * Only appointmentList writes shared state, storing the parsed list in the PatientManager
 * singleton.
 */
package com.vc.hca.utils;

import android.content.Context;
import android.util.Log;

import com.vc.hca.Settings;
import com.vc.hca.Util;
import com.vc.hca.api.GCMRequestAPI;
import com.vc.hca.models.Appointment;
import com.vc.hca.models.Clinic;
import com.vc.hca.models.Doctor;
import com.vc.hca.models.Patient;
import com.vc.hca.models.PatientManager;
import com.vc.hca.models.PatientProfile;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APIs {
    private static final String TAG = APIs.class.getName();

    /**
     * Receives the outcome of getClinic; on success, version is the server's "version" field, or
     * "0" when the body has none.
     */
    public interface GetClinicListener {
        public abstract void onGetClinicSuccess(String version, ArrayList<Clinic> clinics);
        public abstract void onGetClinicFailed(String message);
    }

    /**
     * Receives the outcome of getDoctor; version follows the same rule as for clinics, defaulting
     * to "0".
     */
    public interface GetDoctorListener {
        public abstract void onGetDoctorSuccess(String version, ArrayList<Doctor> doctors);
        public abstract void onGetDoctorFailed(String message);
    }

    /**
     * The failure message may be a fixed Thai-language text chosen by status, an exception
     * message, or an empty string.
     */
    public interface CancelAppointmentListener {
        public abstract void onCancelAppointmentSuccess();
        public abstract void onCancelAppointmentFailed(String message);
    }

    /**
     * Neither callback carries data; a failure gives no reason and no status.
     */
    public interface RequestAppointmentListener {
        public abstract void onRequestAppointmentSuccess();
        public abstract void onRequestAppointmentFailed();
    }

    public interface AppointmentDetailListener {
        public abstract void onGetAppointmentDetailSuccess(Appointment appointment);
        public abstract void onGetAppointmentDetailFailed(String message);
    }

    /**
     * A success may carry an empty list even when the server's body could not be parsed.
     */
    public interface AppointmentListListener {
        public abstract void onGetAppointmentSuccess(ArrayList<Appointment> appointments);
        public abstract void onGetAppointmentFailed();
    }

    public interface UserProFileListener {
        public abstract void onGetProfileSuccess(PatientProfile patientProfile);
        public abstract void onGetProfileFailed();
    }

    public interface UpdateUserProfileListener{
        public abstract void onUpdateUserProfileSuccess(PatientProfile patientProfile);
        public abstract void onUpdateUserProfileFailed(String message);
    }

    public interface DeactivateListener {
        public abstract void onDeactivateSuccess();
        public abstract void onDeactivateFailed();
    }

    /**
     * status is the HTTP status for server replies, and 404 for failures raised on the device or
     * in transport.
     */
    public interface DeviceLoginListener {
        public abstract void onDeviceLoginSuccess(Patient patient);
        public abstract void onDeviceLoginFailed(int status, String message);
    }

    /**
     * Registers this device for the patient uid with a one-time password, sending the push
     * registration id as device_token. The whole body runs on a new thread, so the registration
     * lookup also happens off the caller's thread. httpPost then starts a second thread for the
     * network call. uid must parse as an int: "42" is sent as the JSON number 42.
     */
    public static void deviceLogin(Context context, String uid, String otp, DeviceLoginListener listener) {
        final HashMap<String, String> header = new HashMap<String, String>();
        header.put("Content-type", "application/json");

        final Thread httpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject params = new JSONObject();
                try {
                    String googleToken = GCMRequestAPI.getRegistrationId(context);
                    // No request is sent without a push token; the caller gets status 404 with a
                    // fixed message instead.
                    if ((googleToken == null) || (googleToken.isEmpty())) {
                        listener.onDeviceLoginFailed(404, "Google token is null");
                        return;
                    }

                    params.put("uid", Integer.parseInt(uid));
                    params.put("otp", otp);
                    params.put("os", "android");
                    params.put("device_token", googleToken);
                } catch (Exception ex) {
                    Log.e(TAG, "Error : " + ex);
                    listener.onDeviceLoginFailed(404, ex.getMessage());
                    return;
                }

                HttpCommunication httpCommunication = new HttpCommunication();
                httpCommunication.httpPost(context, Settings.serverURL + "device-login/", header, params,
                        new HttpCommunication.HttpCommunicationListener() {
                            @Override
                            public void onCompleted(String resource, int status) {
                                // A 200 body must contain uid, device_token, firstname, lastname
                                // and key. If any field is missing, the failure callback is called
                                // with status 200 and the parser's message.
                                if (status == 200) {
                                    try {
                                        JSONObject json = new JSONObject(resource);
                                        // uid arrives as a JSON number and is turned back into a
                                        // string for the Patient constructor.
                                        String uid = Integer.toString(json.getInt("uid"));
                                        String token = json.getString("device_token");
                                        String firstName = json.getString("firstname");
                                        String lastName = json.getString("lastname");
                                        String key = json.getString("key");

                                        listener.onDeviceLoginSuccess(
                                                new Patient(uid, token, firstName, lastName, key));

                                    } catch (JSONException ex) {
                                        listener.onDeviceLoginFailed(status, ex.getMessage());
                                    }
                                } else {
                                    // Error replies are read for a JSON "message" field. If the
                                    // body is not such JSON, the parser's error text is passed on
                                    // instead, still with the server's status.
                                    String message = null;
                                    try{
                                        JSONObject jsonObject = new JSONObject(resource);
                                        message = jsonObject.getString("message");
                                    } catch (JSONException ex) {
                                        listener.onDeviceLoginFailed(status, ex.getMessage());
                                        return;
                                    }
                                    listener.onDeviceLoginFailed(status, message);
                                }
                            }

                            @Override
                            public void onFailed(Exception ex) {
                                Log.e(TAG, "Error: " + ex);
                                listener.onDeviceLoginFailed(404, ex.getMessage());
                            }
                        });
            }
        });
        httpThread.start();
    }

    /**
     * Posts with no body (null params), so only the X-UID and X-KEY headers identify the account.
     * Status 200 is the only success and the response body is ignored. Any other status or
     * transport error gives the same argument-less failure.
     */
    public static void userDeactivate(Context context, String uid, String key, DeactivateListener listener) {
        final HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpPost(context, Settings.serverURL + "his/user-deactivate/", header, null, new HttpCommunication.HttpCommunicationListener() {
            @Override
            public void onCompleted(String resource, int status) {
                if (status == 200)
                    listener.onDeactivateSuccess();
                else
                    listener.onDeactivateFailed();
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onDeactivateFailed();
            }
        });
    }

    /**
     * Gets the profile of the account named by the headers and builds a PatientProfile from the
     * whole JSON body. A non-200 status, an unparsable body or a transport error all end in the
     * same argument-less failure callback.
     */
    public static void userProfile(Context context, String uid, String key, final UserProFileListener listener) {

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);

        HttpCommunication httpCommunication = new HttpCommunication();

        httpCommunication.httpGet(context, Settings.serverURL + "user-profile/", header, new HttpCommunication.HttpCommunicationListener() {

            public void onCompleted(String result, int status) {

                if (status == 200) {
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(result);
                        listener.onGetProfileSuccess(new PatientProfile(jObj));
                    } catch (org.json.JSONException e) {
                        listener.onGetProfileFailed();
                    }
                }else{
                    listener.onGetProfileFailed();
                }
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onGetProfileFailed();
            }
        });

    }

    /**
     * A null profile returns at once, and the listener is never called. Credentials come from the
     * profile itself, and only the seven contact and address fields are sent. On 200, the server's
     * reply becomes the result, not the profile that was sent.
     */
    public static void updateUserProfile(Context context, PatientProfile patientProfile, final UpdateUserProfileListener listener){
        if (patientProfile == null) {
            return;
        }

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", patientProfile.getUid());
        header.put("X-KEY", patientProfile.getKey());
        header.put("Content-type", "application/json");

        JSONObject params = new JSONObject();
        try{
            // org.json's put with a null value removes the key, so a field whose getter returns
            // null is left out of the body rather than sent as null.
            params.put("tel_no",patientProfile.getTel_no());
            params.put("email",patientProfile.getEmail());
            params.put("address",patientProfile.getAddress());
            params.put("province",patientProfile.getProvince());
            params.put("district", patientProfile.getDistrict());
            params.put("subdistrict", patientProfile.getSubDistrict());
            params.put("zipcode", patientProfile.getZipCode());
        }catch (Exception ex){
            Log.e(TAG, "Error : " + ex);
            listener.onUpdateUserProfileFailed("Invalid data");
            return;
        }

        HttpCommunication httpComunication = new HttpCommunication();
        httpComunication.httpPost(context, Settings.serverURL + "user-profile/", header, params, new HttpCommunication.HttpCommunicationListener() {
            public void onCompleted(String resource, int status) {
                // Status 400, 403 and every other non-200 status each map to a fixed message.
                // Transport errors share the "Not found" text with unknown statuses.
                if(status == 200){
                    JSONObject jObj;
                    try {
                        jObj = new JSONObject(resource);
                        listener.onUpdateUserProfileSuccess(new PatientProfile(jObj));
                    } catch (org.json.JSONException e) {
                        listener.onUpdateUserProfileFailed("Cannot create profile");
                    }
                }else if(status == 400){
                    listener.onUpdateUserProfileFailed("Something wrong");
                }else if(status == 403){
                    listener.onUpdateUserProfileFailed("Invalid UID, Key or device not activate");
                }else{
                    listener.onUpdateUserProfileFailed("Not found");
                }
            }

            @Override
            public void onFailed(Exception ex) {
                    listener.onUpdateUserProfileFailed("Not found");
            }
        });
    }

    /**
     * Fetches appointments for several patients in one request. Each patient's uid and key are
     * packed into a JSON array sent in the X-AUTH header, e.g. uid "12" becomes an element
     * {"uid":12,"key":...}.
     */
    public static void appointmentList(final Context context, ArrayList<Patient> patientList, final AppointmentListListener listener) {

        // An empty list returns here without a request and without calling the listener.
        if (patientList.size() == 0) {
            return;
        }

        JSONArray jsonArray = new JSONArray();
        for (Patient patient : patientList) {
            try {
                JSONObject obj = new JSONObject();

                obj.put("uid", Integer.parseInt(patient.getUid()));
                obj.put("key", patient.getKey());

                jsonArray.put(obj);
            } catch (Exception ex) {
                Log.e(TAG, "Cannot create JSON Object!", ex);
                return;
            }
        }

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-AUTH", jsonArray.toString());

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpGet(context, Settings.serverURL + "appointment/", header, new HttpCommunication.HttpCommunicationListener() {
            @Override
            public void onCompleted(String resource, int status) {
                // On 200, the parsed list replaces PatientManager's stored list before the
                // listener is called, so listeners reading the manager see the new list.
                if (status == 200) {
                    ArrayList<Appointment> appointments = new ArrayList<Appointment>();
                    try {
                        JSONObject object = new JSONObject(resource);
                        JSONArray appoint = object.getJSONArray("appointments");

                        for (int i = 0; i < appoint.length(); i++) {
                            JSONObject jobj = appoint.getJSONObject(i);
                            appointments.add(new Appointment(context, jobj));
                        }

                    } catch (Exception ex) {
                        Log.e(TAG, "error : ", ex);
                        PatientManager.getInstance(context).setAppointmentList(new ArrayList<Appointment>());
                        listener.onGetAppointmentSuccess(new ArrayList<Appointment>());
                        return;
                    }
                    PatientManager.getInstance(context).setAppointmentList(appointments);
                    listener.onGetAppointmentSuccess(appointments);
                } else {
                    // Any other status clears the stored list and reports failure.
                    PatientManager.getInstance(context).setAppointmentList(new ArrayList<Appointment>());
                    listener.onGetAppointmentFailed();
                }
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onGetAppointmentFailed();
            }
        });
    }

    /**
     * The appointment id goes into the path: appointID "57" gives serverURL + "appointment/57/".
     */
    public static void appointmentDetail(final Context context, String uid, String key, String appointID, final AppointmentDetailListener listener){

        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);
        header.put("Content-type", "application/json");
        // X-VERSION is sent only when Util.getAppVersion returns a value; otherwise the header is
        // left out.
        String versionName = Util.getAppVersion(context);
        if (versionName != null)
            header.put("X-VERSION", versionName);

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpGet(context, Settings.serverURL + "appointment/"+appointID+"/", header, new HttpCommunication.HttpCommunicationListener() {
            @Override
            public void onCompleted(String resource, int status) {
                if(status == 200){
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(resource);
                        listener.onGetAppointmentDetailSuccess(new Appointment(context, jsonObject));
                    } catch (Exception ex){
                        Log.d(TAG, "Error ", ex);
                        listener.onGetAppointmentDetailFailed("Cannot create Appointment");
                    }
                }else{
                    // Every non-200 status, and also a transport error, is reported with the same
                    // "Appointment not found" text.
                    listener.onGetAppointmentDetailFailed("Appointment not found");
                }
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onGetAppointmentDetailFailed("Appointment not found");
                Log.e(TAG, "error : ", ex);
            }
        });
    }

    /**
     * Sends the caller's params unchanged as the JSON body, with the same headers as
     * appointmentDetail. The listener learns only success on 200 or failure otherwise.
     */
    public static void requestAppointment(final Context context, String uid, String key, JSONObject params, final RequestAppointmentListener listener) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);
        header.put("Content-type", "application/json");
        String versionName = Util.getAppVersion(context);
        if (versionName != null)
            header.put("X-VERSION", versionName);

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpPost(context, Settings.serverURL + "requested-appointment/", header, params, new HttpCommunication.HttpCommunicationListener() {
            @Override
            public void onCompleted(String resource, int status) {
                if (status == 200) {
                    listener.onRequestAppointmentSuccess();
                }else{
                    listener.onRequestAppointmentFailed();
                }
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onRequestAppointmentFailed();

            }
        });
    }

    /**
     * Cancels an appointment by posting {"id": appointmentID}, e.g. id 15 sends {"id":15}.
     */
    public static void cancelAppointment(final Context context, String uid, String key, final int appointmentID, final CancelAppointmentListener listener) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);
        header.put("Content-type", "application/json");
        String versionName = Util.getAppVersion(context);
        if (versionName != null)
            header.put("X-VERSION", versionName);

        JSONObject params = new JSONObject();
        try {
            params.put("id", appointmentID);
        } catch (Exception ex) {
            Log.e(TAG, "Error : " + ex);
            listener.onCancelAppointmentFailed(ex.getMessage());
            return;
        }

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpPost(
                context, Settings.serverURL + "cancel-appointment/", header, params,
                new HttpCommunication.HttpCommunicationListener() {
                    @Override
                    public void onCompleted(String resource, int status) {
                        // Status 400, 403 and 404 each get a fixed Thai-language message, and any
                        // other status gets an empty string. Transport errors pass on the
                        // exception's message.
                        if (status == 200) {
                            listener.onCancelAppointmentSuccess();
                        } else if (status == 400) {
                            listener.onCancelAppointmentFailed("เจ้าหน้าที่กำลังทำนัดหมายให้ท่านอยู่");
                        } else if (status == 403) {
                            listener.onCancelAppointmentFailed("UID หรือ KEY ไม่ถูกต้อง");
                        } else if (status == 404) {
                            listener.onCancelAppointmentFailed("ไม่พบ id นัดหมายนี้");
                        } else {
                            listener.onCancelAppointmentFailed("");
                        }
                        return;
                    }

                    @Override
                    public void onFailed(Exception ex) {
                        listener.onCancelAppointmentFailed(ex.getMessage());
                    }
                }
        );
    }

    /**
     * Loads the clinic list. When the 200 body lacks "version" or "results", the version stays "0"
     * or the list stays empty, and the call still succeeds.
     */
    public static void getClinic(Context context, String uid, String key, final GetClinicListener listener) {
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);
        header.put("Content-type", "application/json");

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpGet(context, Settings.serverURL + "clinic/", header, new HttpCommunication.HttpCommunicationListener() {
            @Override
            public void onCompleted(String resource, int status) {
                if(status == 200){
                    String version = "0";
                    ArrayList<Clinic> list = new ArrayList<Clinic>();
                    try{
                        JSONObject jsonObject = new JSONObject(resource);

                        if (jsonObject.has("version")) {
                            version = jsonObject.getString("version");
                            Log.d(TAG, "get Clinic version " + version);
                        }

                        if (jsonObject.has("results")) {
                            JSONArray clinic = jsonObject.getJSONArray("results");

                            // If any one Clinic fails to build, the whole call becomes a failure;
                            // no partial list is returned.
                            for (int i = 0; i < clinic.length(); i++) {
                                JSONObject cObj = clinic.getJSONObject(i);
                                Clinic c = new Clinic(cObj);
                                list.add(c);
                            }
                        }
                        listener.onGetClinicSuccess(version, list);
                    }catch(Exception ex){
                        listener.onGetClinicFailed("Cannot create clinic object");
                    }

                }else {
                    // A 304 is delivered through the failure callback as "Not modified", so
                    // callers handle it there and not as a success.
                    if (status == 304) {
                        listener.onGetClinicFailed("Not modified");
                    } else if (status == 403) {
                        listener.onGetClinicFailed("Invalid UID or KEY");
                    } else {
                        listener.onGetClinicFailed("Not found");
                    }
                }
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onGetClinicFailed(ex.getMessage());
            }
        });

    }

    /**
     * Follows the same flow as getClinic against the doctor endpoint, except that each Doctor is
     * built with the context. A 304 reply and unknown statuses map to the same messages.
     */
    public static void getDoctor(Context context, String uid, String key, final GetDoctorListener listener){
        HashMap<String, String> header = new HashMap<String, String>();
        header.put("X-UID", uid);
        header.put("X-KEY", key);
        header.put("Content-type", "application/json");

        HttpCommunication httpCommunication = new HttpCommunication();
        httpCommunication.httpGet(context, Settings.serverURL + "doctor/", header, new HttpCommunication.HttpCommunicationListener() {
            @Override
            public void onCompleted(String resource, int status) {
                if(status == 200){
                    String version = "0";
                    ArrayList<Doctor> list = new ArrayList<Doctor>();
                    try{
                        JSONObject jsonObject = new JSONObject(resource);

                        if (jsonObject.has("version")) {
                            version = jsonObject.getString("version");
                            Log.d(TAG, "get Doctor version " + version);
                        }

                        if (jsonObject.has("results")) {
                            JSONArray doctors = jsonObject.getJSONArray("results");
                            // The result count is read once before the loop; one Doctor that fails
                            // to build turns the whole call into a failure.
                            int dlength = doctors.length();

                            for (int i = 0; i < dlength; i++) {
                                JSONObject cObj = doctors.getJSONObject(i);

                                Doctor c = new Doctor(context, cObj);
                                list.add(c);
                            }
                        }
                        listener.onGetDoctorSuccess(version, list);
                    }catch(Exception ex){
                        listener.onGetDoctorFailed("Cannot create doctor object");
                    }
                }else {
                    if (status == 304) {
                        listener.onGetDoctorFailed("Not modified");
                    } else if (status == 403) {
                        listener.onGetDoctorFailed("Invalid UID or KEY");
                    } else {
                        listener.onGetDoctorFailed("Not found");
                    }
                }
            }

            @Override
            public void onFailed(Exception ex) {
                listener.onGetDoctorFailed(ex.getMessage());
            }
        });

    }
}
