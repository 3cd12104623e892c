/*
 * Stand-in for the Google Maps Android SDK's OnMapReadyCallback (the SDK is not served by any
 * registry): told when a MapView or MapFragment has its map.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
