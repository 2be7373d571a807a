/*
 * Turns one user-profile JSON object into a profile. Its uid, key and names are fixed, while its
 * contact and address fields can be changed through setters before the profile is sent back.
 * Required fields are read with getInt and getString, so a missing uid, key or name makes the
 * constructor throw JSONException. The other fields use optString and don't throw when absent.
 */
package com.vc.hca.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A patient's profile from user-profile. Serializable so that it travels in fragment arguments;
 * uid and key authorise the update that sends it back.
 */
public class PatientProfile implements Serializable {
    private String uid;
    private String key;
    private String firstName;
    private String lastName;
    private String tel_no;
    private String email;
    private String address;
    private String province;
    private String district;
    private String subDistrict;
    private String zipCode;

    public PatientProfile(JSONObject jsonObject) throws org.json.JSONException {
        // The uid is read as an int and kept as its decimal string, so 1001 becomes "1001"; a
        // value that can't be read as an int throws.
        this.uid = Integer.toString(jsonObject.getInt("uid"));
        this.key = jsonObject.getString("key");
        this.firstName = jsonObject.getString("firstname");
        this.lastName = jsonObject.getString("lastname");
        // From here on, absent keys don't throw: optString supplies its empty default instead.
        this.tel_no = jsonObject.optString("tel_no");
        this.email = jsonObject.optString("email");
        this.address = jsonObject.optString("address");
        this.province = jsonObject.optString("province");
        this.district = jsonObject.optString("district");
        this.subDistrict = jsonObject.optString("subdistrict");
        this.zipCode = jsonObject.optString("zipcode");
    }

    public String getUid() {
        return uid;
    }

    public String getKey() {
        return key;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getTel_no() {
        return tel_no;
    }

    /**
     * Setters exist only for the contact and address fields; uid, key and names stay as they were
     * read.
     */
    public void setTel_no(String tel_no) {
        this.tel_no = tel_no;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public String getSubDistrict() {
        return subDistrict;
    }

    public void setSubDistrict(String subDistrict) {
        this.subDistrict = subDistrict;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }
}
