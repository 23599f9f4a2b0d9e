// Host: the phone's geocoding service. Robolectric's Geocoder shadow answers per Geocoder object, so the one the app
// makes would know no address; here every Geocoder answers from the places the tester names. Named in
// src/test/resources/robolectric.properties.
package standin;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(Geocoder.class)
public class PhoneGeocoder {
    private static final Map<String, String> PLACES = new ConcurrentHashMap<>();

    /** The street address the phone's geocoder gives for this point. */
    public static void place(double latitude, double longitude, String address) {
        PLACES.put(latitude + "," + longitude, address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> found = new ArrayList<>();
        String line = PLACES.get(latitude + "," + longitude);
        if (line != null) {
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, line);
            found.add(address);
        }
        return found;
    }

    @Resetter
    public static void reset() {
        PLACES.clear();
    }
}
