/*
 * Drives LocationProvider under Robolectric: GPS fixes and sensor events are fed through the
 * shadowed LocationManager and SensorManager, and a NavigationListener appends whatever reaches it
 * to one shared list. Fixes add their accuracy, headings add their bearing and state changes add
 * the FixState itself, so each test can compare the whole ordered sequence at once. The clock
 * field gives every fix a later elapsed-realtime stamp than the one before. The listener must be
 * set before any input is simulated. The fix test also idles the main looper before asserting, so
 * anything posted there has already run.
 */
package com.welmeto.sigtrax.classes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds Float accuracies, Float bearings and FixState values in arrival order; keeping them in
     * one list lets an assertion check how the callbacks interleave.
     */
    private final List<Object> events = new ArrayList<>();
    private final NavigationListener listener = new NavigationListener() {
        public void onLocationChanged(Location location) { events.add(location.getAccuracy()); }
        public void onHeadingChanged(HeadingReading reading) { events.add(reading.getBearing()); }
        public void onFixStateChanged(FixState state) { events.add(state); }
        public void onProviderEnabled(String provider) { }
        public void onProviderDisabled(String provider) { }
    };

    /**
     * Nanoseconds, starting at zero for each test instance; the first fix is stamped
     * 10,000,000,000 and the second 20,000,000,000.
     */
    private long clock;

    /**
     * Every fix is at the same point and differs only in accuracy, so each state change in the
     * test comes from accuracy alone.
     */
    private Location fix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(47.6);
        location.setLongitude(-122.3);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        // Fixes 10 s apart, so the update interval lets each through
        location.setElapsedRealtimeNanos(clock += 10000000000L);
        return location;
    }

    @Test
    public void fixesReachTheListenerWithTheirStateAndDeclination() {
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationProvider provider = new LocationProvider(app);
        // The listener is attached through getInstance(), so the test depends on the constructor
        // above making this object the instance it returns.
        LocationProvider.getInstance().setListener(listener);
        gps.simulateLocation(fix(5));
        gps.simulateLocation(fix(8));
        // Accuracies 5, 8 and 300 are expected to yield FIRST_FIX, GOOD_FIX and BAD_FIX in that
        // order.
        gps.simulateLocation(fix(300));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(Looper.getMainLooper()).idle();
        // NO_FIX arrives before any fix, each new state comes just before the accuracy of the fix
        // that caused it, and disabling the provider appends DISABLED last.
        assertEquals(Arrays.<Object>asList(NavigationListener.FixState.NO_FIX,
                NavigationListener.FixState.FIRST_FIX, 5f, NavigationListener.FixState.GOOD_FIX, 8f,
                NavigationListener.FixState.BAD_FIX, 300f, NavigationListener.FixState.DISABLED), events);

        // The last known location is the latest fix, even though that fix was rated bad.
        assertEquals(300f, provider.findLastKnownLocation().getAccuracy(), 0);
        long date = 1577836800000L; // 2020-01-01
        // Checked against the platform GeomagneticField at altitude 0 for the same point and time,
        // with a small tolerance.
        assertEquals(new GeomagneticField(47.6f, -122.3f, 0, date).getDeclination(),
                provider.getDeclination(fix(5), date), 1e-4);
        assertEquals(15.3, provider.getDeclination(fix(5), date), 0.5);
        // The current declination must match one computed for the same point at the current time;
        // the looser tolerance allows for the clock moving between the two calls.
        assertEquals(provider.getDeclination(fix(5), System.currentTimeMillis()), provider.getCurrentDeclination(), 1e-3);
    }

    @Test
    public void accelerometerAndMagnetometerGiveHeadingsWhileSensorsRun() {
        ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        sensors.addSensor(accelerometer);
        sensors.addSensor(magnetometer);
        LocationProvider provider = new LocationProvider(app);
        provider.setListener(listener);
        // Drops anything emitted while the listener was being set, so only heading events are
        // counted below.
        events.clear();
        provider.startSensors();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        // Flat phone, the field along its left side: the top points east
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {-20, 0, -40}).build());
        // Exactly one heading: the accelerometer reading alone gave none, and only the pair
        // produced one.
        assertEquals(1, events.size());
        assertEquals(90f, (Float) events.get(0), 0.5f);

        // After stopping, a reversed field would give a different heading, but nothing is
        // delivered and the count stays at one.
        provider.stopSensors();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.81f}).build());
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] {20, 0, -40}).build());
        assertEquals(1, events.size());
    }
}
