/*
 * Stand-in for the Google Maps Android SDK's CameraUpdateFactory (the SDK is not served by any
 * registry): camera changes to a position, a target, a target and zoom, or a fitted rectangle.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition current, int width, int height) {
                return position;
            }
        };
    }

    public static CameraUpdate newLatLng(final LatLng target) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, zoom, c.tilt, c.bearing);
            }
        };
    }

    /** Centres the rectangle, north up, at the largest zoom that shows it inside the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width,
                                               final int height, final int padding) {
        return new CameraUpdate() {
            @Override
            CameraPosition apply(CameraPosition c, int w, int h) {
                double x1 = Projection.worldX(bounds.southwest.longitude);
                double x2 = Projection.worldX(bounds.northeast.longitude);
                if (x2 < x1) x2 += 1;
                double y1 = Projection.worldY(bounds.northeast.latitude);
                double y2 = Projection.worldY(bounds.southwest.latitude);
                double span = Math.max((x2 - x1) / (width - 2 * padding), (y2 - y1) / (height - 2 * padding));
                float zoom = span > 0 ? (float) Math.max(0, Math.min(21, Math.log(1 / (span * Projection.TILE)) / Math.log(2))) : c.zoom;
                LatLng centre = new LatLng(Projection.latitude((y1 + y2) / 2), Projection.longitude((x1 + x2) / 2));
                return new CameraPosition(centre, zoom, 0, 0);
            }
        };
    }
}
