/*
 * Checks in Robolectric that CrosspointManager draws each bearing as a line and a pin, and marks
 * the points where lines cross as crosspoints. It also checks that near-duplicates and far
 * crossings are dropped, that map objects go away with their bearings, and that markers are
 * redrawn when the colour or coordinate preference changes. Every test starts from two bearings,
 * 45° from A and 315° from B, whose lines meet once between them, so the map holds two lines and
 * three markers.
 */
package com.welmeto.sigtrax.classes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;

import com.welmeto.sigtrax.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrosspointManagerTest {
    private static final LatLng A = new LatLng(40.0, -75.0);
    /**
     * Same latitude as A, 0.1° further east.
     */
    private static final LatLng B = new LatLng(40.0, -74.9);

    private SharedPreferences prefs;
    private GoogleMap map;
    private CrosspointManager manager;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("com.sigtrax.preferences", 0);
        final GoogleMap[] ready = new GoogleMap[1];
        // The map arrives through a callback posted to the main looper, so the looper is idled
        // before ready[0] is read.
        new MapView(context, new GoogleMapOptions()).getMapAsync(m -> ready[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        map = ready[0];
        manager = new CrosspointManager(context, map);
        manager.addBearing(new NavigationPoint(A, 45f, -12f, 1000L, Color.WHITE));
        manager.addBearing(new NavigationPoint(B, 315f, -12f, 2000L, Color.WHITE));
    }

    @Test
    public void addedBearingsDrawLinesPinsAndTheirCrosspoint() {
        List<Polyline> lines = map.getPolylines();
        assertEquals(2, lines.size());
        // crosspoint_max "4" selects the fifth option, 20 km, for both the line and the cut-off
        List<LatLng> line = lines.get(0).getPoints();
        assertEquals(51, line.size());
        assertEquals(0f, GeoMath.distanceKm(A, line.get(0)), 0.001f);
        assertEquals(20f, GeoMath.distanceKm(A, line.get(50)), 0.05f);
        assertEquals(10f, GeoMath.distanceKm(A, line.get(25)), 0.05f);

        // Two bearing pins and one crosspoint marker.
        assertEquals(3, map.getMarkers().size());
        Marker pin = manager.getBearing(0).getOverlay();
        assertEquals(A, pin.getPosition());
        assertEquals("40.0000\u00b0 N,  75.0000\u00b0 W", pin.getTitle());
        // The bracketed 57.0° is 45° minus the third constructor argument, -12°.
        assertTrue(pin.getSnippet().startsWith("45.0\u00b0 (57.0\u00b0"));

        assertEquals(1, manager.getCrosspointCount());
        LatLng cross = GeoMath.intersection(A, B, 45f, 315f);
        Marker marker = manager.getCrosspoints().get(0).getMarker();
        assertEquals(cross, marker.getPosition());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.crosspoint_pin_white), marker.getIcon());

        // A near-duplicate of the first bearing is dropped without drawing
        manager.addBearing(new NavigationPoint(new LatLng(40.000001, -75.0), 45.02f, 0f, 3000L, Color.WHITE));
        assertEquals(2, manager.getBearingCount());
        assertEquals(2, map.getPolylines().size());
        assertEquals(3, map.getMarkers().size());

        // A crossing beyond 20 km gives no crosspoint
        manager.addBearing(new NavigationPoint(new LatLng(39.0, -75.5), 0f, 0f, 4000L, Color.WHITE));
        assertEquals(1, manager.getCrosspointCount());
    }

    @Test
    public void bearingsFromPointsDueNorthAndSouthCrossTheFirst() {
        // On A's meridian rounding takes the intersection's acos arguments just past -1 or 1
        for (LatLng start : new LatLng[] { new LatLng(40.005, -75.0), new LatLng(39.99, -75.0) }) {
            // Each new crosspoint is appended, so the old count is its index.
            int count = manager.getCrosspointCount();
            manager.addBearing(new NavigationPoint(start, start.latitude > 40 ? 135f : 30f, 0f, 5000L, Color.WHITE));
            Crosspoint cross = manager.getCrosspoints().get(count);
            assertTrue(cross.involves(manager.getBearing(0)));
            // Any crosspoint on bearing 0's line lies at 45° from A, whichever side the new line
            // comes from.
            assertEquals(45f, GeoMath.initialBearing(A, cross.getPosition()), 0.01f);
        }
    }

    @Test
    public void removingBearingsTakesTheirObjectsOffTheMap() {
        NavigationPoint inactive = new NavigationPoint(new LatLng(40.02, -74.95), 180f, 0f, 3000L, Color.WHITE);
        // Highlighting makes this the inactive bearing, so countActive reports 2 of 3.
        inactive.setHighlighted(true);
        manager.addBearing(inactive);
        assertEquals(3, map.getPolylines().size());
        // Four markers means three pins and still only one crosspoint, because the line due south
        // from 40.02° N crosses neither of the other lines.
        assertEquals(4, map.getMarkers().size());
        assertEquals(2, manager.countActive());

        manager.removeInactive();
        assertEquals(2, manager.getBearingCount());
        assertEquals(2, map.getPolylines().size());
        assertEquals(3, map.getMarkers().size());

        assertTrue(manager.removeBearing(0));
        // Removing bearing 0 takes the only crosspoint with it and leaves B's line and pin.
        assertEquals(0, manager.getCrosspointCount());
        assertEquals(1, map.getPolylines().size());
        assertEquals(1, map.getMarkers().size());
        assertEquals(B, map.getMarkers().get(0).getPosition());

        manager.addBearing(new NavigationPoint(A, 45f, 0f, 1000L, Color.WHITE));
        // clear() empties both the bearing list and the map.
        manager.clear();
        assertEquals(0, manager.getBearingCount());
        assertTrue(map.getPolylines().isEmpty());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void colourAndFormatPreferencesRedrawTheMarkers() {
        // The asserts right after each commit show that the manager redraws during the commit; the
        // value "3" selects the red pin drawables.
        prefs.edit().putString("map_color", "3").commit();
        assertEquals(2, map.getPolylines().size());
        assertEquals(3, map.getMarkers().size());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.bearing_pin_red), manager.getBearing(1).getOverlay().getIcon());
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.crosspoint_pin_red), manager.getCrosspoints().get(0).getMarker().getIcon());

        prefs.edit().putString("coordinates", "3").commit();
        // Still three markers, so the redraw replaces the markers rather than adding new ones.
        assertEquals(3, map.getMarkers().size());
        // 75° W is the central meridian of UTM zone 18, so the easting is exactly the 500000 m
        // false easting, and 18T is the zone and latitude band.
        assertEquals("18T 500000 4427757", manager.getBearing(0).getOverlay().getTitle());
        prefs.edit().putString("coordinates", "4").commit();
        // The MGRS form names the 100 km square, WK, and keeps the last five digits of each UTM
        // figure: 500000 gives 00000 and 4427757 gives 27757.
        assertEquals("18TWK 00000 27757", manager.getBearing(0).getOverlay().getTitle());
    }
}
