/*
 * Request holding an emergency_id set by the constructor and a user_name that stays null until
 * assigned; linked to HistoryMapUrlFromEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryMapUrlToEvent extends ToServerEvent {
    public long emergency_id;
    public String user_name;

    public HistoryMapUrlToEvent(long emergencyId) {
        emergency_id = emergencyId;
    }

    @Override
    public Class getFromClass() {
        return HistoryMapUrlFromEvent.class;
    }
}
