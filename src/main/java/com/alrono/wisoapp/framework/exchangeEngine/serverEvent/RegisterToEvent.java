/*
 * Registration request stamped with the current UTC time and a check string built from the user
 * fields.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterToEvent extends ToServerEvent {

    public String user_name;
    public String client_time;
    public String check;

    public RegisterToEvent(String user_id, String user_name) {
        TimeZone tz = TimeZone.getTimeZone("UTC");
        // Minute precision followed by a literal Z, as year-month-day, T, hours:minutes, Z;
        // seconds are dropped.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'"); // Quoted "Z" to indicate UTC, no timezone offset
        df.setTimeZone(tz);
        String clientTime = df.format(new Date());
        // Plain concatenation: user_id u1 and user_name n1 give u1n1 followed by the timestamp; a
        // null argument appears as the text null.
        String checkString = user_id + user_name + clientTime;
        this.user_id = user_id;
        this.user_name = user_name;
        this.client_time = clientTime;
        this.check = checkString;
    }

    @Override
    public Class getFromClass() {
        return RegisterFromEvent.class;
    }
}
