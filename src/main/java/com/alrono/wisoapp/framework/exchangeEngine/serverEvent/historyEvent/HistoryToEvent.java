package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.ToServerEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Asks for the user's emergency history. ExchangeEngine fills user_id, security_token and
 * api_version 3; the reply is a HistoryFromEvent.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryToEvent extends ToServerEvent {

    public HistoryToEvent() {
    }

    @Override
    public Class getFromClass() {
        return HistoryFromEvent.class;
    }
}
