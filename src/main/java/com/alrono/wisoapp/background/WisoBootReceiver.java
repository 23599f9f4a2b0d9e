/*
 * Turns two system broadcasts into start requests for WisoService, and ignores any other
 * broadcast. Boot completion becomes the com.alrono.wiso.action.BOOT_COMPLETED action, and a
 * replaced app package passes ACTION_MY_PACKAGE_REPLACED through, so the service can reset or
 * clear its OTA counters before it initializes.
 */
package com.alrono.wisoapp.background;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class WisoBootReceiver extends BroadcastReceiver {

    public WisoBootReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            Intent serviceIntent = new Intent(context, WisoService.class);
            serviceIntent.setAction("com.alrono.wiso.action.BOOT_COMPLETED");
            context.startService(serviceIntent);
        } else if ( intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)){
            Intent startServiceIntent = new Intent(context, WisoService.class);
            startServiceIntent.setAction(Intent.ACTION_MY_PACKAGE_REPLACED);
            context.startService(startServiceIntent);
        }
    }
}
