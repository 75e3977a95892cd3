// Stand-in for the Maps API's MapFragment: a plain text view listing the camera position and markers instead of a map.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class MapFragment extends Fragment {

    private static final String ARG_LATITUDE = "camera_latitude";
    private static final String ARG_LONGITUDE = "camera_longitude";
    private static final String ARG_ZOOM = "camera_zoom";

    private GoogleMap map;

    /** Required by the fragment manager, which recreates fragments from their arguments. */
    public MapFragment() {
    }

    public static MapFragment newInstance(GoogleMapOptions options) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        CameraPosition camera = options == null ? null : options.getCamera();
        if (camera != null) {
            args.putDouble(ARG_LATITUDE, camera.target.latitude);
            args.putDouble(ARG_LONGITUDE, camera.target.longitude);
            args.putFloat(ARG_ZOOM, camera.zoom);
        }
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Unlike the real fragment, whose getMap() gives null until its map view exists, this builds
     * the map on the first call, even before onCreateView.
     */
    public GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap(cameraFromArguments());
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView view = new TextView(inflater.getContext());
        getMap().attach(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.attach(null);
        }
        super.onDestroyView();
    }

    private CameraPosition cameraFromArguments() {
        Bundle args = getArguments();
        if (args == null || !args.containsKey(ARG_LATITUDE)) {
            return null;
        }
        return CameraPosition.fromLatLngZoom(
                new LatLng(args.getDouble(ARG_LATITUDE), args.getDouble(ARG_LONGITUDE)), args.getFloat(ARG_ZOOM));
    }
}
