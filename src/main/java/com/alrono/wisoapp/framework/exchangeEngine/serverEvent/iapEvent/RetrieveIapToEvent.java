package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Asks for the user's SMS plan; only the common user_id and security_token are sent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveIapToEvent extends ToServerEvent {

    public RetrieveIapToEvent() {
    }

    @Override
    public Class getFromClass() {
        return RetrieveIapFromEvent.class;
    }
}
