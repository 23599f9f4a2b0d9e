// Stand-in for Google Play services' FusedLocationProviderApi (Play services is another app, not here): hands on to android.location.LocationManager (GPS and network providers).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike Play services, which fuses sources by request priority, this uses LocationManager's GPS
 * and network providers directly, ignoring priority and fastest interval.
 */
public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Map<LocationListener, android.location.LocationListener> bridges = new HashMap<>();

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The newer of the last known GPS and network fixes, or null. */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        Location best = null;
        for (String provider : PROVIDERS) {
            if (lm.getAllProviders().contains(provider)) {
                Location l = lm.getLastKnownLocation(provider);
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
        }
        return best;
    }

    public synchronized PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        LocationManager lm = manager(client);
        android.location.LocationListener bridge = bridges.get(listener);
        if (bridge != null) {
            lm.removeUpdates(bridge);
        }
        bridge = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        bridges.put(listener, bridge);
        for (String provider : PROVIDERS) {
            if (lm.getAllProviders().contains(provider)) {
                // Updates always come on the main Looper, not on the calling thread's Looper as in
                // Play services.
                lm.requestLocationUpdates(provider, request.interval, 0f, bridge, Looper.getMainLooper());
            }
        }
        return PendingResult.success();
    }

    public synchronized PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener bridge = bridges.remove(listener);
        if (bridge != null) {
            manager(client).removeUpdates(bridge);
        }
        return PendingResult.success();
    }
}
