/*
 * Stand-in for the Google Maps Android SDK's BitmapDescriptorFactory (the SDK is not served by
 * any registry): marker images from drawable resources.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}
