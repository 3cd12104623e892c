/*
 * Stand-in for the Google Maps Android SDK's GoogleMapOptions (the SDK is not served by any
 * registry): the initial camera of a MapView.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class GoogleMapOptions {
    private CameraPosition camera;

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    public CameraPosition getCamera() {
        return camera;
    }
}
