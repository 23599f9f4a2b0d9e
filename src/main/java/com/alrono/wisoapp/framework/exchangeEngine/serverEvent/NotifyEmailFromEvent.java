/*
 * Email notification reply, with emergency_id held as a String; unknown properties are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotifyEmailFromEvent {
    public String result;
    public String message;
    public String emergency_id;

}
