/*
 * Stand-in for the Google Maps Android SDK's MapFragment (the SDK is not served by any registry):
 * a framework Fragment whose view is a MapView.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private MapView mapView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The options are always empty, so the camera starts at (0,0), zoom 2, whatever options
        // the fragment was given.
        mapView = new MapView(getActivity(), new GoogleMapOptions());
        mapView.onCreate(savedInstanceState);
        return mapView;
    }

    /** Needs the view, so it is called from or after onCreateView. */
    public void getMapAsync(OnMapReadyCallback callback) {
        mapView.getMapAsync(callback);
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        mapView.onDestroy();
        super.onDestroyView();
    }
}
