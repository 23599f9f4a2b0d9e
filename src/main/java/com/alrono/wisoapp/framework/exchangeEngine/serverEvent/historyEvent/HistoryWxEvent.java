/*
 * One entry of HistoryItemEvent.wxEvents as Jackson reads it. Unlike the other channels, it
 * reports a boolean success flag next to its recipients.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryWxEvent {
    public boolean success;
    public List<HistoryWxRecipient> recipients;

    @JsonIgnore
    public List<HistoryWxRecipient> getHistoryRecipients() {
        return recipients;
    }
}
