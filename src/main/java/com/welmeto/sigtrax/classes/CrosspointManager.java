/*
 * Keeps an ordered list of bearings (NavigationPoint) and the crosspoints where pairs of them
 * meet, and mirrors both on a GoogleMap. Each bearing gets a great-circle polyline, stored through
 * setMarker, and a pin, stored through setOverlay; each crosspoint gets its own pin. Adding,
 * replacing or inserting a bearing intersects it with the stored ones. An intersection is kept
 * only when it lies within crosspoint_max of both start points and beyond crosspoint_min of the
 * new bearing's start. The constructor must run before anything else: it fills the static context
 * and preferences that findCrosspoint reads, publishes the instance and registers for preference
 * changes, which redraw everything.
 */
package com.welmeto.sigtrax.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class CrosspointManager implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Static so the static findCrosspoint can read crosspoint_max; it is assigned only by the
     * public constructor.
     */
    private static SharedPreferences preferences;

    /**
     * Kept in insertion order, and index arguments elsewhere are positions in this list. Bearings
     * drawn through insertBearing are never added here.
     */
    private ArrayList<NavigationPoint> bearings = new ArrayList<>();
    /**
     * Each entry holds its two bearings by reference, and involves matches them with ==, so
     * removal finds a crosspoint only through the same NavigationPoint objects.
     */
    private ArrayList<Crosspoint> crosspoints = new ArrayList<>();
    private static Context appContext;
    public com.google.android.gms.maps.GoogleMap map;
    /**
     * ARGB colour chosen by loadMapColor; getPinDrawable turns it back into a bearing pin
     * drawable.
     */
    private int mapColor;
    /**
     * Index 0 to 4 of the coordinate display style used by createBearingMarker; any other value
     * leaves the pin title empty.
     */
    private int coordinateFormat;

    /**
     * Most recently constructed manager; getInstance returns null until the constructor has run
     * once.
     */
    private static CrosspointManager instance;

    /**
     * Crosspoint pin drawable set by loadMapColor; an unknown map_color value leaves it unchanged.
     */
    private int markerIconRes;

    private CrosspointManager() {}

    /**
     * appContext and preferences are assigned before loadMapColor and parseInt because both read
     * the preferences.
     */
    public CrosspointManager(Context context, com.google.android.gms.maps.GoogleMap map) {
        appContext = context;
        this.map = map;
        instance = this;
        preferences = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(this);

        mapColor = loadMapColor();
        // The format is stored as a string, so a non-numeric value makes parseInt throw here.
        coordinateFormat = Integer.parseInt(preferences.getString("coordinates", "0"));

    }

    public static synchronized CrosspointManager getInstance() {
        return instance;
    }

    /**
     * Check where two bearings intersect
     *
     * @param a  NavigationPoint for first bearing
     * @param b  NavigationPoint for second bearing
     * @return position of the crosspoint, null if it doesn't exist or is too far away
     */
    private static LatLng findCrosspoint(final NavigationPoint a, final NavigationPoint b) {
        // Returns null when GeoMath.intersection finds no meeting point for the two start points
        // and headings.
        final LatLng intersection = GeoMath.intersection(a.getStartPoint(), b.getStartPoint(),
                                                         a.getHeading(), b.getHeading());
        if (intersection == null) return null;

        final float ad = GeoMath.distanceKm(a.getStartPoint(), intersection);
        final float bd = GeoMath.distanceKm(b.getStartPoint(), intersection);

        // crosspoint_max holds an index into the crosspoint_max_options string array, not a
        // distance; the default "4" picks the fifth option, which is parsed as kilometres.
        int maxIndex = Integer.parseInt(preferences.getString("crosspoint_max", "4"));
        String[] options = appContext.getResources().getStringArray(R.array.crosspoint_max_options);
        final float max = Float.parseFloat(options[maxIndex]);

        // Each start point is checked on its own; a distance equal to max is still accepted.
        if (ad > max) {
            return null;
        } else if (bd > max) {
            return null;
        } else {
            return intersection;
        }
    }

    /**
     * Create a map marker for a bearing (type 0) or a crosspoint (type 1)
     */
    private com.google.android.gms.maps.model.Marker createBearingMarker(LatLng pos, NavigationPoint bearing, int type) {
        // Stays empty when coordinateFormat is outside 0 to 4.
        String positionDisplay = "";
        AppUtils.FormattedPosition position = AppUtils.formatCoordinates(pos.latitude, pos.longitude, coordinateFormat);
        switch (coordinateFormat) {
            case 0:
            case 1:
            case 2:
                // Formats 0 to 2 show two fields separated by a comma and two spaces. Format 3
                // joins the third and fourth fields with no space, and format 4 leaves out the
                // fourth.
                positionDisplay = position.getFirst() + ",  " + position.getSecond();
                break;
            case 3:
                positionDisplay = position.getThird() + position.getFourth() + " " + position.getFifth() + " " + position.getSixth();
                break;
            case 4:
                positionDisplay = position.getThird() + " " + position.getFifth() + " " + position.getSixth();
                break;
        }

        com.google.android.gms.maps.model.Marker marker = null;

        // Type 0 is a centre-anchored bearing pin in the map colour, with the heading in its
        // snippet. Type 1 is a crosspoint pin using markerIconRes and the default anchor, and
        // needs no bearing, so callers pass null. Any other type adds nothing and returns null.
        switch (type) {
            case 0:
                String bearingDisplay;
                float bearingDegrees = bearing.getHeading();
                // A heading of exactly 360 is shown as 0, so the label reads "0.0°" instead of
                // "360.0°".
                if (bearingDegrees == 360) { bearingDegrees = 0; }
                bearingDisplay = String.format("%2.1f", bearingDegrees) + "\u00B0";
                bearingDisplay += " (";
                // The bracketed figure comes from AppUtils.subtract applied to the shown heading
                // and the bearing's declination, followed by the magnetic north label.
                // String.format uses the default locale, so the decimal separator can vary.
                bearingDisplay += String.format("%2.1f", AppUtils.subtract(bearingDegrees, bearing.getDeclination())) + "\u00B0" + " " + appContext.getResources().getString(R.string.magnetic_north) + ")";
                marker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                       .position(new LatLng(pos.latitude, pos.longitude))
                                       .anchor(0.5f, 0.5f)
                                       .title(positionDisplay)
                                       .snippet(bearingDisplay)
                                       .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(getPinDrawable(mapColor))));
                break;
            case 1:
                marker = map.addMarker(new com.google.android.gms.maps.model.MarkerOptions()
                                       .position(new LatLng(pos.latitude, pos.longitude))
                                       .title(positionDisplay)
                                       .snippet(appContext.getResources().getString(R.string.crosspoint_map_instructions))
                                       .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(markerIconRes)));
                break;
        }
        return marker;
    }

    /**
     * Interpolate points along the great circle arc between two points on the globe
     * @param vertices array of coordinates for start and endpoints
     * @param points number of points to return for the line
     * @return list of coordinates interpolated between the vertices
     */
    private ArrayList<LatLng> interpolateGreatCircle(LatLng[] vertices, int points) {
        // Spherical linear interpolation: both vertices become unit vectors and are blended with
        // sine weights, so the points lie on the great circle between them.
        ArrayList<LatLng> path = new ArrayList<>();
        // 0.017453293 is π/180, converting degrees to radians.
        double lat1 = vertices[0].latitude * 0.017453293,
        lng1 = vertices[0].longitude * 0.017453293,
        lat2 = vertices[1].latitude * 0.017453293,
        lng2 = vertices[1].longitude * 0.017453293;
        // Haversine central angle between the vertices, in radians. Coincident vertices give d =
        // 0, and the later division by sin(d) then yields NaN coordinates.
        double d = 2*Math.asin(Math.sqrt(Math.pow(Math.sin((lat1-lat2)/2),2) +
                                                 Math.cos(lat1)*Math.cos(lat2)*Math.pow(Math.sin((lng1-lng2)/2),2)));
        for (int i = 0; i < points; i++) {
            // f runs from 0 to 1 inclusive and needs points of at least 2; with 51 points it steps
            // 0, 0.02, …, 1.
            double f = i/(points-1.0f);
            // At f = 0 the weights are A = 1 and B = 0, giving the first vertex; at f = 1 they
            // swap, giving the second.
            double A = Math.sin((1-f)*d)/Math.sin(d);
            double B = Math.sin(f*d)/Math.sin(d);

            double x = A*Math.cos(lat1)*Math.cos(lng1) + B*Math.cos(lat2)*Math.cos(lng2);
            double y = A*Math.cos(lat1)*Math.sin(lng1) + B*Math.cos(lat2)*Math.sin(lng2);
            double z = A*Math.sin(lat1)                + B*Math.sin(lat2);
            // The blended Cartesian vector is turned back into latitude and longitude with atan2;
            // 57.29577951 (180/π) converts them to degrees.
            double lat3 = Math.atan2(z, Math.sqrt(x*x+y*y));
            double lng3 = Math.atan2(y, x);
            path.add(new LatLng((lat3 * 57.29577951), (lng3 * 57.29577951)));
        }
        return path;
    }

    /**
     * @return drawable resource id for bearing pin corresponding to the user's chosen map color
     */
    private int getPinDrawable(int color) {
        // Compares exact ARGB values as returned by loadMapColor; any other colour falls back to
        // the white pin. ORANGE maps to the amber pin and LIGHT_ORANGE to the orange one.
        if (color == Color.WHITE) {
            return R.drawable.bearing_pin_white;
        } else if (color == Color.BLACK) {
            return R.drawable.bearing_pin_black;
        } else if (color == MapConstants.LIGHT_ORANGE) {
            return R.drawable.bearing_pin_orange;
        } else if (color == Color.RED) {
            return R.drawable.bearing_pin_red;
        } else if (color == MapConstants.ORANGE) {
            return R.drawable.bearing_pin_amber;
        } else {
            return R.drawable.bearing_pin_white;
        }
    }

    /**
     * Create the line segment corresponding to a bearing
     * @param bearing the NavigationPoint representing terminal point and bearing
     * @return the line added to the map
     */
    private com.google.android.gms.maps.model.Polyline createBearingLine(NavigationPoint bearing) {
        // The line is drawn to the same crosspoint_max distance that findCrosspoint accepts, so it
        // reaches the farthest crosspoint that can be shown.
        int maxIndex = Integer.parseInt(preferences.getString("crosspoint_max", "4"));
        String[] options = appContext.getResources().getStringArray(R.array.crosspoint_max_options);
        // Takes the option at the selected index, as findCrosspoint does.
        float km = Float.parseFloat(options[maxIndex]);

        // Start point and the GeoMath.destinationPoint reached by following the heading for km
        // kilometres.
        LatLng[] points = new LatLng[] {
                new LatLng(bearing.getStartPoint().latitude, bearing.getStartPoint().longitude),
                GeoMath.destinationPoint(
                        new LatLng(bearing.getStartPoint().latitude, bearing.getStartPoint().longitude),
                        bearing.getHeading(),
                        km
                                        )
        };

        // Long lines get more vertices: a 1000 km line uses 513 points, about 1.95 km apart, while
        // a 100 km line uses 51, 2 km apart.
        ArrayList<LatLng> path = interpolateGreatCircle(
                points, km < 500.0f ? 51 : 513);

        com.google.android.gms.maps.model.PolylineOptions bearingLine = new com.google.android.gms.maps.model.PolylineOptions()
                .addAll(path)
                .width(7f)
                .color(bearing.getColor())
                .geodesic(true);

        // Callers store the returned polyline through NavigationPoint.setMarker.
        return map.addPolyline(bearingLine);
    }

    /**
     * getBearings returns the live list, and clear then assigns a new empty list, so tempBuffer
     * still holds the old bearings. addBearing redraws them and recomputes crosspoints using the
     * current colour and format. Its duplicate check still applies while they are re-added.
     */
    private void refreshAll() {
        ArrayList<NavigationPoint> tempBuffer = getBearings();

        clear();

        for (NavigationPoint point : tempBuffer) {
            addBearing(point);
        }
    }

    private int loadMapColor() {
        // map_color is an index from 0 to 4 that picks both the bearing colour and the crosspoint
        // pin drawable.
        switch (Integer.parseInt(preferences.getString("map_color", "4"))) {
            case 0:
                markerIconRes = R.drawable.crosspoint_pin_amber;
                return MapConstants.ORANGE;
            case 1:
                markerIconRes = R.drawable.crosspoint_pin_black;
                return Color.BLACK;
            case 2:
                markerIconRes = R.drawable.crosspoint_pin_orange;
                return MapConstants.LIGHT_ORANGE;
            case 3:
                markerIconRes = R.drawable.crosspoint_pin_red;
                return Color.RED;
            case 4:
                markerIconRes = R.drawable.crosspoint_pin_white;
                return Color.WHITE;
            // Unknown indexes return white without touching markerIconRes.
            default:
                return Color.WHITE;
        }
    }

    /**
     * Replaces the specified bearing at index
     * @param index the index in the bearings queue to insert the bearing
     * @param bearing the NavigationPoint for the bearing
     */
    public void replaceBearing(int index, NavigationPoint bearing) {
        // An index past the end returns silently; a negative index throws from ArrayList.get.
        if (index > bearings.size() - 1) return;

        // The stored object is updated in place, so its list position and the crosspoints
        // referencing it stay tied to it; the argument only supplies start point, heading and
        // declination.
        NavigationPoint orig = bearings.get(index);
        orig.setStartPoint(bearing.getStartPoint());
        orig.setHeading(bearing.getHeading());
        orig.setDeclination(bearing.getDeclination());
        orig.getMarker().remove();
        orig.getOverlay().remove();
        // Giving the argument the stored colour keeps the redrawn line in the slot's colour, since
        // the line is drawn from the argument rather than from orig.
        bearing.setColor(orig.getColor());
        orig.setMarker(createBearingLine(bearing));
        orig.setOverlay(createBearingMarker(bearing.getStartPoint(), bearing, 0));

        if (bearings.size() > 0) {
            // Remove the replaced bearing's crosspoints so we can recalculate them. Those between
            // other bearings stay.
            ArrayList<Crosspoint> kept = new ArrayList<>();
            // Only crosspoints with orig as either end are taken off the map and dropped; pairs of
            // other bearings are kept.
            for (Crosspoint crosspoint : crosspoints) {
                if (crosspoint.involves(orig)) crosspoint.getMarker().remove();
                else kept.add(crosspoint);
            }
            crosspoints = kept;

            final SharedPreferences prefs = appContext.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
            int minIndex = Integer.parseInt(prefs.getString("crosspoint_min", "1"));
            String[] options = appContext.getResources().getStringArray(R.array.crosspoint_min_options);
            // The chosen option is divided by 1000 before it is compared with a kilometre
            // distance, so an option of 500 gives 0.5.
            final float min = Float.parseFloat(options[minIndex]) / 1000.0f;

            for (NavigationPoint testbearing : bearings) {
                final LatLng intersection = findCrosspoint(orig, testbearing);
                if (intersection == null) continue;

                // Make sure intersection isn't less than the minimum distance
                final float distance = GeoMath.distanceKm(orig.getStartPoint(), intersection);
                // Only the distance from orig's start is checked against the minimum, strictly
                // greater. The other bearing must also be active.
                if (distance > min && testbearing.isActive()) {
                    Crosspoint crosspoint = new Crosspoint(intersection, orig, testbearing);
                    crosspoint.setMarker(createBearingMarker(crosspoint.position, null, 1));
                    crosspoints.add(crosspoint);
                }
            }
        }
    }

    /**
     * Add a supplied bearing to the end of the bearings queue
     * @param bearingA bearing to add
     */
    public void addBearing(NavigationPoint bearingA) {
        // A bearing whose start latitude, longitude and heading all fall within
        // AppUtils.isWithinTolerance of a stored one, with the same visibility, is neither drawn
        // nor stored.
        for (NavigationPoint bearingB : bearings) {
            // Skip bearings that duplicate one already in the queue
            if (AppUtils.isWithinTolerance(bearingB.getStartPoint().latitude, bearingA.getStartPoint().latitude, 5) &&
                    AppUtils.isWithinTolerance(bearingB.getStartPoint().longitude, bearingA.getStartPoint().longitude, 5) &&
                    AppUtils.isWithinTolerance(bearingB.getHeading(), bearingA.getHeading(), 1) && bearingB.isVisible() == bearingA.isVisible()) return;
        }

        // Highlighted bearings are still drawn; only their crosspoints are skipped below.
        bearingA.setMarker(createBearingLine(bearingA));
        bearingA.setOverlay(createBearingMarker(bearingA.getStartPoint(), bearingA, 0));
        // don't calculate crosspoints of highlighted bearings
        // nor if we are adding the very first bearing, because we have nothing to compare
        if (!bearingA.isHighlighted() && bearings.size() > 0) {
            final SharedPreferences prefs = appContext.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
            int minIndex = Integer.parseInt(prefs.getString("crosspoint_min", "1"));
            String[] options = appContext.getResources().getStringArray(R.array.crosspoint_min_options);
            final float min = Float.parseFloat(options[minIndex]) / 1000.0f;

            // bearingA is appended only after this loop, so it is never intersected with itself.
            for (NavigationPoint bearingB : bearings) {
                final LatLng intersection = findCrosspoint(bearingA, bearingB);
                if (intersection == null) continue;

                // Make sure intersection isn't less than the minimum distance
                final float distance = GeoMath.distanceKm(bearingA.getStartPoint(), intersection);

                if (distance > min && bearingB.isActive()) {
                    Crosspoint crosspoint = new Crosspoint(intersection, bearingA, bearingB);
                    crosspoint.setMarker(createBearingMarker(crosspoint.position, null, 1));
                    crosspoints.add(crosspoint);
                }
            }
        }

        // The new bearing's index is getBearingCount() - 1.
        bearings.add(bearingA);
     }

    /**
     * Redraw the line of the bearing at index in the colour of the given point
     */
    public void setBearing(int index, NavigationPoint bearing) {
        // Only the colour is copied; the pin and crosspoints stay as they are. An out-of-range
        // index throws.
        NavigationPoint orig = bearings.get(index);
        orig.setColor(bearing.getColor());
        orig.getMarker().remove();
        orig.setMarker(createBearingLine(orig));
    }

    /**
     * Redraw every bearing line in the given colour
     */
    public void setColor(int color) {
        // setBearing copies the colour from the same object it redraws, so each line is redrawn in
        // the given colour.
        for (int i = 0; i < bearings.size(); i++) {
            bearings.get(i).setColor(color);
            setBearing(i, bearings.get(i));
        }
    }

    /**
     * Objects already drawn stay on the previous map; later draws go to the new one.
     */
    public void setMap(com.google.android.gms.maps.GoogleMap map) {
        this.map = map;
    }

    /**
     * Returns false when nothing was removed and otherwise whether bearings remain, so removing
     * the only bearing also returns false.
     */
    public boolean removeBearing(int index) {
        if (bearings.isEmpty()) return false;
        if (index >= bearings.size()) return false;

        NavigationPoint point = bearings.get(index);
        point.getMarker().remove();
        point.getOverlay().remove();

        bearings.remove(index);

        // Matches are collected first and removed afterwards, because removing from crosspoints
        // inside the for-each loop would throw ConcurrentModificationException.
        ArrayList<Crosspoint> crosspointsToDelete = new ArrayList<>();
        for (Crosspoint crosspoint : crosspoints) {
            if (crosspoint.involves(point)) {
                crosspoint.getMarker().remove();
                crosspointsToDelete.add(crosspoint);
            }
        }

        for (Crosspoint crosspoint : crosspointsToDelete) {
            crosspoints.remove(crosspoint);
        }

        return !bearings.isEmpty();
    }

    public int getBearingCount() {
        return bearings.size();
    }

    /**
     * Returns null for an index past the end; a negative index throws.
     */
    public NavigationPoint getBearing(int index) {
        if (index < bearings.size()) {
            return bearings.get(index);
        }
        return null;
    }

    /**
     * Remove the map objects of the specified bearing and all crosspoints that reference it
     * @param point bearing for which to remove all crosspoint markers on the map screen
     */
    public void removeCrosspointsFor(NavigationPoint point) {
        // The bearing stays in the list, and its getMarker and getOverlay still return the removed
        // map objects.
        point.getMarker().remove();
        point.getOverlay().remove();

        ArrayList<Crosspoint> crosspointsToDelete = new ArrayList<>();
        for (Crosspoint crosspoint : crosspoints) {
            if (crosspoint.involves(point)) {
                crosspoint.getMarker().remove();
                crosspointsToDelete.add(crosspoint);
            }
        }

        for (Crosspoint crosspoint : crosspointsToDelete) {
            crosspoints.remove(crosspoint);
        }
    }

    public int getCrosspointCount() {
        return crosspoints.size();
    }

    /**
     * Remove and re-add the map objects of all bearings and crosspoints
     * @param index not used
     */
    public void refreshMarkers(int index) {
        // Old objects are removed before new ones are drawn, so the current colour, coordinate
        // format and pin drawables are applied without leaving duplicates.
        for (NavigationPoint point : bearings) {
            point.getMarker().remove();
            point.getOverlay().remove();
            point.setMarker(createBearingLine(point));
            point.setOverlay(createBearingMarker(point.getStartPoint(), point, 0));
        }

        for (Crosspoint crosspoint : crosspoints) {
            crosspoint.getMarker().remove();
            crosspoint.setMarker(createBearingMarker(crosspoint.position, null, 1));
        }
    }

    /**
     * Draw given bearing and calculate any new crosspoints
     * that the bearing creates, without adding it to the queue
     * @param bearing bearing to draw
     */
    public void insertBearing(NavigationPoint bearing) {
        // The bearing is drawn but never appended, so index-based methods and refreshAll do not
        // see it; its crosspoints do join the list and can be dropped with removeCrosspointsFor.
        bearing.setMarker(createBearingLine(bearing));
        bearing.setOverlay(createBearingMarker(bearing.getStartPoint(), bearing, 0));
        // Crosspoints are computed only for a bearing that is not visible, and only when stored
        // bearings exist.
        if (!bearing.isVisible() && bearings.size() > 0) {
            final SharedPreferences prefs = appContext.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
            int minIndex = Integer.parseInt(prefs.getString("crosspoint_min", "1"));
            String[] options = appContext.getResources().getStringArray(R.array.crosspoint_min_options);
            final float min = Float.parseFloat(options[minIndex]) / 1000.0f;

            for (NavigationPoint testbearing : bearings) {
                final LatLng intersection = findCrosspoint(bearing, testbearing);
                if (intersection == null) continue;

                // Make sure intersection isn't less than the minimum distance
                final float distance = GeoMath.distanceKm(bearing.getStartPoint(), intersection);
                if (distance > min && testbearing.isActive()) {
                    Crosspoint crosspoint = new Crosspoint(intersection, bearing, testbearing);
                    crosspoint.setMarker(createBearingMarker(crosspoint.position, null, 1));
                    crosspoints.add(crosspoint);
                }
            }
        }

    }

    /**
     * Returns the live list, so changes by callers alter this manager's state. clear assigns a new
     * list, which detaches references taken earlier.
     */
    public ArrayList<NavigationPoint> getBearings() {
        return bearings;
    }

    public ArrayList<Crosspoint> getCrosspoints() {
        return crosspoints;
    }

    /**
     * Remove all bearing points and line segments, and all crosspoints from map and memory
     */
    public void clear() {
        // Map objects are removed before the lists are replaced, since afterwards nothing still
        // references them.
        for (NavigationPoint bearing : bearings) {
            bearing.getMarker().remove();
            bearing.getOverlay().remove();
        }
        for (Crosspoint crosspoint : crosspoints) {
            crosspoint.getMarker().remove();
        }
        bearings = new ArrayList<>();
        crosspoints = new ArrayList<>();
    }

    /**
     * Refresh all line segment markers on the map
     */
    public void refreshBearingMarkers() {
        // Adds new objects without removing the previous ones and overwrites the references each
        // bearing holds.
        for (NavigationPoint bearing : bearings) {
            bearing.setMarker(createBearingLine(bearing));
            bearing.setOverlay(createBearingMarker(bearing.getStartPoint(), bearing, 0));
        }
    }

    /**
     * Refresh all crosspoint markers on the map
     */
    public void refreshCrosspointMarkers() {
        // Like refreshBearingMarkers, this draws new crosspoint pins without removing the old
        // ones.
        for (Crosspoint crosspoint : crosspoints) {
            crosspoint.setMarker(createBearingMarker(crosspoint.position, null, 1));
        }
    }

    /**
     * Count the number of bearing points that are active (highlight == false)
     * @return # of active bearings
     */
    public int countActive() {
        // Counts bearings whose isHighlighted is false.
        int count = 0;
        for (NavigationPoint bearing : bearings) {
            if (!bearing.isHighlighted())
                count++;
        }
        return count;
    }

    /**
     * Remove all bearings flagged as inactive (highlight == true)
     */
    public void removeInactive() {
        ArrayList<Integer> indexesToDelete = new ArrayList<>();
        int index = 0;
        for (NavigationPoint bearing : bearings) {
            if (bearing.isHighlighted()) {
                indexesToDelete.add(index);
            }
            index++;
        }
        // Removal runs from the highest index down so pending indexes do not shift: for indexes
        // [1, 3], index 3 is removed before index 1.
        for (int i = indexesToDelete.size() - 1; i >= 0; i--) {
            removeBearing(indexesToDelete.get(i));
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the map colour and coordinate format are cached here; every other key returns
        // without redrawing.
        switch (key) {
            case "map_color":
                mapColor = loadMapColor();
                break;
            case "coordinates":
                coordinateFormat = Integer.parseInt(sharedPreferences.getString("coordinates", "0"));
                break;
            default:
                return;

        }

        // Rebuilds every bearing, pin and crosspoint so the new colour or format appears at once.
        refreshAll();
    }
}
