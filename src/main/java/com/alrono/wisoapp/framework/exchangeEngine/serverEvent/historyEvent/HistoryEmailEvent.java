/*
 * Jackson reads one e-mail channel entry of a past emergency here; fields the server adds beyond
 * recipients are skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryEmailEvent {
    public List<HistoryEmailRecipient> recipients;

    @JsonIgnore
    public List<HistoryEmailRecipient> getHistoryRecipients() {
        return recipients;
    }
}
