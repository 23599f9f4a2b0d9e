// Stand-in for Google Play services' Result (Play services is another app, not here): anything a PendingResult delivers.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}
