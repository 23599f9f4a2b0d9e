package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.alrono.wisoapp.framework.exchangeEngine.serverEvent.emergencyEvent.SmsEvent;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An SMS recipient with its send status ("success" or another value), so the list can be sent
 * again as SMS recipients.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistorySmsRecipient extends SmsEvent.SmsRecipient {
    public String status;
}
