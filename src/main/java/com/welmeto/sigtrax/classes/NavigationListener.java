/*
 * Declares the callbacks LocationProvider makes to its single listener, together with the
 * fix-state values and heading holder it sends.
 */
package com.welmeto.sigtrax.classes;

import android.location.Location;

/**
 * Callbacks from LocationProvider: location fixes, the fix quality, compass headings and the
 * location provider being switched on or off.
 */
public interface NavigationListener {

    void onLocationChanged(Location location);

    void onHeadingChanged(HeadingReading reading);

    void onFixStateChanged(FixState state);

    void onProviderEnabled(String provider);

    void onProviderDisabled(String provider);

    /**
     * DISABLED while the provider is off, NO_FIX until a fix arrives, FIRST_FIX for the first
     * one, then GOOD_FIX or BAD_FIX by the fix's accuracy.
     */
    enum FixState { DISABLED, NO_FIX, BAD_FIX, GOOD_FIX, FIRST_FIX }

    /**
     * A magnetic compass bearing in degrees, 0 to 360.
     */
    class HeadingReading {
        /**
         * Normalised to 0 up to 360 by LocationProvider and not corrected for declination.
         */
        private final float bearing;

        public HeadingReading(float bearing) {
            this.bearing = bearing;
        }

        public float getBearing() { return bearing; }
    }
}
