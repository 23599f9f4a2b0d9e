/*
 * Promotion reply with error_code, result and message plus the inherited ServerEvent fields;
 * unknown properties are ignored.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoteFromEvent extends ServerEvent {
    public int error_code;
    public String result;
    public String message;
}
