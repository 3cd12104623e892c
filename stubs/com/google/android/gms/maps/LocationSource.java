/*
 * Stand-in for the Google Maps Android SDK's LocationSource (the SDK is not served by any
 * registry): feeds fixes to the map's my-location layer.
 */
package com.google.android.gms.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
