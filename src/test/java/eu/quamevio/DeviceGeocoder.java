/*
 * Replaces Geocoder for the tests that install it. answer sets one address that every Geocoder's
 * getFromLocation returns, trimmed to maxResults, and reset empties it between tests.
 */
package eu.quamevio;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The device's geocoder for the tests: every Geocoder answers with the address set here, where
 * Robolectric's answers only on the instance a test configured.
 */
@Implements(Geocoder.class)
public class DeviceGeocoder {
    static List<Address> addresses = new ArrayList<Address>();

    static void answer(String street, String locality, String country) {
        Address address = new Address(new Locale("ro"));
        address.setThoroughfare(street);
        address.setLocality(locality);
        address.setCountryName(country);
        // A new list on each answer leaves any sublist handed out earlier unchanged.
        addresses = new ArrayList<Address>();
        addresses.add(address);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Returns at most maxResults addresses, and an empty list when no answer was set.
        return addresses.subList(0, Math.min(maxResults, addresses.size()));
    }

    /**
     * Robolectric calls this between tests, so one test's answer does not carry into the next.
     */
    @Resetter
    public static void reset() {
        addresses = new ArrayList<Address>();
    }
}
