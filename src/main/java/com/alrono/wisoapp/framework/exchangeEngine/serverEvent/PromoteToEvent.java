/*
 * Request whose constructor stores the given code in promotion_code, the only field it adds;
 * linked to PromoteFromEvent through getFromClass.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PromoteToEvent extends ToServerEvent {

    public String promotion_code;

    public PromoteToEvent(String code) {
        this.promotion_code = code;
    }
    @Override
    public Class getFromClass() {
        return PromoteFromEvent.class;
    }
}
