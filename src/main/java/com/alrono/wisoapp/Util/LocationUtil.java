package com.alrono.wisoapp.Util;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location services switch.
 */
public class LocationUtil {

    /**
     * True when a location provider (GPS or network) is switched on.
     */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm != null && (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }
}
