/*
 * Reply holding result and message strings; linked from RegisterGcmToEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class RegisterGcmFromEvent extends ServerEvent {
    public String result;
    public String message;
}
