/*
 * One entry of HistoryItemEvent.smsEvents as Jackson reads it. Each recipient is a
 * HistorySmsRecipient, which carries its own send status.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistorySmsEvent {
    public List<HistorySmsRecipient> recipients;

    @JsonIgnore
    public List<HistorySmsRecipient> getHistoryRecipients() {
        return recipients;
    }
}
