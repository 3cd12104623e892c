/*
 * Stand-in for the Google Maps Android SDK's Polyline (the SDK is not served by any registry): a
 * line on a map; remove() takes it off the map that holds it.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> map;
    private final PolylineOptions options;

    /** Made by the stand-in GoogleMap.addPolyline, which passes the collection it draws from. */
    public Polyline(Collection<Polyline> map, PolylineOptions options) {
        this.map = map;
        this.options = options;
        map.add(this);
    }

    public int getColor() {
        return options.color;
    }

    public List<LatLng> getPoints() {
        return options.points;
    }

    public void remove() {
        map.remove(this);
    }
}
