/*
 * Holds a clinic's id and name, read from one JSON object; a missing or mistyped field makes the
 * constructor throw JSONException.
 */
package com.vc.hca.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One clinic of the server's clinic list.
 */
public class Clinic {
    private int id;
    private String name;

    public Clinic(JSONObject jsonObject) throws JSONException {
        this.id = jsonObject.getInt("id");
        this.name = jsonObject.getString("name");
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
