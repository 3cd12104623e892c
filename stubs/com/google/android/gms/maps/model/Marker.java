/*
 * Stand-in for the Google Maps Android SDK's Marker (the SDK is not served by any registry): a
 * marker on a map; remove() takes it off the map that holds it.
 */
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<Marker> map;
    private final MarkerOptions options;

    /** Made by the stand-in GoogleMap.addMarker, which passes the collection it draws from. */
    public Marker(Collection<Marker> map, MarkerOptions options) {
        this.map = map;
        this.options = options;
        map.add(this);
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    /** Not in the SDK: tells which image the marker shows. */
    public BitmapDescriptor getIcon() {
        return options.icon;
    }

    public void remove() {
        map.remove(this);
    }
}
