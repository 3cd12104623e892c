/*
 * Stand-in for the Google Maps Android SDK's GoogleMap (the SDK is not served by any registry).
 * The map renderer is not rebuilt: this keeps the markers, lines, camera and map type the app
 * gives it, moves the camera at once, and passes taps on its MapView to the app's listeners.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationSource locationSource;
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;
    private Marker infoWindowMarker;

    GoogleMap(View view, CameraPosition camera) {
        this.view = view;
        this.camera = camera != null ? camera : new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    }

    public Marker addMarker(MarkerOptions options) {
        // A marker with no position is accepted here, whereas the SDK throws
        // IllegalArgumentException when MarkerOptions sets none.
        return new Marker(markers, options);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(polylines, options);
    }

    /** Not in the SDK: the markers now on the map. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Not in the SDK: the lines now on the map. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.apply(camera, view.getWidth(), view.getHeight());
        if (cameraChangeListener != null) cameraChangeListener.onCameraChange(camera);
    }

    /** The camera gets there at once; the callback then hears that the animation finished. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) callback.onFinish();
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    /** With no tiles drawn, the map shows one plain colour: light for street maps, dark for imagery. */
    public void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(type == MAP_TYPE_SATELLITE || type == MAP_TYPE_HYBRID ? 0xFF2F3D33 : 0xFFE8E2D4);
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        // With no source set, nothing tracks the location here; the SDK then uses its own location
        // provider and throws SecurityException without location permission.
        if (locationSource == null) return;
        if (enabled) {
            locationSource.activate(new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    myLocation = location;
                }
            });
        } else {
            locationSource.deactivate();
        }
    }

    public void setLocationSource(LocationSource source) {
        if (locationSource != null && myLocationEnabled) locationSource.deactivate();
        locationSource = source;
        setMyLocationEnabled(myLocationEnabled);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    /**
     * A tap at a view point: on a marker (within 24 px) it goes to the marker listener, and when
     * that leaves it unhandled the marker's info window opens; a tap on the marker whose window is
     * open is an info-window click; elsewhere it is a map click.
     */
    void onTap(int x, int y) {
        Projection projection = getProjection();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            android.graphics.Point p = projection.toScreenLocation(marker.getPosition());
            if (Math.abs(p.x - x) <= 24 && Math.abs(p.y - y) <= 24) {
                // In the SDK, the info-window click comes from a tap on the window drawn above the
                // marker, not from a second tap on the marker itself.
                if (marker == infoWindowMarker) {
                    if (infoWindowClickListener != null) infoWindowClickListener.onInfoWindowClick(marker);
                } else if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    // The window opens here even for a marker with no title, and the camera stays
                    // still; by default the SDK also centres the camera on the marker and shows no
                    // window for a marker without a title.
                    infoWindowMarker = marker;
                }
                return;
            }
        }
        infoWindowMarker = null;
        if (mapClickListener != null) mapClickListener.onMapClick(projection.fromScreenLocation(new android.graphics.Point(x, y)));
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }
}
