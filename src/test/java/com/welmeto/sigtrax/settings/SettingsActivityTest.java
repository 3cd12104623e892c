/*
 * Opens SettingsActivity through Robolectric and checks its preference rows. It covers list
 * summaries and how they follow value and unit changes, the move from the old rotation setting to
 * rotation source, the DataTrax rows a purchase unlocks and their following of a Bluetooth
 * connection, the static heading keypad, the sliders, and a drawing of every row. Tests write the
 * shared preferences before open and read them after changes. buyDataTrax records a purchase and
 * refreshes the IabManager instance so Keychain unlocks the DataTrax rows. device plays a DataTrax
 * that offers its services only while answers is set.
 */
package com.welmeto.sigtrax.settings;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.iab.IabManager;
import com.welmeto.sigtrax.navigation.BluetoothHelper;
import com.welmeto.sigtrax.navigation.SigtraxBleConnection;
import com.welmeto.sigtrax.util.Keychain;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the activity reads; tests write to it before open to set the starting
     * state.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
    private SettingsActivity activity;

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private SettingsActivity open() {
        // setup brings the activity to the resumed state. Each call builds a new activity and
        // replaces the field, so pref and summary always read the latest one.
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return activity;
    }

    private Preference pref(String key) { return activity.findPreference(key); }

    /**
     * String.valueOf turns a null summary into "null", so an unset summary fails a comparison
     * instead of throwing.
     */
    private String summary(String key) { return String.valueOf(pref(key).getSummary()); }

    /** The test's own purchase in the billing stand-in, then the store's refresh. */
    private void buyDataTrax() throws Exception {
        // Record, refresh and idle must run in this order: the flag is set only once the refresh's
        // result reaches the main looper.
        new InAppBillingService(app).recordPurchase("com.sigtrax.datatrax.001", null, 0);
        IabManager.getInstance().refreshPurchases();
        idle();
        assertTrue(Keychain.getIabDtFlag());
        // Also declares Bluetooth LE present, for every test that follows a purchase.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @Test
    public void listsShowTheirSummariesAndFollowChanges() {
        // With a compass present, the sensor rate row is enabled and rotation source offers three
        // entries.
        prefs.edit().putBoolean("sensors_present", true).commit();
        open();
        assertEquals("Decimal degrees", summary("coordinates"));
        assertEquals("Metric", summary("units"));
        // The metric defaults are shown as 20.00 km and 100 m.
        assertEquals("20.00 km", summary("crosspoint_max"));
        assertEquals("100 m", summary("crosspoint_min"));
        assertTrue(summary("map_color").startsWith(activity.getString(R.string.map_color_summary)));
        assertTrue(summary("guideline_color").startsWith(activity.getString(R.string.guideline_color_summary)));
        // The map type summary is the label of the second entry.
        assertEquals(((ListPreference) pref("map_type")).getEntries()[1], summary("map_type"));
        assertEquals(activity.getString(R.string.sensor_rate_normal), summary("location_rate"));
        assertEquals(activity.getString(R.string.sensor_rate_normal), summary("sensor_rate"));
        assertTrue(pref("sensor_rate").isEnabled());
        assertEquals("Shuttle control", summary("rotation_source"));
        assertEquals(3, ((ListPreference) pref("rotation_source")).getEntries().length);
        assertEquals(activity.getString(R.string.rotation_component_summary_guideline), summary("rotation_component"));

        ((ListPreference) pref("coordinates")).setValue("4");
        ((ListPreference) pref("sensor_rate")).setValue("0");
        ((ListPreference) pref("rotation_component")).setValue("1");
        ((ListPreference) pref("units")).setValue("1");
        // Setting a value through the ListPreference stores it and refreshes the summary straight
        // away.
        assertEquals("4", prefs.getString("coordinates", null));
        assertEquals("MGRS", summary("coordinates"));
        assertEquals(activity.getString(R.string.sensor_rate_fast), summary("sensor_rate"));
        assertEquals(activity.getString(R.string.rotation_component_summary_map), summary("rotation_component"));
        assertEquals("Imperial", summary("units"));
        // Units "1" rewrites the distance summaries: 20 km × 0.6214 gives 12.43 mi, and 100 m
        // gives 0.0621 mi, shown as 0.06.
        assertEquals("12.43 mi", summary("crosspoint_max"));
        assertEquals("0.06 mi", summary("crosspoint_min"));
        // The entries themselves are relabelled as well, not only the current summary.
        assertEquals("1.24 mi", ((ListPreference) pref("crosspoint_min")).getEntries()[5]);

        // Opened again in imperial units on a phone without a compass
        prefs.edit().putBoolean("sensors_present", false).commit();
        // Reopening rebuilds the imperial summary from the stored units. Without a compass the
        // sensor rate row is disabled and rotation source offers two entries.
        open();
        assertEquals("0.06 mi", summary("crosspoint_min"));
        assertFalse(pref("sensor_rate").isEnabled());
        assertEquals(2, ((ListPreference) pref("rotation_source")).getEntries().length);
        assertEquals("Shuttle control", summary("rotation_source"));
        // The stored source stays "1", which is still a valid choice with only two entries.
        assertEquals("1", prefs.getString("rotation_source", null));
    }

    @Test
    public void rotationSourceChoiceIsKeptOverTheOldSettingAndWithoutACompass() {
        // rotation_preference_key set to true is the old setting, and the first open turns it into
        // rotation source "0".
        prefs.edit().putBoolean("sensors_present", true).putBoolean("rotation_preference_key", true).commit();
        open();
        assertEquals("0", prefs.getString("rotation_source", null));
        ((ListPreference) pref("rotation_source")).setValue("1");
        // Reopening must not apply the old key again over the chosen "1".
        open();
        assertEquals("1", prefs.getString("rotation_source", null));

        // Manual control stored on a phone without a compass, then shuttle control picked
        prefs.edit().putBoolean("sensors_present", false).putString("rotation_source", "0").commit();
        open();
        ((ListPreference) pref("rotation_source")).setValue("1");
        // Picking "1" on a phone without a compass is stored and shown like any other choice.
        assertEquals("1", prefs.getString("rotation_source", null));
        assertEquals("Shuttle control", summary("rotation_source"));
    }

    /**
     * The button is the first child of the row's widget frame.
     */
    private Button button(SettingsButtonPreference row) {
        return (Button) ((ViewGroup) row.getView(null, activity.getListView())
                .findViewById(android.R.id.widget_frame)).getChildAt(0);
    }

    /**
     * The interceptor reads this when a connection is opened, so changing it between clicks
     * changes how the next attempt ends.
     */
    private boolean answers;

    /** A DataTrax in range; it gives its services only while answers is set. */
    private BluetoothDevice device() {
        BluetoothAdapter adapter = BluetoothHelper.getAdapter(app);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DataTrax");
        shadowOf(device).setGattConnectionInterceptor(g -> {
            if (!answers)
                return;
            BluetoothGattService sigtrax = new BluetoothGattService(SigtraxBleConnection.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // Characteristics 2 to 4 of the service: 3 notifies and the others read and write, and
            // each one gets a descriptor.
            for (int i = 2; i <= 4; i++) {
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString("ba92000" + i + "-d666-4d59-b141-05960b3a4ff7"),
                        i == 3 ? BluetoothGattCharacteristic.PROPERTY_NOTIFY : BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0);
                c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
                sigtrax.addCharacteristic(c);
            }
            BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic version = new BluetoothGattCharacteristic(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            // The value has a trailing space, while the button label shows "2.10".
            version.setValue("2.10 ");
            info.addCharacteristic(version);
            shadowOf(g).addDiscoverableService(sigtrax);
            shadowOf(g).addDiscoverableService(info);
            shadowOf(g).allowCharacteristicNotification(sigtrax.getCharacteristic(UUID.fromString("ba920003-d666-4d59-b141-05960b3a4ff7")));
        });
        ByteBuffer advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(SigtraxBleConnection.serviceUuid.getLeastSignificantBits()).putLong(SigtraxBleConnection.serviceUuid.getMostSignificantBits());
        // The same advertisement layout as in BleConnectionTest. It is queued so the activity's
        // scan finds the device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, 0));
        return device;
    }

    private String status(Button button) {
        // Joins the button text and the status text next to it, which is the parent's second
        // child, as "button / status".
        return button.getText() + " / " + ((TextView) ((ViewGroup) button.getParent()).getChildAt(1)).getText();
    }

    @Test
    public void dataTraxRowIsBehindThePurchaseAndFollowsTheConnection() throws Exception {
        open();
        // Before any purchase, both the DataTrax category and its row are disabled.
        assertFalse(pref("datatrax_category").isEnabled());
        assertFalse(pref("datatrax").isEnabled());

        buyDataTrax();
        // With the adapter disabled, the button offers to open Bluetooth settings instead of
        // scanning.
        shadowOf(BluetoothHelper.getAdapter(app)).setEnabled(false);
        open();
        SettingsButtonPreference row = (SettingsButtonPreference) pref("datatrax");
        final Button button = button(row);
        assertEquals("Connect DataTrax / Not connected", status(button));
        button.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.ble_disabled_message), shadowOf(dialog).getMessage().toString());
        // The positive button starts the system Bluetooth settings screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(BluetoothHelper.getAdapter(app)).setEnabled(true);
        // answers is still false, so this first connection discovers nothing and fails.
        BluetoothDevice device = device();
        button.performClick();
        idle();
        // The first GATT connection is the one from this attempt. notifyConnection lets its setup
        // run and fail.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(device.getAddress());
        idle();
        assertEquals(activity.getString(R.string.ble_connection_failed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the failure, the row goes back to its idle text.
        assertEquals("Connect DataTrax / Not connected", status(button));

        answers = true;
        final List<String> connecting = new ArrayList<>();
        // Captures the button's status at the moment "connecting" is broadcast, between scanning
        // and connected.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { connecting.add(status(button)); }
        }, new IntentFilter("connecting"));
        button.performClick();
        // The scanning text shows at once, before the looper runs.
        assertEquals("Stop scanning / Looking for a DataTrax device…", status(button));
        idle();
        // The second attempt opened a second GATT connection, at index 1.
        shadowOf(shadowOf(device).getBluetoothGatts().get(1)).notifyConnection(device.getAddress());
        idle();
        assertEquals("Connecting to DataTrax / Connecting…", connecting.get(0));
        assertEquals("Disconnect DataTrax (2.10) / Connected", status(button));
        // The connection state is mirrored into datatrax_state: 6 once connected and 1 after
        // disconnecting. The format row stays disabled while connected.
        assertEquals(6, prefs.getInt("datatrax_state", 0));
        assertFalse(pref("datatrax_format").isEnabled());

        button.performClick();
        idle();
        assertEquals(1, prefs.getInt("datatrax_state", 0));
        assertTrue(pref("datatrax_format").isEnabled());
        assertEquals("Connect DataTrax / Not connected", status(button));
    }

    private void slide(String key, int progress) {
        // The seek bar is the third child of the row's widget frame.
        View row = pref(key).getView(null, activity.getListView());
        ((SeekBar) ((ViewGroup) row.findViewById(android.R.id.widget_frame)).getChildAt(2)).setProgress(progress);
    }

    @Test
    public void dataTraxOptionsStoreTheirValues() throws Exception {
        buyDataTrax();
        open();
        ((ListPreference) pref("datatrax_bearing_reference")).setValue("0");
        // Reference "0" shows the static summary and enables the static heading row, while "2"
        // disables it. It is set back to "0" so the keypad below can open.
        assertEquals(activity.getString(R.string.datatrax_reference_static), summary("datatrax_bearing_reference"));
        assertTrue(pref("datatrax_static_heading").isEnabled());
        ((ListPreference) pref("datatrax_bearing_reference")).setValue("2");
        assertFalse(pref("datatrax_static_heading").isEnabled());
        ((ListPreference) pref("datatrax_bearing_reference")).setValue("0");

        pref("datatrax_static_heading").performClick(activity.getPreferenceScreen());
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        // The keys 1, 2, point, 5 and then done enter 12.5.
        for (int key : new int[] {R.id.oneButton, R.id.twoButton, R.id.decimalPointButton, R.id.fiveButton, R.id.doneButton})
            keypad.findViewById(key).performClick();
        assertEquals(12.5f, prefs.getFloat("datatrax_static_heading", 0), 0f);
        assertEquals("12.5\u00b0", summary("datatrax_static_heading"));

        // Progress and stored value differ from slider to slider. Course delta stores progress 2
        // and shows 10°, sample interval at progress 3 stores and shows 5, and smoothing at
        // progress 2 stores 4.
        slide("datatrax_course_delta", 2);
        slide("datatrax_sample_interval", 3);
        slide("datatrax_smoothing_level", 2);
        assertEquals(2, prefs.getInt("datatrax_course_delta", -1));
        assertEquals("10°", summary("datatrax_course_delta"));
        assertEquals("5", summary("datatrax_sample_interval"));
        assertEquals(5, prefs.getInt("datatrax_sample_interval_value", -1));
        assertEquals(4, prefs.getInt("datatrax_smoothing_level_value", -1));
    }

    /** Opens the static heading keypad and presses digits, '.', 'B' (back), 'C' (cancel) and 'D' (done). */
    private AlertDialog heading(String keys) {
        pref("datatrax_static_heading").performClick(activity.getPreferenceScreen());
        AlertDialog keypad = ShadowAlertDialog.getLatestAlertDialog();
        // Only the seven listed characters map to buttons; any other is looked up as id 0, so
        // callers pass only these.
        for (char c : keys.toCharArray())
            keypad.findViewById(c == '.' ? R.id.decimalPointButton : c == 'B' ? R.id.backButton : c == 'C' ? R.id.cancelButton
                    : c == 'D' ? R.id.doneButton : c == '5' ? R.id.fiveButton : c == '7' ? R.id.sevenButton : 0).performClick();
        return keypad;
    }

    @Test
    public void staticHeadingKeypadKeepsItsPointAndLeadingZero() throws Exception {
        buyDataTrax();
        open();
        ((ListPreference) pref("datatrax_bearing_reference")).setValue("0");
        // A point then cancel stores nothing, and then 7, 5 and done store 75.
        heading(".C");
        heading("75D");
        assertEquals(75f, prefs.getFloat("datatrax_static_heading", 0), 0f);
        // Four backs clear "75". Pressing the point and then 5 gives "0.5", because the keypad
        // adds the leading zero.
        heading("BBBB.5D");
        AlertDialog keypad = heading("B"); // "0.5" becomes "0.", which takes no second point
        assertFalse(keypad.findViewById(R.id.decimalPointButton).isEnabled());
        keypad.findViewById(R.id.sevenButton).performClick();
        keypad.findViewById(R.id.doneButton).performClick();
        assertEquals(0.7f, prefs.getFloat("datatrax_static_heading", 0), 1e-6f);
        // Three backs clear "0.7", and a lone point followed by done stores 0.
        heading("BBB.D");
        assertEquals(0f, prefs.getFloat("datatrax_static_heading", -1), 0f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void screenshotOfEveryRow() throws Exception {
        buyDataTrax();
        // A screen tall enough for every row to be laid out at once, which the final assert relies
        // on.
        RuntimeEnvironment.setQualifiers("w480dp-h1900dp");
        open();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // Writes the image to target/settings.png. The target directory must already exist, or
        // FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "settings.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Every adapter row must have a child view, which means none fell off screen.
        assertEquals(activity.getListView().getAdapter().getCount(), activity.getListView().getChildCount());
    }
}
