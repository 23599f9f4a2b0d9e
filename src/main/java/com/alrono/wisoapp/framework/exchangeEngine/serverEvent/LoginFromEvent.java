/*
 * Login reply whose result, message, id and code are read from JSON.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginFromEvent extends ServerEvent {
    public String result;
    public String message;
    public String id;

    @JsonIgnore
    public String email;
    @JsonIgnore
    public String token;

    public int code;

    @JsonIgnore
    public int type = 0;

}
