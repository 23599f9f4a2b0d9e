// Stand-in for Google Play services' fused LocationListener (Play services is another app, not here): receives locations handed on from android.location.LocationManager.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
