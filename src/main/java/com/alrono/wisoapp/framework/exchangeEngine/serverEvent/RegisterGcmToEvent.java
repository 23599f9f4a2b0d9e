/*
 * Request with op, token and platform strings, all null until set; linked to RegisterGcmFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class RegisterGcmToEvent extends ToServerEvent {
    public String op;
    public String token;
    public String platform;

    @Override
    public Class getFromClass() {
        return RegisterGcmFromEvent.class;
    }
}
