/*
 * Record for one bearing line: its start position, heading, declination, timestamp and color, plus
 * the map objects drawn for it and display flags. Only the five value fields are carried through a
 * Parcel, all packed into a single Bundle whose keys writeToParcel and CREATOR must keep in step.
 * A point rebuilt from a parcel therefore has null map objects and the field defaults for its
 * flags: visible false, highlighted false, active true and pinned false.
 */
package com.welmeto.sigtrax.classes;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

public class NavigationPoint implements Parcelable {
    private LatLng startPoint;
    private float heading;
    private float declination;
    private long dateTime;
    private int color;

    /**
     * marker holds the drawn Polyline and overlay the Marker; neither is written to the parcel.
     */
    private Polyline marker;
    private Marker overlay;

    private boolean visible = false;
    private boolean highlighted = false;
    private boolean active = true;
    private boolean pinned = false;
    private boolean status = false;

    /**
     * Leaves startPoint null; writeToParcel reads startPoint.latitude, so startPoint must be set
     * before the object is parcelled.
     */
    public NavigationPoint() {
    }

    /**
     * dateTime and color are stored as given; nothing here checks their ranges.
     */
    public NavigationPoint(LatLng startPoint, float heading, float declination, long
            dateTime, int color) {
        this.startPoint = startPoint;
        this.heading = heading;
        this.declination = declination;
        this.dateTime = dateTime;
        this.color = color;
    }

    public long getDateTime() {
        return dateTime;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }


    public void setColor(int color) {
        this.color = color;
    }

    public void setStartPoint(LatLng startPoint) {
        this.startPoint = startPoint;
    }

    public void setOverlay(Marker overlay) {
        this.overlay = overlay;
    }

    public void setMarker(Polyline marker) {
        this.marker = marker;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public LatLng getStartPoint() {
        return startPoint;
    }

    public void setDeclination(float declination) {
        this.declination = declination;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public float getHeading() {
        return heading;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public float getDeclination() {
        return declination;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public int getColor() {
        return color;
    }

    public Polyline getMarker() {
        return marker;
    }

    public Marker getOverlay() {
        return overlay;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPinned() {
        return pinned;
    }

    /**
     * Rebuilds a point from the single Bundle written by writeToParcel; the keys "start_point",
     * "heading", "declination", "date_time" and "color" must match there.
     */
    public static final Creator<NavigationPoint> CREATOR = new Creator<NavigationPoint>() {
        public NavigationPoint createFromParcel(Parcel in) {

            Bundle bundle = in.readBundle();

            double[] startPoint = bundle.getDoubleArray("start_point");
            // The array holds latitude at index 0 and longitude at index 1, the order
            // writeToParcel uses.
            LatLng startLatLng = new LatLng(startPoint[0], startPoint[1]);

            NavigationPoint newNavigationPoint =
                    new NavigationPoint(startLatLng, bundle
                            .getFloat("heading"),
                            bundle.getFloat("declination"), bundle.getLong("date_time"), bundle
                            .getInt("color"));

            return newNavigationPoint;
        }

        public NavigationPoint[] newArray(int size) {
            return new NavigationPoint[size];
        }
    };

    /**
     * 0 because the contents hold no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Bundle bundle = new Bundle();
        // Stores the position as a two-element double array because the Bundle is filled with
        // plain values here, not the LatLng itself.
        double[] startPoint = new double[] {this.startPoint.latitude, this.startPoint.longitude};
        bundle.putDoubleArray("start_point", startPoint);
        bundle.putFloat("heading", heading);
        bundle.putFloat("declination", declination);
        bundle.putLong("date_time", dateTime);
        bundle.putInt("color", color);

        // All values go in one Bundle, so the reader needs only one readBundle call.
        dest.writeBundle(bundle);

    }
}
