/*
 * Drives BleConnection, SigtraxBleConnection and SerialBleConnection against Robolectric's
 * Bluetooth shadows. setUp gives the location manager a last known location, enables the adapter
 * and collects every local broadcast of the listed actions, so each test can assert on the order
 * of the actions and on their "extra_parms" bundle. scanAndConnect, and likewise the serial test,
 * builds an advertisement and a GATT connection interceptor that plays the device, then starts the
 * scan and reports the link as connected. idle runs whatever the code posted to the main looper.
 * deviceSends feeds notification text through the GATT callback, and record restarts recording
 * with new preferences.
 */
package com.welmeto.sigtrax.navigation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.welmeto.sigtrax.classes.AngleAverager;
import com.welmeto.sigtrax.classes.LocationProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A DataTrax device played by Robolectric's Bluetooth shadows: it advertises the Sigtrax service,
 * answers the GATT setup and notifies heading text while its notifications are enabled.
 */
@RunWith(RobolectricTestRunner.class)
public class BleConnectionTest {
    /**
     * Every action the receiver listens for; actions() lists the ones that arrived, in order.
     */
    private static final String[] actions = { "connecting", "connected", "failed", "lost", "disconnected", "add_bearing", "course_status" };
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private BleConnection connection;
    private BluetoothGatt gatt;
    /**
     * The notifying characteristic the interceptor creates, which deviceSends fills with text.
     */
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        fix.setTime(System.currentTimeMillis());
        // Bearings carry this position until the device sends its own, which shows up as latitude
        // 51.5007 in the recording test.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // In the order SigTraxApplication creates them
        new LocationProvider(app);
        connection = new BleConnection(app);
        IntentFilter filter = new IntentFilter();
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, filter);
        // Enabled after the connection is built and before any test starts a scan.
        shadowOf(BluetoothHelper.getAdapter(app)).setEnabled(true);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String uuid, int properties) {
        // Permissions are 0, so only the properties decide what the connection may do with the
        // characteristic.
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    /** Scans, finds the device and lets it accept the connection; without services its setup fails. */
    private void scanAndConnect(final boolean services) {
        BluetoothAdapter adapter = BluetoothHelper.getAdapter(app);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("DataTrax");
        // The interceptor runs when the app opens its GATT connection, so the services become that
        // connection's discoverable ones. When services is false, discovery finds nothing and the
        // setup fails.
        shadowOf(device).setGattConnectionInterceptor(g -> {
            if (!services)
                return;
            BluetoothGattService sigtrax = new BluetoothGattService(SigtraxBleConnection.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(sigtrax, "ba920002-d666-4d59-b141-05960b3a4ff7", BluetoothGattCharacteristic.PROPERTY_READ);
            notify = characteristic(sigtrax, "ba920003-d666-4d59-b141-05960b3a4ff7", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
            notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            characteristic(sigtrax, "ba920004-d666-4d59-b141-05960b3a4ff7", BluetoothGattCharacteristic.PROPERTY_WRITE);
            BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            // The trailing space is part of the value, while the broadcast version reads "2.10"
            // without it.
            characteristic(info, "00002a26-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ).setValue("2.10 ");
            shadowOf(g).addDiscoverableService(sigtrax);
            shadowOf(g).addDiscoverableService(info);
            shadowOf(g).allowCharacteristicNotification(notify);
        });
        // Advertisement: the complete list of 128-bit service UUIDs, little endian
        ByteBuffer advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(SigtraxBleConnection.serviceUuid.getLeastSignificantBits()).putLong(SigtraxBleConnection.serviceUuid.getMostSignificantBits());
        // Queued with RSSI -50 and timestamp 0 before startScan, so the scan finds this device.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, 0));
        connection.startScan();
        // The scan opened the first GATT connection, and notifyConnection reports it to the app's
        // callback as connected.
        gatt = shadowOf(device).getBluetoothGatts().get(0);
        shadowOf(gatt).notifyConnection(device.getAddress());
        // Runs the connection, setup and broadcast steps the code posted to the main looper.
        idle();
    }

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private List<String> actions() {
        List<String> list = new ArrayList<>();
        for (Intent intent : broadcasts)
            list.add(intent.getAction());
        return list;
    }

    @Test
    public void scanConnectsTheDeviceAndDisconnectReportsIt() {
        scanAndConnect(true);
        // A full setup yields exactly these two broadcasts. Both carry the name, and the
        // "connected" one also carries the version read during setup.
        assertEquals(Arrays.asList("connecting", "connected"), actions());
        assertEquals("DataTrax", broadcasts.get(0).getBundleExtra("extra_parms").getString("name"));
        assertEquals("DataTrax", broadcasts.get(1).getBundleExtra("extra_parms").getString("name"));
        assertEquals("2.10", broadcasts.get(1).getBundleExtra("extra_parms").getString("version"));
        // 6 is the connection state once setup is done; after disconnecting, getState reads 1.
        assertEquals(6, connection.getConnectionState());
        // The last bytes written to the device during setup are this configuration text.
        assertArrayEquals("9600,8,0,1,0".getBytes(), shadowOf(gatt).getLatestWrittenBytes());

        broadcasts.clear();
        connection.disconnect();
        idle();
        // Disconnecting produces one "disconnected" broadcast once the looper runs.
        assertEquals("disconnected", broadcasts.get(0).getAction());
        assertEquals(1, connection.getState());
    }

    @Test
    public void failedGattSetupBroadcastsFailed() {
        scanAndConnect(false);
        // Discovery finds no services, so "failed" follows "connecting" and "connected" never
        // comes.
        assertEquals(Arrays.asList("connecting", "failed"), actions());
    }

    @Test
    public void discoveryEndingInAnErrorFailsEitherLink() {
        BluetoothDevice device = BluetoothHelper.getAdapter(app).getRemoteDevice("00:11:22:33:44:55");
        // Both link types must treat the failed discovery the same way; BaseGattConnection is
        // their common type.
        for (BaseGattConnection link : new BaseGattConnection[] { new SigtraxBleConnection(app), new SerialBleConnection(app) }) {
            // No interceptor is set on this device, so the connection offers nothing to discover.
            link.connect(device, "9600", new BearingTracker(app));
            // The stack's generic error, 133, with nothing discovered
            link.onServicesDiscovered(shadowOf(device).getBluetoothGatts().get(0), 133);
            // The state becomes 5 inside onServicesDiscovered itself, while the two "failed"
            // broadcasts wait until the looper idles.
            assertEquals(5, link.getState());
        }
        idle();
        assertEquals(Arrays.asList("failed", "failed"), actions());
    }

    @Test
    public void serialModuleWithAWriteOnlyDataCharacteristicConnects() {
        BluetoothAdapter adapter = BluetoothHelper.getAdapter(app);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:66");
        shadowOf(device).setGattConnectionInterceptor(g -> {
            // The serial service offers notify on 0130, read on 0131 and write on 0132. The two
            // other services hold the version "1.3" and the name "Serial".
            BluetoothGattService serial = new BluetoothGattService(SerialBleConnection.serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(serial, "00031234-0000-1000-8000-00805f9b0130", BluetoothGattCharacteristic.PROPERTY_NOTIFY)
                    .addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0));
            characteristic(serial, "00031234-0000-1000-8000-00805f9b0131", BluetoothGattCharacteristic.PROPERTY_READ);
            characteristic(serial, "00031234-0000-1000-8000-00805f9b0132", BluetoothGattCharacteristic.PROPERTY_WRITE);
            BluetoothGattService info = new BluetoothGattService(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(info, "00002a26-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ).setValue("1.3");
            BluetoothGattService access = new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
            characteristic(access, "00002a00-0000-1000-8000-00805f9b34fb", BluetoothGattCharacteristic.PROPERTY_READ).setValue("Serial");
            for (BluetoothGattService service : new BluetoothGattService[] { serial, info, access })
                shadowOf(g).addDiscoverableService(service);
        });
        ByteBuffer advert = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).put((byte) 17).put((byte) 7)
                .putLong(SerialBleConnection.serviceUuid.getLeastSignificantBits()).putLong(SerialBleConnection.serviceUuid.getMostSignificantBits());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(advert.array()), -50, 0));
        connection.startScan();
        // This device has no name set and allows no notification. The broadcast name therefore
        // comes from the "Serial" value read during setup.
        shadowOf(shadowOf(device).getBluetoothGatts().get(0)).notifyConnection(device.getAddress());
        idle();
        // Without an appearance to read and with the data read-back refused, the setup still reports
        assertEquals(Arrays.asList("connected"), actions());
        assertEquals("Serial", broadcasts.get(0).getBundleExtra("extra_parms").getString("name"));
        assertEquals("1.3", broadcasts.get(0).getBundleExtra("extra_parms").getString("version"));
    }

    private void deviceSends(String text) {
        // The device notifies only while the app has its notifications switched on
        if (Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes())) {
            // The text reaches the app as the characteristic's raw bytes.
            notify.setValue(text.getBytes());
            // Calls the app's own GATT callback directly, as the stack does for a notification.
            shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        }
        // Runs even when nothing was sent, so broadcasts that are already posted still get
        // delivered.
        idle();
    }

    private static String nmea(String body) {
        // NMEA-style checksum: the XOR of every character between '$' and '*', written as two
        // upper-case hex digits.
        int sum = 0;
        for (char c : body.toCharArray())
            sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    private void record(String format, String reference) throws InterruptedException {
        // Recording stops before the preferences change and starts after, so every call begins a
        // new recording with the values below.
        connection.stopRecording();
        // format and reference are the list values under test. Smoothing 2, course delta 1 and a
        // static heading of 10° are the same for every call.
        app.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE).edit().putString("datatrax_format", format)
                .putString("datatrax_bearing_reference", reference).putInt("datatrax_smoothing_level_value", 2)
                .putInt("datatrax_course_delta", 1).putFloat("datatrax_static_heading", 10f).commit();
        connection.startRecording();
        Thread.sleep(1500); // the tracker's 1 s warm-up
    }

    @Test
    public void recordedNotificationsBecomeBearingsByFramingAndReference() throws InterruptedException {
        scanAndConnect(true);
        // "%" framing, heading as read, each averaged with the one before even past 180°
        record("0", "2");
        // Smoothing 2 averages each heading with the one before: 200, then (200+202)/2 = 201, then
        // (202+204)/2 = 203.
        deviceSends("%200.0/00\r%202.0/00\r%204.0/00\r");
        // CR lines, static heading plus the declination at the GGA position
        record("1", "0");
        // The GGA position 4736.000 N, 12218.000 W is 47° 36' N and 122° 18' W, that is 47.6 and
        // -122.3 in degrees. "100AB" reads as 100, and the static 10 makes it 110 plus the
        // declination. The empty lines make no bearing.
        deviceSends("\r" + nmea("GPGGA,123519,4736.000,N,12218.000,W,1,08,0.9,545.4,M,46.9,M,,") + "\r\r100AB\r");
        // The declination the code is expected to use, computed for 47.6, -122.3 at altitude 0 and
        // the current time.
        float declination = new GeomagneticField(47.6f, -122.3f, 0, System.currentTimeMillis()).getDeclination();
        // "$" framing, heading plus the ground track, sent only while moving
        record("2", "1");
        deviceSends(nmea("GPGGA,123519,4736.000,N,12218.000,W,1,08,0.9,545.4,M,46.9,M,,") + "\r");
        // At 1.0 knot the VTG report gives course_status false, and the DFBRG 045 after it makes
        // no bearing.
        deviceSends(nmea("GPVTG,090.0,T,075.0,M,001.0,N,001.9,K") + "\r$DFBRG,045,0,1\r");
        // At 5.5 knots the course becomes valid, and the bearing is 045 plus the 090 ground track,
        // which is 135.
        deviceSends(nmea("GPVTG,090.0,T,075.0,M,005.5,N,010.2,K") + "\r$DFBRG,045,0,1\r");
        connection.stopRecording();
        // Sent after recording has stopped, so it adds no bearing.
        deviceSends("$DFBRG,050,0,1\r");

        List<Float> headings = new ArrayList<>();
        List<Double> latitudes = new ArrayList<>();
        List<Boolean> courses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("add_bearing")) {
                headings.add(intent.getBundleExtra("extra_parms").getFloat("heading"));
                latitudes.add(intent.getBundleExtra("extra_parms").getDouble("latitude"));
            } else if (intent.getAction().equals("course_status"))
                courses.add(intent.getBundleExtra("extra_parms").getBoolean("valid"));
        }
        // Three headings come from the "%" run, one from the CR run and one from the "$" run.
        assertEquals(5, headings.size());
        assertEquals(200f, headings.get(0), 0.01f);
        assertEquals(51.5007, latitudes.get(0), 1e-4); // the phone's fix until the device sends one
        assertEquals(47.6, latitudes.get(3), 1e-4);
        assertEquals(201f, headings.get(1), 0.01f);
        assertEquals(203f, headings.get(2), 0.01f);
        // 110 plus the declination exactly, not averaged with the earlier 203, so each new
        // recording starts its average afresh.
        assertEquals(110f + declination, headings.get(3), 0.01f);
        assertEquals(135f, headings.get(4), 0.01f);
        // One false from the slow VTG report, then one true from the fast one.
        assertEquals(Arrays.asList(false, true), courses);
    }

    @Test
    public void everyCrLfLineBecomesABearing() throws InterruptedException {
        scanAndConnect(true);
        record("1", "2");
        // The leading CR LF is an empty line and makes no bearing. With smoothing 2 the third
        // heading is (102+104)/2 = 103.
        deviceSends("\r\n100AB\r\n102AB\r\n104AB\r\n");
        List<Float> headings = new ArrayList<>();
        for (Intent intent : broadcasts)
            if (intent.getAction().equals("add_bearing"))
                headings.add(intent.getBundleExtra("extra_parms").getFloat("heading"));
        assertEquals(3, headings.size());
        assertEquals(103f, headings.get(2), 0.01f);
    }

    @Test
    public void headingFilterResizesKeepOnlyTheWrittenSamples() {
        // The tracker's filter starts with one slot and is resized before any heading arrives
        AngleAverager filter = new AngleAverager(1);
        // Resized to 2 before any sample arrives, as the tracker does, so the single 90° sample is
        // the whole average.
        filter.resize(2);
        filter.addDegrees(90);
        assertEquals(90, filter.getAverageDegrees(), 1e-9);
        // Growing and then shrinking must not let empty slots count as samples, so the average
        // stays 90.
        filter.resize(4);
        filter.resize(3);
        assertEquals(90, filter.getAverageDegrees(), 1e-9);
    }
}
