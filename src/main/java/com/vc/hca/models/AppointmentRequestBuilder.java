/*
 * Collects the fields of a new appointment request through chained setters and turns them into a
 * JSON body in toJson. toJson checks that a subject, a doctor or clinic, and a time choice are
 * set, and throws otherwise.
 */
package com.vc.hca.models;

import com.vc.hca.Util;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppointmentRequestBuilder {
    Doctor doctor;
    Clinic clinic;
    String subject;
    /**
     * Starts as an empty string so toJson always sends an info field, even when setInfo is never
     * called.
     */
    String info = "";

    // Simple time range selecting
    Date startDate, endDate;

    // Advanced time range selecting
    RequestDate requestDate;

    // Add on
    boolean videoCall = false;

    public AppointmentRequestBuilder setDoctor(Doctor doctor) {
        this.doctor = doctor;
        return this;
    }

    public AppointmentRequestBuilder setClinic(Clinic clinic) {
        this.clinic = clinic;
        return this;
    }

    public AppointmentRequestBuilder setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public AppointmentRequestBuilder setInfo(String info) {
        this.info = info;
        return this;
    }

    public AppointmentRequestBuilder setRequestDate(Date start, Date end) {
        this.startDate = start;
        this.endDate = end;
        return this;
    }

    public AppointmentRequestBuilder setRequestDate(RequestDate requestDate) {
        this.requestDate = requestDate;
        return this;
    }

    public AppointmentRequestBuilder setVideoCall(boolean videoCall) {
        this.videoCall = videoCall;
        return this;
    }

    /**
     * A doctor takes precedence over a clinic, and a simple start and end range takes precedence
     * over a RequestDate, so only one of each pair is sent.
     */
    public JSONObject toJson() throws Exception {
        JSONObject json = new JSONObject();

        if (this.subject == null) {
            throw new Exception("Please set Subject");
        }
        if (this.doctor != null) {
            json.put("doctor", this.doctor.getCode());
        } else if (this.clinic != null) {
            json.put("clinic", this.clinic.getId());
        } else {
            throw new Exception("Please set Doctor or Clinic");
        }

        if (this.startDate != null) {
            if (this.endDate == null) {
                throw new Exception("Null end date");
            }
            JSONObject dateTime = new JSONObject();
            // Only the start date supplies the day; the end contributes just its time of day, so a
            // range ending on a later day still becomes one entry for the start's date, placed
            // alone in the requested_dates array.
            dateTime.put("date", Util.getDateFormat().format(this.startDate));
            dateTime.put("start_time", Util.getTimeFormat().format(this.startDate));
            dateTime.put("end_time", Util.getTimeFormat().format(this.endDate));


            JSONArray arr = new JSONArray();
            arr.put(dateTime);

            json.put("requested_dates", arr);
        } else if (this.requestDate != null) {
            JSONObject dateTime = new JSONObject();

            // The day, month and time lists from the RequestDate are copied into arrays under one
            // object, which is sent as requested_dates_json.
            JSONArray dayArr = new JSONArray(requestDate.getDayList());
            JSONArray monthArr = new JSONArray(requestDate.getMonthList());
            JSONArray timeArr = new JSONArray(requestDate.getTimeList());

            dateTime.put("day", dayArr);
            dateTime.put("month", monthArr);
            dateTime.put("time", timeArr);

            json.put("requested_dates_json", dateTime);
        } else {
            throw new Exception("Please set RequestDate");
        }

        json.put("is_videocall", videoCall);

        json.put("subject", subject);
        json.put("info", info);
        return json;
    }
}
