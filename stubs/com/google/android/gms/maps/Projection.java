/*
 * Stand-in for the Google Maps Android SDK's Projection (the SDK is not served by any registry):
 * plain Web Mercator about the camera target at the view's centre, turned by the camera bearing.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    /** Pixels across the whole world at zoom 0. */
    static final double TILE = 256;

    private final CameraPosition camera;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.camera = camera;
        this.width = width;
        this.height = height;
    }

    /** Web Mercator x and y in 0..1 of the world, and back. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitude(double x) {
        return x * 360 - 180;
    }

    static double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private double scale() {
        return TILE * Math.pow(2, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - worldX(camera.target.longitude);
        dx -= Math.round(dx);
        double dy = worldY(location.latitude) - worldY(camera.target.latitude);
        double b = Math.toRadians(camera.bearing);
        // Tilt is ignored here, unlike the SDK's projection, which draws a tilted camera in
        // perspective.
        double sx = (dx * Math.cos(b) + dy * Math.sin(b)) * scale();
        double sy = (-dx * Math.sin(b) + dy * Math.cos(b)) * scale();
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    public LatLng fromScreenLocation(Point point) {
        double sx = (point.x - width / 2.0) / scale();
        double sy = (point.y - height / 2.0) / scale();
        double b = Math.toRadians(camera.bearing);
        double x = worldX(camera.target.longitude) + sx * Math.cos(b) - sy * Math.sin(b);
        double y = worldY(camera.target.latitude) + sx * Math.sin(b) + sy * Math.cos(b);
        return new LatLng(latitude(y), longitude(x));
    }

    public VisibleRegion getVisibleRegion() {
        double south = 90, north = -90, west = 0, east = 0;
        Point[] corners = {new Point(0, 0), new Point(width, 0), new Point(0, height), new Point(width, height)};
        double centre = camera.target.longitude;
        for (Point corner : corners) {
            LatLng p = fromScreenLocation(corner);
            south = Math.min(south, p.latitude);
            north = Math.max(north, p.latitude);
            double d = p.longitude - centre;
            d -= 360 * Math.round(d / 360);
            west = Math.min(west, d);
            east = Math.max(east, d);
        }
        if (east - west >= 360) {
            return new VisibleRegion(new LatLngBounds(new LatLng(south, -180), new LatLng(north, 180)));
        }
        return new VisibleRegion(new LatLngBounds(new LatLng(south, centre + west), new LatLng(north, centre + east)));
    }
}
