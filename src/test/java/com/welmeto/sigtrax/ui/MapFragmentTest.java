/*
 * Robolectric tests cover the map screen: bearings added by taps and broadcasts, heading sources,
 * saving and recalling archives, settings applied on resume, and the low-memory and connection
 * dialogs. start() is the shared entry point. It accepts the EULA, grants fine location, sets the
 * GPS and network providers, relaunches through the controller field, optionally simulates a fix,
 * then idles and fetches the GoogleMap. The fields gps, activity, map and controller are
 * reassigned by start(), grabMap() and recreate, so the helpers always act on the current
 * instance. Bearings live in the CrosspointManager singleton and settings in the shared preference
 * file, so tests write preferences before start() or apply them with pause and resume.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.classes.NavigationPoint;
import com.welmeto.sigtrax.content.SigTraxContract;
import com.welmeto.sigtrax.welcome.WelcomeActivity;
import com.welmeto.sigtrax.widgets.RecordButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MapFragmentTest {
    /**
     * This fix is used by start(), and addCrossingBearings places its points relative to it.
     */
    private static final double LAT = 45.42, LON = -75.69;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The activity reads this preference file; tests write with commit() so values are stored
     * before the next launch or resume reads them.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.sigtrax.preferences", 0);
    private ShadowLocationManager gps;
    private Activity activity;
    private GoogleMap map;

    /**
     * The controller is kept so tests can pause, resume or recreate the same instance; every
     * launch() overwrites it.
     */
    private ActivityController<MapActivity> controller;

    private Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(MapActivity.class, launch).setup();
        return controller.get();
    }

    /** Starts the map with the EULA accepted, location granted and, when asked, a first fix. */
    private void start(boolean gpsOn, boolean withFix) {
        // The first launch ends at the welcome screen; accepting there lets the second launch stay
        // open.
        Intent welcome = shadowOf(launch()).getNextStartedActivity();
        Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get()
                .findViewById(R.id.button_accept).performClick();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, gpsOn);
        // The network provider is disabled, so GPS alone decides whether location is available;
        // start(false, false) therefore leaves no provider at all.
        gps.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = launch();
        if (withFix) {
            gps.simulateLocation(MapScreens.fix(LAT, LON));
        }
        // Idling before fetching the map lets the simulated fix arrive and move the camera.
        idle();
        grabMap();
    }

    private void grabMap() {
        map = MapScreens.map(activity);
        idle();
    }

    private static void idle() {
        // Runs main-looper tasks due within two seconds; helpers call it after each action so
        // posted map and dialog work has finished before assertions.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    private void touch(View view, int action, float x, float y) {
        // A single-pointer event with down and event time 0 and no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** A tap on the map frame at an offset from its centre (the location dot at 0,0). */
    private void tap(float dx, float dy) {
        View frame = activity.findViewById(R.id.mapview);
        // Offsets are measured from the frame centre, where the location dot sits, so tap(100, 0)
        // lands 100 pixels to its right.
        touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f + dx, frame.getHeight() / 2f + dy);
        touch(frame, MotionEvent.ACTION_UP, frame.getWidth() / 2f + dx, frame.getHeight() / 2f + dy);
        idle();
    }

    private void broadcast(String action, Bundle parms) {
        // Each payload travels under "extra_parms", the key the activity's receivers read.
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(action).putExtra("extra_parms", parms));
        idle();
    }

    private Bundle point(double lat, double lon, float heading) {
        Bundle b = new Bundle();
        b.putDouble("latitude", lat);
        b.putDouble("longitude", lon);
        b.putFloat("heading", heading);
        // A fixed date_time of 1000 keeps the bearings the same from run to run.
        b.putLong("date_time", 1000L);
        return b;
    }

    private Bundle position(int position, double lat, double lon) {
        Bundle b = point(lat, lon, 0);
        // "position" picks the bearing or crosspoint that show and delete broadcasts act on.
        b.putInt("position", position);
        return b;
    }

    private static CrosspointManager bearings() {
        return CrosspointManager.getInstance();
    }

    private static AlertDialog alert() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    private Intent next() {
        return shadowOf(activity).getNextStartedActivity();
    }

    private String label() {
        return ((TextView) activity.findViewById(R.id.true_north_heading)).getText().toString();
    }

    /** Two crossing bearings south-west and south-east of the fix, crossing near it. */
    private void addCrossingBearings() {
        // Each start point is 0.03 degrees of longitude from the fix, about 2.3 km at this
        // latitude. Headings 45 and 315 climb the same distance north, about 0.021 degrees, so the
        // two lines meet almost exactly on the fix and form one crosspoint.
        broadcast("add_bearing", point(LAT - 0.02, LON - 0.03, 45));
        broadcast("add_bearing", point(LAT - 0.02, LON + 0.03, 315));
    }

    private int archives(String description) {
        // Counts type 'A' trax rows with the given description, closing the cursor before it
        // returns.
        Cursor c = app.getContentResolver().query(SigTraxContract.TraxColumns.contentUri, null,
                "type='A' AND description=?", new String[] {description}, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Test
    public void tapOnTheMapAddsABearingInTheChosenFormatAndCancelAddsNothing() {
        // With coordinates set to "3", the tap dialog must show text that begins with "18T" for
        // this fix and contains no unfilled "null".
        prefs.edit().putString("coordinates", "3").commit();
        start(true, true);
        tap(100, 0);
        AlertDialog dialog = alert();
        String coordinates = ((TextView) dialog.findViewById(R.id.coordinates)).getText().toString();
        assertFalse(coordinates, coordinates.contains("null"));
        assertTrue(coordinates, coordinates.startsWith("18T"));
        TextView magnetic = (TextView) dialog.findViewById(R.id.magnetic_north_heading);
        // Touching the magnetic heading field opens a keypad; pressing 9, 0 and Done enters a
        // magnetic heading of 90.
        touch(magnetic, MotionEvent.ACTION_DOWN, 1, 1);
        touch(magnetic, MotionEvent.ACTION_UP, 1, 1);
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.nineButton).performClick();
        keypad.findViewById(R.id.zeroButton).performClick();
        keypad.findViewById(R.id.doneButton).performClick();
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            // Any keypad dialog still showing would mean that one touch opened more than one
            // keypad.
            assertTrue(shown.findViewById(R.id.doneButton) == null || !shown.isShowing()); // one tap, one keypad
        }
        // The true heading is the entered magnetic 90 plus the declination at the fix, so a
        // declination d shows 90 + d. The 0.2 tolerance covers the activity computing declination
        // at a slightly different moment.
        float declination = new GeomagneticField((float) LAT, (float) LON, 0, System.currentTimeMillis()).getDeclination();
        String trueText = ((TextView) dialog.findViewById(R.id.true_north_heading)).getText().toString();
        assertEquals(90 + declination, Float.parseFloat(trueText.replace("°", "")), 0.2);
        dialog.findViewById(R.id.button_add).performClick();
        assertEquals(1, bearings().getBearingCount());
        assertEquals(90 + declination, bearings().getBearing(0).getHeading(), 0.2);
        // The added bearing is drawn as exactly one polyline.
        assertEquals(1, map.getPolylines().size());

        tap(-100, 50);
        // Cancelling the second tap's dialog leaves the bearing count and the lines unchanged.
        alert().findViewById(R.id.button_cancel).performClick();
        assertEquals(1, bearings().getBearingCount());
        assertEquals(1, map.getPolylines().size());
    }

    @Test
    public void touchingTheLocationDotAddsABearingWithTheShuttleHeading() {
        start(true, true);
        // Each right step adds 10 degrees, as the shuttle test shows, so two steps set the heading
        // to 20.
        activity.findViewById(R.id.shuttle_right_button).performClick();
        activity.findViewById(R.id.shuttle_right_button).performClick();
        View frame = activity.findViewById(R.id.mapview);
        // A bare ACTION_DOWN 3 pixels from the dot counts as touching the fix. It asks whether to
        // insert a bearing from there instead of opening the tap dialog.
        touch(frame, MotionEvent.ACTION_DOWN, frame.getWidth() / 2f + 3, frame.getHeight() / 2f);
        idle();
        assertEquals(activity.getString(R.string.insert_fix_bearing), shadowOf(alert()).getMessage().toString());
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, bearings().getBearingCount());
        assertEquals(LAT, bearings().getBearing(0).getStartPoint().latitude, 1e-9);
        // The inserted bearing starts at the fix and carries the shuttle heading of 20.
        assertEquals(20, bearings().getBearing(0).getHeading(), 1e-3);
    }

    @Test
    public void shuttleStepsAndTurnsTheMapAndTouchRotationTurnsItToo() {
        // Under these two preference values the shuttle sets the heading and the camera follows
        // it, as the assertions below show.
        prefs.edit().putString("rotation_source", "2").putString("rotation_component", "1").commit();
        start(true, true);
        View right = activity.findViewById(R.id.shuttle_right_button);
        right.performClick();
        assertTrue(label(), label().startsWith("10"));
        activity.findViewById(R.id.shuttle_left_button).performClick();
        activity.findViewById(R.id.shuttle_left_button).performClick();
        // The label wraps below zero: 10 minus two steps of 10 gives -10, shown as 350.
        assertTrue(label(), label().startsWith("350"));
        activity.findViewById(R.id.shuttle_center_button).performLongClick();
        // After the long press on centre, one right step moves 350 to 351, a step of 1 instead of
        // 10.
        right.performClick();
        assertTrue(label(), label().startsWith("351"));
        idle();
        assertEquals(351, map.getCameraPosition().bearing, 0.01);

        // Touch rotation: a two-finger twist turns the heading and the rotating map with it.
        prefs.edit().putString("rotation_source", "1").putBoolean("sensors_present", true).commit();
        // Pause and resume make the activity reread the changed rotation preferences.
        controller.pause().resume();
        View mapView = MapScreens.mapView(activity);
        twist(mapView, MotionEvent.ACTION_DOWN, 100, 200);
        // The second pointer goes down at (200, 200); its index is shifted into the action bits as
        // the framework expects.
        twist(mapView, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // The two fingers move in opposite vertical directions, so the line between them turns. At
        // 240/160 over 100 pixels it has turned about 39 degrees, far above the 5-degree check.
        twist(mapView, MotionEvent.ACTION_MOVE, 100, 230, 200, 170);
        twist(mapView, MotionEvent.ACTION_MOVE, 100, 240, 200, 160);
        idle();
        float heading = Float.parseFloat(label().replace("°", ""));
        assertTrue(label(), Math.abs(heading - 351) > 5);
        // The rotating camera follows the new heading to within 0.1 degree.
        assertEquals(heading, map.getCameraPosition().bearing, 0.1);
    }

    @Test
    public void compassHeadingFollowsTheSensorsAndTurnsTheMap() {
        prefs.edit().putString("rotation_source", "0").putString("rotation_component", "1")
                .putBoolean("sensors_present", true).commit();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before start() so the activity finds them when it registers
        // its listeners.
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(gravity);
        shadowOf(sensors).addSensor(magnetic);
        start(true, true);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
                .setValues(new float[] {0, 0, 9.81f}).setTimestamp(1).build());
        // A field pointing west on a flat device: the device faces magnetic east (90).
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(magnetic)
                .setValues(new float[] {-20, 0, -40}).setTimestamp(2).build());
        idle();
        float declination = new GeomagneticField((float) LAT, (float) LON, 0, System.currentTimeMillis()).getDeclination();
        // The compass's magnetic 90 plus declination must appear in both the label and the camera
        // bearing.
        assertEquals(90 + declination, Float.parseFloat(label().replace("°", "")), 0.2);
        assertEquals(90 + declination, map.getCameraPosition().bearing, 0.2);
    }

    private void twist(View view, int action, float... xy) {
        // xy holds x, y pairs; pointer i gets id i and the coordinates at 2i and 2i+1.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The arguments after coords are meta state, button state, x and y precision 1, device id,
        // edge flags, source and flags.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void twoCrossingBearingsAreSavedAsAnArchiveAndADuplicateNameOffersReplace() throws Exception {
        start(true, true);
        addCrossingBearings();
        assertEquals(2, bearings().getBearingCount());
        assertEquals(1, bearings().getCrosspointCount());
        assertEquals(2, map.getPolylines().size());
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        // A screenshot goes under target/ for inspection; nothing asserts on it.
        try (FileOutputStream out = new FileOutputStream("target/map-two-bearings.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Two saves under the same name: the second raises a duplicate-name prompt. The click
        // after the loop confirms replacing, which is why only one "Hunt" archive exists
        // afterwards.
        for (int i = 0; i < 2; i++) {
            activity.findViewById(R.id.save_button).performClick();
            AlertDialog save = alert();
            ((EditText) shadowOf(save).getView()).setText("Hunt");
            click(save, DialogInterface.BUTTON_POSITIVE);
        }
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, archives("Hunt"));
        // Saving without typing a name stores the archive under the R.string.fix text.
        activity.findViewById(R.id.save_button).performClick();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, archives(activity.getString(R.string.fix)));

        Cursor trax = app.getContentResolver().query(SigTraxContract.TraxColumns.contentUri, null,
                "description=?", new String[] {"Hunt"}, null);
        trax.moveToFirst();
        long id = trax.getLong(trax.getColumnIndex("_id"));
        // The saved trax row records two bearings, and two bearing rows reference it by trax_id.
        assertEquals(2, trax.getInt(trax.getColumnIndex("bearing_count")));
        trax.close();
        Cursor rows = app.getContentResolver().query(SigTraxContract.BearingColumns.contentUri, null,
                "trax_id=?", new String[] {Long.toString(id)}, null);
        assertEquals(2, rows.getCount());
        rows.close();
    }

    @Test
    public void recallArchivesAndTeamsShowAndDeleteBearingsAndCrosspoints() {
        start(true, true);
        addCrossingBearings();
        activity.findViewById(R.id.save_button).performClick();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        // The only type 'A' row is the archive just saved; its _id becomes record_id for
        // show_archive.
        Cursor trax = app.getContentResolver().query(SigTraxContract.TraxColumns.contentUri, null, "type='A'", null, null);
        trax.moveToFirst();
        Bundle archive = new Bundle();
        archive.putLong("record_id", trax.getLong(trax.getColumnIndex("_id")));
        trax.close();

        // Erase all (long press on the crosspoint button, confirmed), then the archive loads directly.
        activity.findViewById(R.id.crosspoint_button).performLongClick();
        // Confirming the long-press erase empties both the manager and the map.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, bearings().getBearingCount());
        assertEquals(0, map.getPolylines().size());
        // With the map empty, the archive loads without asking how to merge.
        broadcast("show_archive", archive);
        assertEquals(2, bearings().getBearingCount());
        assertEquals(1, bearings().getCrosspointCount());

        // Show bearing 0, combine the archive again, then show bearing 1: the selection moves.
        broadcast("show_bearing", position(0, LAT - 0.02, LON - 0.03));
        // A shown bearing is recoloured to 0xFFFFFF00.
        assertEquals(0xFFFFFF00, bearings().getBearing(0).getColor());
        broadcast("show_archive", archive);
        // With bearings already present, showing the archive asks first; the test uses the
        // negative button as the combine choice.
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        broadcast("show_bearing", position(1, LAT - 0.02, LON + 0.03));
        assertEquals(0xFFFFFF00, bearings().getBearing(1).getColor());
        assertTrue(bearings().getBearing(0).getColor() != 0xFFFFFF00);
        // Showing a bearing centres the camera on its start point.
        assertEquals(LAT - 0.02, map.getCameraPosition().target.latitude, 1e-6);
        broadcast("delete_bearing", position(1, LAT - 0.02, LON + 0.03));
        // After the shown bearing is deleted, the camera returns to the fix.
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);

        // Position 0 selects the first crosspoint; the bundle's zero coordinates do not place the
        // camera, which goes to the crosspoint's own position.
        broadcast("show_crosspoint", position(0, 0, 0));
        assertEquals(bearings().getCrosspoints().get(0).getPosition().latitude, map.getCameraPosition().target.latitude, 1e-6);

        // A team's bearings replace the map's and bearing 0 is shown.
        ContentValues row = new ContentValues();
        row.put("description", "Team");
        row.put("type", "T");
        // The new row's id comes from the last path segment of the returned content uri.
        String teamId = app.getContentResolver().insert(SigTraxContract.TraxColumns.contentUri, row).getLastPathSegment();
        row = new ContentValues();
        row.put("trax_id", Long.parseLong(teamId));
        row.put("latitude", LAT + 0.01);
        row.put("longitude", LON);
        row.put("heading", 90f);
        row.put("declination", 0f);
        row.put("datetime", 5L);
        // The team bearing is matched through its traxteam value, the same string later sent as
        // record_id.
        row.put("traxteam", "team-1");
        app.getContentResolver().insert(SigTraxContract.BearingColumns.contentUri, row);
        Bundle team = new Bundle();
        team.putString("record_id", "team-1");
        // Combine adds the team's bearing, crossing the kept one, and shows the team's bearing.
        broadcast("show_traxteam", team);
        click(alert(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, bearings().getBearingCount());
        assertEquals(2, bearings().getCrosspointCount());
        assertEquals(0xFFFFFF00, bearings().getBearing(2).getColor());
        assertEquals(LAT + 0.01, map.getCameraPosition().target.latitude, 1e-6);
        broadcast("show_traxteam", team);
        // The positive choice replaces everything with the team's single bearing and centres on
        // it.
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, bearings().getBearingCount());
        assertEquals(1, map.getPolylines().size());
        assertEquals(LAT + 0.01, map.getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void locationButtonRecentresAndItsLongPressShowsTheLocationInFeet() {
        prefs.edit().putString("units", "1").commit();
        start(true, true);
        // The camera is moved one degree north so recentring on the fix can be observed.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(LAT + 1, LON)));
        activity.findViewById(R.id.location_button).performClick();
        idle();
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-6);
        activity.findViewById(R.id.location_button).performLongClick();
        // The message is read from the dialog shadow, or from the framework message view when the
        // shadow holds none.
        String message = shadowOf(alert()).getMessage() != null ? shadowOf(alert()).getMessage().toString()
                : ((TextView) alert().findViewById(android.R.id.message)).getText().toString();
        // The fix's negative longitude must be written with a west suffix, and the 16.4 ft figure
        // checks the feet setting.
        assertTrue(message, message.contains("45.42") && message.contains("16.4 ft") && message.contains(" W"));
    }

    @Test
    public void buttonsMenuAndInfoWindowOpenTheirScreens() {
        start(true, true);
        addCrossingBearings();
        activity.findViewById(R.id.bearing_button).performClick();
        assertEquals(BearingListActivity.class.getName(), next().getComponent().getClassName());
        // A long press opens bearing entry with the current fix nested under extra_parms, then
        // coords.
        activity.findViewById(R.id.bearing_button).performLongClick();
        Intent entry = next();
        assertEquals(BearingEntryActivity.class.getName(), entry.getComponent().getClassName());
        assertEquals(LAT, entry.getBundleExtra("extra_parms").getBundle("coords").getDouble("latitude"), 1e-6);
        activity.findViewById(R.id.crosspoint_button).performClick();
        Intent list = next();
        assertEquals(CrosspointListActivity.class.getName(), list.getComponent().getClassName());
        // The crosspoint list receives the device location as a parcelable extra.
        assertNotNull(list.getParcelableExtra("location"));
        int[] items = {R.id.map_menu_archives, R.id.map_menu_traxteam, R.id.map_menu_settings, R.id.map_menu_info};
        Class<?>[] screens = {ArchiveActivity.class, TraxTeamActivity.class,
                com.welmeto.sigtrax.settings.SettingsActivity.class, InfoActivity.class};
        for (int i = 0; i < items.length; i++) {
            // next() takes one started intent for each menu item, so each assertion sees only that
            // item's screen.
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), next().getComponent().getClassName());
        }
        // Pin of the first bearing: a tap opens its info window, a second tap opens the route.
        map.moveCamera(CameraUpdateFactory.newLatLng(bearings().getBearing(0).getStartPoint()));
        tap(0, 0);
        tap(0, 0);
        Intent route = next();
        assertEquals(MapRouteActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(Double.toString(LAT - 0.02), route.getStringExtra("to_lat"));
    }

    @Test
    public void locationMessagesTellOffAndWaiting() {
        start(false, false);
        TextView message = (TextView) activity.findViewById(R.id.map_message);
        // With GPS off and no fix, the location message is visible.
        assertEquals(View.VISIBLE, message.getVisibility());
        message.performClick();
        // With nothing resolving the other settings action, the tap falls back to the system
        // location source settings.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, next().getAction());
        // where Google's location settings resolve, the tap opens the action that was checked
        Intent google = new Intent("com.google.android.gsf.GOOGLE_APPS_LOCATION_SETTINGS");
        ResolveInfo settings = new ResolveInfo();
        settings.activityInfo = new ActivityInfo();
        settings.activityInfo.packageName = "com.google.android.gsf";
        settings.activityInfo.name = "com.google.android.gsf.LocationSettings";
        // Once a resolver exists for that action, the next tap launches it instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(google, settings);
        message.performClick();
        assertEquals(google.getAction(), next().getAction());
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        idle();
        // Enabling the provider changes the message to waiting for a signal.
        assertEquals(activity.getString(R.string.gps_wait_for_signal), message.getText().toString());
    }

    @Test
    public void settingsTakeEffectOnReturn() {
        start(true, true);
        addCrossingBearings();
        // One shuttle step sets the heading to 10, which the rotating camera must show after
        // resume.
        activity.findViewById(R.id.shuttle_right_button).performClick();
        // These preferences are only read on resume: the checks after it expect a satellite map,
        // zoom controls, red lines and red pins, and no guideline drawn.
        prefs.edit().putString("map_type", "1").putBoolean("zoom_controls", true).putString("crosspoint_min", "0")
                .putString("map_color", "3").putString("guideline_color", "1").putString("rotation_component", "1").commit();
        controller.pause().resume();
        idle();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        assertTrue(map.getUiSettings().isZoomControlsEnabled());
        assertEquals(2, map.getPolylines().size());
        for (Polyline line : map.getPolylines()) {
            assertEquals(Color.RED, line.getColor());
        }
        assertEquals(BitmapDescriptorFactory.fromResource(R.drawable.bearing_pin_red), map.getMarkers().get(0).getIcon());
        assertEquals(10, map.getCameraPosition().bearing, 0.01);
        // With these settings the guideline overlay draws no line.
        assertEquals(0, guidelines().getLinePaintHistoryCount());

        // North-up again, guidelines amber; without a compass "0" is touch rotation and "1" the shuttle.
        prefs.edit().putString("rotation_component", "0").putString("rotation_source", "0").putBoolean("sensors_present", false).commit();
        controller.pause().resume();
        idle();
        assertEquals(0, map.getCameraPosition().bearing, 0.01);
        assertEquals(MapConstants.ORANGE, guidelines().getDrawnLine(0).paint.getColor());
        // Without sensors and with source "0", the shuttle control is hidden; switching to "1"
        // shows it.
        assertEquals(View.GONE, activity.findViewById(R.id.shuttle_control).getVisibility());
        prefs.edit().putString("rotation_source", "1").commit();
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.shuttle_control).getVisibility());

        // After a recreate the kept bearings are drawn once, and erasing them leaves no line.
        controller.recreate();
        // The recreate replaces the instance, so activity and map are fetched again or later
        // lookups would reach the old one.
        activity = controller.get();
        grabMap();
        // The singleton kept both bearings, and the new map draws each of them once, not twice.
        assertEquals(2, map.getPolylines().size());
        activity.findViewById(R.id.crosspoint_button).performLongClick();
        click(alert(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, map.getPolylines().size());
        // Erasing removes the pins as well as the lines.
        assertEquals(0, map.getMarkers().size());
    }

    /**
     * Draws the map frame's second child into a blank canvas and returns its shadow so line draws
     * can be counted and their paints read.
     */
    private ShadowLegacyCanvas guidelines() {
        Canvas canvas = new Canvas();
        ((ViewGroup) activity.findViewById(R.id.mapview)).getChildAt(1).draw(canvas);
        return (ShadowLegacyCanvas) Shadow.extract(canvas);
    }

    @Test
    public void replacedBearingTakesItsCrosspointsAwayWhenRemoved() {
        start(true, true);
        addCrossingBearings();
        // The replacement keeps the start point with heading 40, so it still crosses the other
        // bearing and one crosspoint remains.
        bearings().replaceBearing(0, new NavigationPoint(new LatLng(LAT - 0.02, LON - 0.03), 40, 0, 1000L, 0));
        assertEquals(1, bearings().getCrosspointCount());
        bearings().removeBearing(0);
        assertEquals(0, bearings().getCrosspointCount());
        // The one remaining marker is the pin of the surviving bearing.
        assertEquals(1, map.getMarkers().size());
    }

    @Test
    public void lowMemoryDropsInactiveBearingsAndArchivesWhileRecording() {
        // Stored state 6 is set before start() so the activity starts with it.
        prefs.edit().putInt("datatrax_state", 6).commit();
        start(true, true);
        addCrossingBearings();
        // The first trim drops both bearings.
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(0, bearings().getBearingCount());
        bearings().addBearing(new NavigationPoint(new LatLng(LAT, LON), 90, 0, 1000L, 0));
        // A second trim with one new bearing keeps it and shows a warning that must not mention
        // stopping.
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        String warning = shadowOf(alert()).getMessage().toString();
        assertFalse(warning, warning.contains("stopped")); // nothing was recording
        assertEquals(1, bearings().getBearingCount());
        // After the record button is pressed, the trim shows the low-memory warning, drops the
        // bearings and archives them under the low-memory dialog title.
        activity.findViewById(R.id.record_button).performClick();
        addCrossingBearings();
        activity.onTrimMemory(android.content.ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(activity.getString(R.string.low_memory_warning_message), shadowOf(alert()).getMessage().toString());
        assertEquals(0, bearings().getBearingCount());
        assertEquals(1, archives(activity.getString(R.string.low_memory_archive_dialog_title)));
    }

    @Test
    public void lostConnectionShowsItsDialogAndCourseStatusSetsTheRecordLabel() {
        // State 6 and bearing reference "1" are stored before start so the record button reacts to
        // course status.
        prefs.edit().putInt("datatrax_state", 6).putString("datatrax_bearing_reference", "1").commit();
        start(true, true);
        Bundle course = new Bundle();
        course.putBoolean("valid", false);
        // An invalid course relabels the record button as no course; a valid one restores the
        // record label.
        broadcast("course_status", course);
        TextView record = (TextView) activity.findViewById(R.id.record_button);
        assertEquals(activity.getString(R.string.no_course), record.getText().toString());
        course.putBoolean("valid", true);
        broadcast("course_status", course);
        assertEquals(activity.getString(R.string.record), record.getText().toString());
        // The "lost" broadcast needs no extras to open the connection-lost dialog.
        broadcast("lost", new Bundle());
        AlertDialog lost = alert();
        assertEquals(activity.getString(R.string.ble_lost_connection_title), shadowOf(lost).getTitle().toString());
        // a view made while the stored state is 7 (lost) shows the dialog as it starts
        prefs.edit().putInt("datatrax_state", 7).putBoolean("sensors_present_message", true).commit();
        controller.recreate();
        // The recreated instance opens its own dialog instead of leaving the earlier one on top.
        assertTrue(alert() != lost);
        assertEquals(activity.getString(R.string.ble_lost_connection_title), shadowOf(alert()).getTitle().toString());
    }

    @Test
    public void recordingParksTheHeadingAcrossResumesAndGivesItBack() {
        start(true, true);
        View right = activity.findViewById(R.id.shuttle_right_button);
        right.performClick();
        right.performClick();
        // State 6 holds the heading of 20 across two resumes; state 1 hands it back, so one more
        // step reads 30.
        prefs.edit().putInt("datatrax_state", 6).commit();
        controller.pause().resume();
        controller.pause().resume();
        prefs.edit().putInt("datatrax_state", 1).commit();
        controller.pause().resume();
        right.performClick();
        assertTrue(label(), label().startsWith("30"));
    }

    @Test
    public void recordLedStaysDarkOnceOffAfterTwoTurnOnsAndOnceItsScreenCloses() throws Exception {
        start(true, true);
        RecordButton led = (RecordButton) activity.findViewById(R.id.record_button);
        // Two turn-ons then one turn-off must leave the LED dark; the arc count in that state is
        // the reference.
        led.setLedState(true);
        led.setLedState(true);
        led.setLedState(false);
        int dark = arcs(led);
        // Eight samples 200 ms apart would catch a blink that lit the LED again.
        for (int i = 0; i < 8; i++, Thread.sleep(200)) {
            assertEquals(dark, arcs(led));
        }
        led.setLedState(true);
        // Lit again and then destroyed with its screen, the LED must still draw the dark count.
        controller.pause().stop().destroy();
        for (int i = 0; i < 8; i++, Thread.sleep(200)) {
            assertEquals(dark, arcs(led));
        }
    }

    /** How many arcs the button draws: its LED ring, and a second, filled one while lit. */
    private static int arcs(View view) {
        // Each call draws onto a fresh 200 by 48 canvas, so the arc count covers only this draw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 48, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return ((ShadowLegacyCanvas) Shadow.extract(canvas)).getArcPaintHistoryCount();
    }

    @Test
    public void aTouchBeforeTheMapArrivesGoesOnToTheMapView() {
        start(true, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller.pause().stop().destroy();
        // The new instance is resumed but never made visible, so the touch comes before the map is
        // ready.
        controller = Robolectric.buildActivity(MapActivity.class, launch).create().start().postCreate(null).resume();
        // The map frame's second child takes the touch; the test has no assertion and passes when
        // the touch and the teardown raise nothing.
        touch(((ViewGroup) controller.get().findViewById(R.id.mapview)).getChildAt(1), MotionEvent.ACTION_DOWN, 10, 10);
        controller.pause().stop().destroy();
    }
}
