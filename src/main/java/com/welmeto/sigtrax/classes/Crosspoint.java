package com.welmeto.sigtrax.classes;

import com.google.android.gms.maps.model.LatLng;

/**
 * One intersection of two bearings, together with the map marker drawn for it. CrosspointManager
 * reads position directly.
 */
public class Crosspoint {
    LatLng position;
    NavigationPoint bearingA;
    NavigationPoint bearingB;

    com.google.android.gms.maps.model.Marker marker;

    public Crosspoint(LatLng position, NavigationPoint bearingA, NavigationPoint bearingB) {
        this.position = position;
        this.bearingA = bearingA;
        this.bearingB = bearingB;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setMarker(com.google.android.gms.maps.model.Marker marker) {
        this.marker = marker;
    }

    /**
     * Check whether this crosspoint involves the supplied bearing
     * @param b NavigationPoint to compare
     * @return true if this crosspoint involves b, false otherwise
     */
    public boolean involves(NavigationPoint b) {
        // Compares by identity, so a different NavigationPoint with equal fields does not match.
        return this.bearingA == b || this.bearingB == b;
    }

    public com.google.android.gms.maps.model.Marker getMarker() {
        return marker;
    }
}
