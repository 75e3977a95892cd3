// Stand-in for Play services' FusedLocationProviderApi: the last-location call the app makes.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public interface FusedLocationProviderApi {

    /**
     * The newest last known location among the device's location providers, or null when none
     * has one.
     *
     * @throws SecurityException when location permission is not granted
     */
    Location getLastLocation(GoogleApiClient client);
}
