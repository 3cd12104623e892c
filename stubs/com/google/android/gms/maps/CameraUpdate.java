/*
 * Stand-in for the Google Maps Android SDK's CameraUpdate (the SDK is not served by any
 * registry): a change of camera, applied to the current one for a view of a given size.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
