// Stand-in for the Maps API's Marker: a marker that has been placed on a map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

    private final LatLng position;
    private final List<Marker> placedOn;
    private final Runnable redraw;

    public Marker(MarkerOptions options, List<Marker> placedOn, Runnable redraw) {
        this.position = options.getPosition();
        this.placedOn = placedOn;
        this.redraw = redraw;
    }

    /** Takes the marker off the map that placed it. */
    public void remove() {
        placedOn.remove(this);
        redraw.run();
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public String toString() {
        return "Marker{" + position + "}";
    }
}
