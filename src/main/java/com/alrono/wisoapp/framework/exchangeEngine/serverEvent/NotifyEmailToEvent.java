/*
 * Request with a recipient email, a device name and a language; linked to NotifyEmailFromEvent
 * through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

public class NotifyEmailToEvent extends ToServerEvent {
    public String recipient_email;
    public String device_name;
    public String language;

    @Override
    public Class getFromClass() {
        return NotifyEmailFromEvent.class;
    }
}
