/*
 * Registration reply that declares its own security_token, which hides the field of the same name
 * inherited from ServerEvent.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RegisterFromEvent extends ServerEvent {
    public String result;
    public String message;
    public String promotion_code;
    public String security_token;
    public String type;

}
