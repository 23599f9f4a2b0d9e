// Stand-in for Google Play services' LocationSettingsStatusCodes (Play services is another app, not here): the status code the main screen checks.
package com.google.android.gms.location;

public final class LocationSettingsStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;

    private LocationSettingsStatusCodes() {
    }
}
