package com.alrono.wisoapp.Util;

import android.os.Build;

/**
 * The phone's model, as reported to the server.
 */
public class DeviceInfo {

    /**
     * Manufacturer and model, e.g. "Samsung SM-G930F"; the model alone when it already starts with
     * the manufacturer. Never null.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (s.length() == 0) {
            return s;
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }
}
