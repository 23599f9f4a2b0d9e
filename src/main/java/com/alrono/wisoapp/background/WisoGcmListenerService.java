/*
 * Every incoming cloud message, whatever its sender or data, starts WisoService twice: first with
 * the action that runs its one-time initialization, then with the action that asks the BLE device
 * manager to read battery values.
 */
package com.alrono.wisoapp.background;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

public class WisoGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);
        Intent serviceIntent = new Intent(this, WisoService.class);
        serviceIntent.setAction("com.alrono.wiso.action.CLOUD_MESSAGING_START_SERVICES");
        startService(serviceIntent);

        Intent batteryIntent = new Intent(this, WisoService.class);
        batteryIntent.setAction("com.alrono.wiso.battery_log");
        startService(batteryIntent);
    }

}
