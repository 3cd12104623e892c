/*
 * Drives the app under Robolectric through the screens a user passes to reach and use the map.
 * startMap launches, accepts the welcome screen, grants location and feeds a GPS location. The
 * other helpers open each follow-on screen from the intents the shadowed activity recorded, type
 * on the keypad dialog and tap list rows. Everything they share is Robolectric state: each
 * activity's queue of started intents, the latest dialog and the main looper. So keys must follow
 * a touch that opened a keypad, and next consumes intents in the order they were started.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.NavigationPoint;
import com.welmeto.sigtrax.welcome.WelcomeActivity;

import org.robolectric.Robolectric;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Starts the map as a user reaches it (EULA accepted, location granted, a first fix) for the screen tests. */
public final class MapScreens {
    /**
     * The single Robolectric application, so a permission granted or service set on it applies to
     * every activity built afterwards.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The first MapActivity is built before the EULA is accepted, and the welcome screen is built
     * from the intent that first activity recorded. Only the second MapActivity, built after
     * accept, permission and provider are set up, is returned.
     */
    static Activity startMap(double lat, double lon) {
        Application app = app();
        // The package's launcher intent, so MapActivity starts with the intent a home-screen tap
        // would send.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = Robolectric.buildActivity(MapActivity.class, launch).setup().get();
        Robolectric.buildActivity(WelcomeActivity.class, shadowOf(first).getNextStartedActivity())
                .setup().get().findViewById(R.id.button_accept).performClick();
        // Granted before the second MapActivity's setup, so any permission check it makes while
        // starting passes.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = fix(lat, lon);
        // Set before setup so a last-known-location query during start finds this location; the
        // simulateLocation call below then delivers the same location to listeners registered
        // during setup.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Activity map = Robolectric.buildActivity(MapActivity.class, launch).setup().get();
        shadowOf(lm).simulateLocation(fix);
        // Runs main-looper work posted up to one second ahead, so delayed reactions to the
        // location have happened before the caller looks at the screen.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        return map;
    }

    /** A GPS fix at the point, 5 m accurate, taken now. */
    static Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        // Elapsed time comes from the shadowed SystemClock, so an age check against
        // elapsedRealtimeNanos sees a location that is zero old.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Starts the screen the given activity started last, with the intent it sent. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        // Skips, and consumes, intents with no component or one for another class. If no match is
        // left, getNextStartedActivity gives null and the loop ends in a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void touch(View view) {
        // Only ACTION_DOWN is sent, with no up event, at the view's 0,0; this reaches views that
        // act on the press itself, not on a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    }

    /** Clears the keypad on top, presses digits, ' ', '.', 'L'/'R' (hemisphere), then Done. */
    static void keys(String keys) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The 24 leading back presses clear up to 24 earlier characters. For example, keys("45.5")
        // presses back 24 times, then 4, 5, decimal point and 5, then Done.
        for (char c : ("BBBBBBBBBBBBBBBBBBBBBBBB" + keys).toCharArray()) {
            // Any other character indexes the digit array by c - '0'; for 'N' that is 30, which
            // throws ArrayIndexOutOfBoundsException.
            int id = c == 'B' ? R.id.backButton : c == ' ' ? R.id.spaceButton : c == '.' ? R.id.decimalPointButton
                    : c == 'L' ? R.id.leftButton : c == 'R' ? R.id.rightButton
                    : new int[] {R.id.zeroButton, R.id.oneButton, R.id.twoButton, R.id.threeButton, R.id.fourButton,
                    R.id.fiveButton, R.id.sixButton, R.id.sevenButton, R.id.eightButton, R.id.nineButton}[c - '0'];
            d.findViewById(id).performClick();
        }
        d.findViewById(R.id.doneButton).performClick();
        // Lets work posted by Done run before the next field is touched.
        ShadowLooper.idleMainLooper();
    }

    /**
     * A short click on the bearing button, unlike the long click in add, is expected to open the
     * bearing list.
     */
    static BearingListActivity startList(Activity map) {
        map.findViewById(R.id.bearing_button).performClick();
        return next(map, BearingListActivity.class);
    }

    static ListView list(Activity a) {
        ListView list = (ListView) a.findViewById(android.R.id.list);
        // A ListView creates no child views until it is measured and laid out; without this,
        // getChildAt gives null. The 2000-pixel height leaves room for many rows.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Taps the row: its check box first when check is set. */
    static void tapRow(Activity a, int row, boolean check) {
        ListView list = list(a);
        // The child index equals the adapter position here because the list has just been laid out
        // from its top.
        View view = list.getChildAt(row);
        if (check) {
            // The check box is clicked before the row so that the row click sees it marked.
            view.findViewById(R.id.select).performClick();
        }
        list.performItemClick(view, row, list.getItemIdAtPosition(row));
        ShadowLooper.idleMainLooper();
    }

    /** Edit mode on the bearing list, then a tap on the marked row opens the bearing entry. */
    static BearingEntryActivity edit(BearingListActivity list, int row) {
        // Edit is pressed on, the row is checked and tapped, then edit is pressed again. next then
        // skips any other screens the list started before the bearing entry.
        View edit = list.getActionBar().getCustomView().findViewById(R.id.editButton);
        edit.performClick();
        tapRow(list, row, true);
        edit.performClick();
        return next(list, BearingEntryActivity.class);
    }

    /** Long press on the map's bearing button, the position typed on the keypad, a heading, Add. */
    static NavigationPoint add(Activity map, String lat, String lon, boolean magnetic, String heading) {
        // Each of the three touches brings up the keypad that keys then reads as the latest
        // dialog, so every touch must come before its keys call.
        map.findViewById(R.id.bearing_button).performLongClick();
        BearingEntryActivity entry = MapScreens.next(map, BearingEntryActivity.class);
        touch(entry.findViewById(R.id.latitude));
        keys(lat);
        touch(entry.findViewById(R.id.longitude));
        keys(lon);
        touch(entry.findViewById(magnetic ? R.id.magnetic_bearing : R.id.true_north_bearing));
        keys(heading);
        entry.findViewById(R.id.addButton).performClick();
        // Add must close the entry screen; if it stays open, the typed values were not accepted.
        assertTrue(entry.isFinishing());
        ShadowLooper.idleMainLooper();
        CrosspointManager store = CrosspointManager.getInstance();
        // The new bearing is taken to be the last one in the CrosspointManager singleton; with no
        // bearings stored the index would be -1.
        return store.getBearing(store.getBearingCount() - 1);
    }

    /** The map screen's map view. */
    public static MapView mapView(Activity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /** The map that the map screen's map view holds. */
    public static GoogleMap map(Activity activity) {
        // A one-element array lets the anonymous callback hand back the map; idling the looper
        // runs the callback. The result is null if the callback has not run by then.
        GoogleMap[] map = new GoogleMap[1];
        mapView(activity).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    private static MapView find(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        // The instanceof test sits in the loop condition, so a plain View skips the loop; the
        // first MapView in depth-first order is returned, and null if there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = find(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
