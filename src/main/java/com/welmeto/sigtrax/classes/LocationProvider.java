/*
 * Feeds one NavigationListener with GPS fixes, their fix state, and compass headings computed from
 * the accelerometer and magnetometer, and answers declination queries from the best known
 * position. The constructor stores itself in a static field that getInstance returns. setListener
 * starts GPS updates and resets the first-fix flag; startSensors is a separate call, and
 * removeListener stops both and drops the listener. Update rates come from string preferences
 * holding an index into the two rate tables.
 */
package com.welmeto.sigtrax.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.welmeto.sigtrax.classes.NavigationListener.FixState;
import com.welmeto.sigtrax.classes.NavigationListener.HeadingReading;

/**
 * The app-wide source of position, declination and compass heading. SigTraxApplication creates
 * it once; everyone else reaches it through getInstance().
 */
public class LocationProvider implements LocationListener, SensorEventListener {
    // Update intervals in ms for the "location_rate" preference: fast, medium, normal, slow
    private static final long[] locationRates = { 1000L, 2000L, 5000L, 10000L };
    // Sampling periods for the "sensor_rate" preference: fast, medium, normal, slow
    private static final int[] sensorRates = { SensorManager.SENSOR_DELAY_GAME, SensorManager.SENSOR_DELAY_UI,
            SensorManager.SENSOR_DELAY_NORMAL, 500000 };
    // A fix within this many meters counts as good
    private static final float goodAccuracy = 50.0f;

    /**
     * Set by the constructor; null until one is built and replaced if another is.
     */
    private static LocationProvider instance;

    private Context context;
    private LocationManager locationManager;
    private SensorManager sensorManager;
    private NavigationListener listener;
    private Location lastLocation;
    /**
     * True after setListener or a provider being enabled, until the next fix arrives, which is
     * then reported as FIRST_FIX.
     */
    private boolean firstFix = true;
    /**
     * Latest accelerometer and magnetometer values; both must be present before a heading is
     * computed, and stopSensors clears them.
     */
    private float[] gravity;
    private float[] geomagnetic;

    public LocationProvider(Context _context) {
        context = _context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        instance = this;
    }

    public static LocationProvider getInstance() { return instance; }

    /**
     * The preference is a string index, "2" when unset; e.g. "0" picks 1000 ms or
     * SENSOR_DELAY_GAME. A non-numeric value throws NumberFormatException, and one outside 0 to 3
     * throws when the table is indexed.
     */
    private int rateIndex(String key) {
        SharedPreferences prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
        return Integer.parseInt(prefs.getString(key, "2"));
    }

    /**
     * The latest fix this provider received, else the newest last known location of any
     * provider; null when there is none.
     */
    public Location findLastKnownLocation() {
        // This provider's own fix wins even when a provider's cached one is newer.
        if (lastLocation != null)
            return lastLocation;
        Location best = null;
        // Only enabled providers are asked; the location with the latest timestamp is kept.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime()))
                best = location;
        }
        return best;
    }

    /**
     * Degrees east of true north for that place and time; adding it to a magnetic heading gives a
     * true one.
     */
    public float getDeclination(Location location, long timeMillis) {
        GeomagneticField field = new GeomagneticField((float) location.getLatitude(),
                (float) location.getLongitude(), (float) location.getAltitude(), timeMillis);
        return field.getDeclination();
    }

    public float getCurrentDeclination() {
        Location location = findLastKnownLocation();
        // With no known position the declination is 0, leaving magnetic headings uncorrected.
        if (location == null)
            return 0.0f;
        return getDeclination(location, System.currentTimeMillis());
    }

    /**
     * Starts GPS updates at the "location_rate" preference and reports the fix state at once.
     */
    public void setListener(NavigationListener _listener) {
        listener = _listener;
        firstFix = true;
        // A minimum distance of 0 makes updates come by time alone. Calling setListener again
        // registers this same LocationListener again.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                locationRates[rateIndex("location_rate")], 0.0f, this);
        // Reported at once, so the listener knows whether GPS is on before any fix.
        listener.onFixStateChanged(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                ? FixState.NO_FIX : FixState.DISABLED);
    }

    public void removeListener() {
        // Also stops the sensors, so headings end with the listener.
        locationManager.removeUpdates(this);
        stopSensors();
        listener = null;
    }

    public void startSensors() {
        int rate = sensorRates[rateIndex("sensor_rate")];
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), rate);
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), rate);
    }

    public void stopSensors() {
        sensorManager.unregisterListener(this);
        gravity = null;
        geomagnetic = null;
    }

    // LocationListener
    @Override
    public void onLocationChanged(Location location) {
        // Stored even with no listener, so findLastKnownLocation can use it.
        lastLocation = location;
        if (listener == null)
            return;
        FixState state;
        // The first fix is FIRST_FIX whatever its accuracy; later ones are GOOD_FIX at 50 m or
        // better, e.g. 30 m is good while 80 m or no accuracy at all is BAD_FIX.
        if (firstFix)
            state = FixState.FIRST_FIX;
        else if (location.hasAccuracy() && location.getAccuracy() <= goodAccuracy)
            state = FixState.GOOD_FIX;
        else
            state = FixState.BAD_FIX;
        firstFix = false;
        // The state goes out before the location it belongs to.
        listener.onFixStateChanged(state);
        listener.onLocationChanged(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Reset even without a listener, so the next fix after re-enabling counts as a first fix
        // again.
        firstFix = true;
        if (listener == null)
            return;
        listener.onProviderEnabled(provider);
        listener.onFixStateChanged(FixState.NO_FIX);
    }

    @Override
    public void onProviderDisabled(String provider) {
        if (listener == null)
            return;
        listener.onProviderDisabled(provider);
        listener.onFixStateChanged(FixState.DISABLED);
    }

    // SensorEventListener: accelerometer and magnetometer give the compass azimuth
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Values are cloned because the platform reuses the event's array.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            gravity = event.values.clone();
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            geomagnetic = event.values.clone();
        if (gravity == null || geomagnetic == null || listener == null)
            return;
        float[] rotation = new float[9];
        // getRotationMatrix fails, for instance in free fall, and the reading is then dropped.
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            return;
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // orientation[0] is the azimuth in radians from -π to π; adding 360 and taking the
        // remainder maps it to 0 up to 360, e.g. -90 becomes 270. No declination is applied.
        float azimuth = (float) Math.toDegrees(orientation[0]);
        listener.onHeadingChanged(new HeadingReading((azimuth + 360.0f) % 360.0f));
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
