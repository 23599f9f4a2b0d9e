/*
 * One recipient in HistoryWxEvent.recipients, identified by nickname and member_id. Unknown JSON
 * fields are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryWxRecipient {
    public String nickname;
    public String member_id;
}
