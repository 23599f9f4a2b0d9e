/*
 * Request carrying an emergency_id set by the constructor, plus the inherited ServerEvent fields;
 * linked to CheckUserAudioFromEvent through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckUserAudioToEvent extends ToServerEvent {
    public long emergency_id;

    public CheckUserAudioToEvent(long emergency_id) {
        this.emergency_id = emergency_id;
    }

    @Override
    public Class getFromClass() {
        return CheckUserAudioFromEvent.class;
    }
}
