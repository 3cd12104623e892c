/*
 * Stand-in for the Google Maps Android SDK's BitmapDescriptor (the SDK is not served by any
 * registry): names the image a marker shows; two for the same resource are equal.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BitmapDescriptor && ((BitmapDescriptor) other).resourceId == resourceId;
    }

    @Override
    public int hashCode() {
        return resourceId;
    }
}
