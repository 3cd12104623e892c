/*
 * Stand-in for the Google Maps Android SDK's UiSettings (the SDK is not served by any registry):
 * which built-in controls and gestures the map offers. The stand-in draws no controls.
 */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls = true;
    private boolean compass = true;
    private boolean myLocationButton = true;
    private boolean scrollGestures = true;
    private boolean zoomGestures = true;
    private boolean tiltGestures = true;
    private boolean rotateGestures = true;

    public boolean isZoomControlsEnabled() {
        return zoomControls;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compass = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButton = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        // The value is only stored, because MapView reacts to no gestures either way; in the SDK
        // these setters switch the map's gestures on and off.
        scrollGestures = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGestures = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGestures = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGestures = enabled;
    }
}
