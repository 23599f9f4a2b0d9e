package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.EmailEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An e-mail recipient with its send status ("success" or another value), so the list can be sent
 * again as e-mail recipients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEmailRecipient extends EmailEvent.Recipient {
    public String status;
}
