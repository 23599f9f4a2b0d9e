package com.alrono.wisoapp.framework.exchangeEngine.serverEvent.iapEvent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The user's SMS plan. type is "free" (free_count sends left), "subscribed" (bought on
 * subscribe_date, plan subscribe_type, e.g. "100" or "1200") or "block". result "fail" means no
 * answer.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RetrieveIapFromEvent {
    public String result;
    public String message;
    public String type;
    public int free_count;
    public String subscribe_date;
    public String subscribe_type;
}
