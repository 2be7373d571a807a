/*
 * Holds one patient's uid, token, first and last name and key, all set once by the constructor and
 * read through getters; PatientManager stores these objects, and Gson writes and reads them for
 * saving.
 */
package com.vc.hca.models;

public class Patient {
    private String uid;
    private String token;
    private String firstName;
    private String lastName;
    private String key;

    public Patient(String uid, String token, String firstName, String lastName, String key) {
        this.uid = uid;
        this.token = token;
        this.firstName = firstName;
        this.lastName = lastName;
        this.key = key;
    }

    public String getUid() {
        return this.uid;
    }

    public String getToken() {
        return this.token;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String getKey() {
        return this.key;
    }
}
