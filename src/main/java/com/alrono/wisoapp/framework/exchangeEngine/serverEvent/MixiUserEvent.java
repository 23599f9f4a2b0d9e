/*
 * Pairs an Android Intent, given to the constructor, with an id and a displayName that callers
 * fill in afterwards.
 */
package com.alrono.wisoapp.framework.exchangeEngine.serverEvent;

import android.content.Intent;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MixiUserEvent {
    public Intent mIntent;
    public String id;
    public String displayName;

    public MixiUserEvent(Intent intent) {
        this.mIntent = intent;
    }
}
