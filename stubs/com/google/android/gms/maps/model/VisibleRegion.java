/*
 * Stand-in for the Google Maps Android SDK's VisibleRegion (the SDK is not served by any
 * registry): the part of the map the camera shows.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
