/*
 * Builds a doctor from server JSON, resolving its clinic through ClinicManager and precomputing a
 * search string from its names and clinic.
 */
package com.vc.hca.models;

import android.content.Context;

import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Doctor {
    private static String TAG = Doctor.class.getSimpleName();

    private static SortedMap<String, Doctor> instances = new TreeMap<String, Doctor>();
    private static Date timestamp;
    private String code;
    private String prename;
    private String firstName;
    private String lastName;
    private Clinic clinic;

    private String photoURL;


    private String searchTag;

    public Doctor(Context context, JSONObject jsonObject) throws Exception {
        // A missing key throws a JSONException that is printed and not rethrown, so the object is
        // still created with only the fields read before that key.
        try {
            this.code = jsonObject.getString("code");
            this.prename = jsonObject.getString("prename");
            this.firstName = jsonObject.getString("firstname");
            this.lastName = jsonObject.getString("lastname");
            this.photoURL = jsonObject.getString("photo");
            if (jsonObject.has("clinic") && !jsonObject.isNull("clinic")) {
                this.clinic = ClinicManager.getInstance(context).getClinicFromID(jsonObject.getInt("clinic"));
            }

            // prename is joined to firstName without a space, so prename "Dr.", firstName "A",
            // lastName "B" and clinic "North" give "Dr.A B North"; the clinic part is added only
            // when the lookup found one.
            searchTag = prename + firstName + " " + lastName;
            if(clinic != null)
                searchTag += " " + clinic.getName();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public String getPhotoURL() {
        return photoURL;
    }

    @Override
    public String toString() {
        return this.prename + this.firstName + " " + this.lastName;
    }

    public String getCode() {
        return this.code;
    }

    public Clinic getClinic() {
        return this.clinic;
    }

    public String getSearchTag() {
        return searchTag;
    }
}
