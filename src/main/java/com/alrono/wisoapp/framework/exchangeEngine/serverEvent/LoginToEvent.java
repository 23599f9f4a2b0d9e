/*
 * Login request whose int type selects the mode, defaulting to 0, with constants 2, 3 and 4;
 * linked to LoginFromEvent through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginToEvent extends ToServerEvent {

    public static final int TYPE_CHECK_ID = 2;
    public static final int TYPE_SEND_PASS = 3;
    public static final int TYPE_CHECK_ID_WITH_PASSWORD = 4;

    @JsonIgnore
    public int type = 0;
    public String email;
    public String token;
    public String response;
    /**
     * Starts as an empty string, so an unset password is sent as "" rather than null.
     */
    public String pass = "";
    public String language;
    public int code;
    public String message;

    public LoginToEvent(int type) {
        this.type = type;
    }

    @Override
    public Class getFromClass() {
        return LoginFromEvent.class;
    }
}
