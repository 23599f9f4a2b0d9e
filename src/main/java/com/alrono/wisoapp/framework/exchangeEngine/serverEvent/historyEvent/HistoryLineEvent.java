/*
 * One entry of HistoryItemEvent.lineEvents as Jackson reads it: a status string plus the
 * recipients, each with a name and an image URL.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryLineEvent {
    public String status;
    public List<HistoryLineRecipient> recipients;

    @JsonIgnore
    public List<HistoryLineRecipient> getHistoryRecipients() {
        return recipients;
    }
}
