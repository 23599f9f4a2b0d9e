/*
 * Reply type that IapReceiptToEvent.getFromClass names, holding only result and message. Unknown
 * fields are skipped.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class IapReceiptFromEvent {
    public String result;
    public String message;
}
