// Stand-in for the Maps API's GoogleMap: keeps the camera position and markers and shows them as text.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    /**
     * The camera is fixed when the map is made; the real GoogleMap can move it with moveCamera,
     * which this stub does not offer.
     */
    private final CameraPosition camera;
    private final List<Marker> markers = new ArrayList<Marker>();
    private TextView view;

    GoogleMap(CameraPosition camera) {
        this.camera = camera;
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("a marker position is required");
        }
        Marker marker = new Marker(options, markers, new Runnable() {
            @Override
            public void run() {
                render();
            }
        });
        markers.add(marker);
        render();
        return marker;
    }

    /** Shows this map in the given view from now on; null detaches it. */
    void attach(TextView view) {
        this.view = view;
        render();
    }

    private void render() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder();
        if (camera != null) {
            text.append("Camera: ").append(format(camera.target)).append(" zoom ").append(camera.zoom);
        } else {
            text.append("Camera: not set");
        }
        for (Marker marker : markers) {
            text.append('\n').append("Marker: ").append(format(marker.getPosition()));
        }
        view.setText(text);
    }

    private static String format(LatLng position) {
        return position.latitude + ", " + position.longitude;
    }
}
