// Stand-in for the Maps API's MarkerOptions: describes a marker before it is added to a map.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
