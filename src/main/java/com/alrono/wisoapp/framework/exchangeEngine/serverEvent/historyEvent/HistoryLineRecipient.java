/*
 * One recipient in HistoryLineEvent.recipients: a display name and an image URL. Unknown fields
 * are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.historyEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HistoryLineRecipient {
    public String name;
    public String img_url;
}
