/*
 * Reply to a server report, holding result and message; unknown JSON properties are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportServerFromEvent extends ServerEvent {
    public String result;
    public String message;

}
