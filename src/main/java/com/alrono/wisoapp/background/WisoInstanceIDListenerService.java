/*
 * When the InstanceID token is refreshed, starts RegistrationIntentService without an action,
 * which sends it down its fetch-and-report token path.
 */
package com.alrono.wisoapp.background;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class WisoInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh(){
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }
}
