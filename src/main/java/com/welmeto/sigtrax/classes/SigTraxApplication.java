/*
 * Process-wide setup run when Android creates the Application: it records the application context
 * and keeps shared helpers for storage, location, Bluetooth, billing and a certificate-based API
 * client in static fields. It then fills preference defaults from the XML resource, migrates older
 * preferences, adds missing keys and forces a state value, all through one editor and one commit.
 * SettingsStore.ensureDefaults runs only after that commit.
 */
package com.welmeto.sigtrax.classes;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.preference.PreferenceManager;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.iab.IabManager;
import com.welmeto.sigtrax.navigation.BleConnection;
import com.welmeto.sigtrax.settings.SettingsStore;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.SigTraxLog;

public class SigTraxApplication extends Application
{
    private static final String logTag = SigTraxLog.classTag(SigTraxApplication
            .class);

    /**
     * These static references are set only in onCreate and live as long as the process.
     */
    private static Context appContext;
    private static LocationProvider locationProvider;
    private static Keychain preferenceStore;

    private static ApiClient certificateVerifier;
    private static IabManager billingHelper;
    private static BleConnection bleConnection;

    @Override
    public void onCreate()
    {
        super.onCreate();
        SigTraxLog.logDebug(logTag, "REMOVE DEBUG FROM MANIFEST " +
                "AND BUILD-GRADLE");
        appContext = getApplicationContext();

        preferenceStore = new Keychain(getApplicationContext());
        locationProvider = new LocationProvider(getApplicationContext());

        // A failure here is swallowed, which can leave bleConnection and billingHelper, or only
        // billingHelper, null for the rest of the process.
        try
        {
            bleConnection = new BleConnection(appContext);

            // get IabManager rolling
            billingHelper = new IabManager(appContext);
            // Hands the billing helper the data and team product id lists.
            billingHelper.setSkus(MapConstants
                    .DATA_PRODUCT_IDS, MapConstants.TEAM_PRODUCT_IDS);
        }
        catch (Exception ex)
        {
            // Don't wanna crash here
        }

        // get internal certificate verifier going
        certificateVerifier = new ApiClient(this, "traxteam.cer");

        // Neither new instance is kept; any effect comes from the constructors themselves.
        new TraxTeamApi(appContext);

        new NotificationHandler(appContext);

        // Sets default values of each application preference if
        // hasn't already been set
        PreferenceManager.setDefaultValues(this, "com.sigtrax.preferences", Context.MODE_PRIVATE,
                R.xml.preferences, false);

        // Opens the same named preferences file that setDefaultValues has just filled.
        SharedPreferences prefs = getSharedPreferences("com.sigtrax.preferences",
                Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();

        // The migrator writes through the shared editor, so its changes land only with the commit
        // below.
        PreferencesMigrator.migratePreferences(appContext, editor);

        // preference updates
        Boolean sensorsPresent;
        // An absent "rotation_source" gets "2".
        if (!prefs.contains("rotation_source"))
        {
            editor.putString("rotation_source",
                    "2");
        }

        // An absent username is stored as an empty string.
        if (!prefs.contains("traxteam_username"))
        {
            editor.putString("traxteam_username", "");
        }

        // prefs still shows only committed values, so on a first run the put above is not yet
        // visible and this block also runs, recording "sensors_present".
        if (!prefs.contains("rotation_source"))
        {
            // check whether accelerometer and magnetometer are present
            SensorManager sensorManager = (SensorManager) appContext.getApplicationContext()
                    .getSystemService(Context.SENSOR_SERVICE);

            Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            // Both an accelerometer and a magnetometer must exist for sensorsPresent to be true.
            sensorsPresent = (accelerometer != null && magnetometer != null);

            editor.putBoolean("sensors_present", sensorsPresent);
            editor.putString("rotation_source", "2");
        }

        // Written on every start, overriding any stored value.
        editor.putInt("datatrax_state", 1);

        // commit writes synchronously, so the preferences are on disk before ensureDefaults reads
        // them.
        editor.commit();

        SettingsStore.ensureDefaults(this);
    }
}
