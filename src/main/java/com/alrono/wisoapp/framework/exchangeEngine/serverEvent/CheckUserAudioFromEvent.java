/*
 * Holds the fields of a check-user-audio reply; Jackson skips unknown JSON properties when reading
 * it.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CheckUserAudioFromEvent {
    public int error_code;
    public String message;
    public String result;
    public String url;
}
