// Stand-in for Google Play services' LocationSettingsStates (Play services is another app, not here): the code fetches it and reads nothing from it.
package com.google.android.gms.location;

public final class LocationSettingsStates {
}
