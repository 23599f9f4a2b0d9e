// Stand-in for Google Play services' LocationSettingsResult (Play services is another app, not here): always a success status.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult implements Result {
    private final Status status = new Status(0);
    private final LocationSettingsStates states = new LocationSettingsStates();

    @Override
    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
