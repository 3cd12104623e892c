/*
 * Runs the route map and directions screens against a local DirectionsServer. The class setup
 * points DirectionsParser at that server through a process-wide system property. Each test builds
 * a screen from an intent carrying start and end coordinates, then polls until the fetched result
 * replaces the screen's text. The last test swaps AsyncTask's executor so fetches run only when
 * the test calls them. This covers a result arriving after the screen is destroyed and a failure
 * from an unreachable address, and the property is restored afterwards for later tests.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.maps.api.directions.DirectionsServer;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.directions.DirectionsParser;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class RouteDirectionsTest {

    @BeforeClass
    public static void startDirectionsServer() throws Exception {
        // Started once for the whole class; every screen built later reads its base URL from this
        // property.
        System.setProperty(DirectionsParser.BASE_URL_SETTING, DirectionsServer.url(DirectionsServer.start(0)));
    }

    /** The extras MapFragment's info window tap gives MapRouteActivity. */
    private static Intent route(Class<? extends Activity> type, String toLat, String toLon) {
        // The start is always 45.42, -75.69; only the destination varies, and all four values
        // travel as strings.
        return new Intent(RuntimeEnvironment.getApplication(), type).putExtra("from_lat", "45.42")
                .putExtra("from_lon", "-75.69").putExtra("to_lat", toLat).putExtra("to_lon", toLon);
    }

    /** Lets the fetch task finish and its result reach the screen. */
    private static String awaitText(TextView view, String before) throws InterruptedException {
        // Waits at most 200 rounds of 50 ms, about 10 s, and leaves as soon as the text changes.
        // The fetch runs off the main thread, so real sleeping is needed, and idling delivers its
        // posted result. On timeout the old text is returned and the caller's assertion fails.
        for (int i = 0; i < 200 && view.getText().toString().equals(before); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    @Test
    public void routeMapShowsLineSummaryBothEndsAndSwitchesMapType() throws Exception {
        Activity activity = Robolectric.buildActivity(MapRouteActivity.class,
                route(MapRouteActivity.class, "45.5", "-75.2")).setup().get();
        ShadowLooper.idleMainLooper();
        TextView description = activity.findViewById(R.id.description);
        // Passing the current text as before waits for any change at all.
        assertEquals("Approximately 47.1 km (57 mins)", awaitText(description, description.getText().toString()));
        GoogleMap map = map(activity.getWindow().getDecorView());
        List<Polyline> lines = map.getPolylines();
        // The server's route heads north, then east. So the second line runs from the turn at
        // 45.5, -75.69 to the destination.
        assertEquals(2, lines.size());
        assertEquals(new LatLng(45.42, -75.69), lines.get(0).getPoints().get(0));
        assertEquals(new LatLng(45.5, -75.69), lines.get(1).getPoints().get(0));
        assertEquals(new LatLng(45.5, -75.2), lines.get(1).getPoints().get(1));
        LatLng centre = map.getCameraPosition().target;
        // The camera centres between the two ends: (45.42 + 45.5) / 2 = 45.46 and (-75.69 + -75.2)
        // / 2 = -75.445.
        assertEquals(45.46, centre.latitude, 0.01);
        assertEquals(-75.445, centre.longitude, 0.01);

        // View switches normal to satellite, traffic while on satellite gives hybrid, and view
        // again returns to normal.
        activity.findViewById(R.id.viewButton).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        activity.findViewById(R.id.trafficButton).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.getMapType());
        activity.findViewById(R.id.viewButton).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());

        activity.findViewById(R.id.directionsButton).performClick();
        // The directions screen must receive the same destination extras the route screen got.
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDirectionsActivity.class.getName(), directions.getComponent().getClassName());
        assertEquals("-75.2", directions.getStringExtra("to_lon"));
    }

    @Test
    public void directionsListShowsStepsAndSummaryOrTheFailure() throws Exception {
        Activity activity = Robolectric.buildActivity(MapDirectionsActivity.class,
                route(MapDirectionsActivity.class, "45.5", "-75.2")).setup().get();
        TextView description = activity.findViewById(R.id.mapDescription);
        // This screen uses its own summary format, with the doubled and trailing spaces kept
        // exactly.
        assertEquals("Approximately 47.1 km  (about 57 mins )", awaitText(description, description.getText().toString()));
        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        // Each adapter item is a map whose toString shows its distance and direction entries. The
        // first row reads Start and the last reads Arrived with an empty direction.
        assertEquals("{distance=Start, direction= Head north along the meridian}", list.getAdapter().getItem(0).toString());
        assertEquals("{distance=Go 8.9 km then, direction=Turn right to head east along the parallel}",
                list.getAdapter().getItem(1).toString());
        assertEquals("{distance=Arrived, direction=}", list.getAdapter().getItem(2).toString());

        // A destination equal to the start gets no route from the server.
        Activity failed = Robolectric.buildActivity(MapDirectionsActivity.class,
                route(MapDirectionsActivity.class, "45.42", "-75.69")).setup().get();
        description = failed.findViewById(R.id.mapDescription);
        assertEquals("No route found.", awaitText(description, description.getText().toString()));
    }

    @Test
    public void fetchEndingAfterTheScreenClosedIsDroppedAndAFailedOneIsShown() throws Exception {
        List<Runnable> fetches = new ArrayList<>();
        // Fetch tasks are queued in this list instead of running, so the test decides when each
        // one runs.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        ActivityController<MapDirectionsActivity> left = Robolectric.buildActivity(MapDirectionsActivity.class,
                route(MapDirectionsActivity.class, "45.5", "-75.2")).setup();
        left.pause().stop().destroy();
        // The queued fetch runs only after the screen is destroyed. The test passes as long as
        // delivering its result then throws nothing.
        fetches.remove(0).run();
        ShadowLooper.idleMainLooper();

        String base = System.getProperty(DirectionsParser.BASE_URL_SETTING);
        // Port 1 on localhost refuses the connection, so the route screen's fetch fails; it is set
        // before that screen is built.
        System.setProperty(DirectionsParser.BASE_URL_SETTING, "http://localhost:1/unreachable");
        try {
            Activity activity = Robolectric.buildActivity(MapRouteActivity.class,
                    route(MapRouteActivity.class, "45.5", "-75.2")).setup().get();
            ShadowLooper.idleMainLooper();
            // Index 0 again, since the first queued fetch was already removed.
            fetches.remove(0).run();
            ShadowLooper.idleMainLooper();
            assertEquals("No route found.", ((TextView) activity.findViewById(R.id.description)).getText().toString());
        } finally {
            // Restored even on failure, because the property outlives this test.
            System.setProperty(DirectionsParser.BASE_URL_SETTING, base);
        }
    }

    /**
     * Depth-first search of the view tree, as in MapScreens, returning the map of the first
     * MapView through its ready callback.
     */
    private static GoogleMap map(View view) {
        if (view instanceof MapView) {
            GoogleMap[] map = new GoogleMap[1];
            ((MapView) view).getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map[0] = googleMap;
                }
            });
            ShadowLooper.idleMainLooper();
            return map[0];
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            GoogleMap found = map(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
