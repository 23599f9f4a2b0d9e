/*
 * Jackson maps the history reply into this type and skips unknown fields; HistoryListFragment uses
 * histories only when result is "success", reading null as empty.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Reply to HistoryToEvent: one HistoryItemEvent per emergency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryFromEvent {
    public String result;
    public String message;
    public List<HistoryItemEvent> histories;
}
