// Stand-in for Play services' LocationServices: the fused provider reads Android's own LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    public static final Api API = new Api("LocationServices.API");

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public Location getLastLocation(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            LocationManager manager =
                    (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getAllProviders()) {
                Location candidate = manager.getLastKnownLocation(provider);
                // The real fused provider returns its own fused fix; this stub picks the newest
                // provider fix, breaking elapsed-time ties by wall-clock time.
                if (candidate != null && (newest == null
                        || candidate.getElapsedRealtimeNanos() > newest.getElapsedRealtimeNanos()
                        || (candidate.getElapsedRealtimeNanos() == newest.getElapsedRealtimeNanos()
                                && candidate.getTime() > newest.getTime()))) {
                    newest = candidate;
                }
            }
            return newest;
        }
    };

    private LocationServices() {
    }
}
