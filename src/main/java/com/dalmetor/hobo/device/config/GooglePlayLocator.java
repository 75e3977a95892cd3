/*
 * Looks up the device's last known location through Google Play services and returns it as a
 * ListenableFuture. Each lookupLocation call builds and connects a fresh GoogleApiClient whose
 * callbacks complete a shared SettableFuture. A successful connection sets the last location,
 * which may be null, and then disconnects the client; a suspended or failed connection sets an
 * IllegalStateException instead. The future settles only once, so whichever callback fires first
 * decides the result.
 */
package com.dalmetor.hobo.device.config;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementation for a class which attempts to find device location by using Google Location Services's "last known location" API.
 */
public final class GooglePlayLocator implements Locator {

    private final Context context;

    @Inject
    public GooglePlayLocator(Context context) {
        this.context = context;
    }

    private static final class LocationConnectionCallback implements GoogleApiClient.ConnectionCallbacks {

        /**
         * Filled in after the client is built, because this callback has to exist before the
         * client can be constructed.
         */
        private final AtomicReference<GoogleApiClient> clientProxy;
        private final SettableFuture<Location> location;

        private LocationConnectionCallback(AtomicReference<GoogleApiClient> clientProxy, SettableFuture<Location> location) {
            this.clientProxy = clientProxy;
            this.location = location;
        }

        @Override
        public void onConnected(Bundle arg0) {
            try {
                // getLastLocation can return null when no fix is cached; that null becomes the
                // future's value, not an error.
                this.location.set(LocationServices.FusedLocationApi.getLastLocation(clientProxy.get()));
            } catch (SecurityException e) {
                // A missing location permission is turned into an IllegalStateException on the
                // future.
                this.location.setException(new IllegalStateException("Location Permission Not Granted"));
            } finally {
                // One lookup per client, so the client is released once it has answered.
                clientProxy.get().disconnect();
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            // If the location has already been set, this later exception has no effect on the
            // settled future.
            this.location.setException(new IllegalStateException("Lost connection to Location Services"));
        }

    }

    private static final class LocationConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        private final SettableFuture<Location> location;

        private LocationConnectionFailedListener(SettableFuture<Location> location) {
            this.location = location;
        }

        @Override
        public void onConnectionFailed(ConnectionResult arg0) {
            this.location.setException(new IllegalStateException("Bad connection to Location Services"));
        }
    }

    @Override
    public ListenableFuture<Location> lookupLocation() {
        SettableFuture<Location> location = SettableFuture.<Location>create();
        AtomicReference<GoogleApiClient> clientProxy = new AtomicReference<GoogleApiClient>();
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this.context)
                                                .addConnectionCallbacks(new LocationConnectionCallback(clientProxy, location))
                                                .addOnConnectionFailedListener(new LocationConnectionFailedListener(location))
                                                .addApi(LocationServices.API)
                                                .build();
        // Set before connect, so the reference is filled by the time onConnected reads it.
        clientProxy.set(mGoogleApiClient);
        mGoogleApiClient.connect();
        // Returned at once without a value; callers attach callbacks to receive the result.
        return location;
    }
}
