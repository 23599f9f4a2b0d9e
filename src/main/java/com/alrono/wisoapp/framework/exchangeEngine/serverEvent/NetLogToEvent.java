/*
 * Log record posted by NetLogSender, with op, err_string, emergency_id and duration, and platform
 * fixed to android.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class NetLogToEvent extends ToServerEvent {
    public String op;
    public String err_string;
    public String platform="android";
    public long emergency_id;
    public long duration;

    @JsonIgnore
    public String id;

    @Override
    public Class getFromClass() {
        return NetLogFromEvent.class;
    }
}
