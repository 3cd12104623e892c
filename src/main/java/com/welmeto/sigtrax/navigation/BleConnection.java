/*
 * Tracks one BLE link's state and relays its events to the app as local broadcasts. startScan
 * looks for devices advertising either service UUID; the first result stops the scan, picks
 * SigtraxBleConnection or SerialBleConnection by the advertised services, and connects with the
 * shared tracker. The connection then calls the static report methods, which set the state on the
 * static instance and broadcast it; recording can start only once the state is 6. Those static
 * methods use the instance the constructor stores, so one must exist before any report arrives.
 */
package com.welmeto.sigtrax.navigation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The app-wide DataTrax manager, created once by SigTraxApplication. It scans for a Sigtrax or
 * serial BLE device, connects it with the BearingTracker, turns the connection's modes into local
 * broadcasts and starts or stops recording.
 */
public class BleConnection {
    // The baud rate handed to the device, one of those SerialBleConnection knows
    private static final String config = "9600";

    /**
     * Set by the constructor; the static report methods dereference it.
     */
    private static BleConnection instance;

    private Context context;
    private BearingTracker tracker;
    private BaseGattConnection connection;
    private BluetoothDevice device;
    private BluetoothLeScanner scanner;
    /**
     * 1 disconnected, 2 scanning, 4 connecting, 6 connected.
     */
    private int state = 1;
    /**
     * True between startRecording and stopRecording; fatalError and resetState also clear it.
     */
    private boolean recording = false;

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results arriving after the first are ignored because stopScan has moved the state
            // out of 2.
            if (state != 2)
                return;
            stopScan();
            // A device advertising the Sigtrax service gets that protocol; any other match, found
            // by the serial filter, gets the serial one.
            List<ParcelUuid> uuids = result.getScanRecord().getServiceUuids();
            if (uuids != null && uuids.contains(new ParcelUuid(SigtraxBleConnection.serviceUuid)))
                connection = new SigtraxBleConnection(context);
            else
                connection = new SerialBleConnection(context);
            device = result.getDevice();
            // The state is 1 here, after stopScan, until the connection calls reportConnecting.
            connection.connect(device, config, tracker);
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A scan failure resets the state to 1 and broadcasts "failed".
            fatalError();
        }
    };

    public BleConnection(Context _context) {
        context = _context;
        tracker = new BearingTracker(context);
        instance = this;
    }

    public static BleConnection getInstance() { return instance; }

    /**
     * getState and getConnectionState return the same value.
     */
    public int getState() { return state; }

    public int getConnectionState() { return state; }

    /**
     * An empty string, not null, before any device was found.
     */
    public String getDeviceName() { return (connection == null) ? "" : connection.getDeviceName(); }

    public String getDeviceAddress() { return (device == null) ? "" : device.getAddress(); }

    public void startScan() {
        BluetoothAdapter adapter = BluetoothHelper.getAdapter(context);
        // Returns without Bluetooth or without BLE scanning, leaving the state unchanged.
        if (adapter == null || (scanner = adapter.getBluetoothLeScanner()) == null)
            return;
        List<ScanFilter> filters = new ArrayList<ScanFilter>();
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SigtraxBleConnection.serviceUuid)).build());
        filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SerialBleConnection.serviceUuid)).build());
        // Set before the scan starts so results that come at once pass the state check.
        state = 2;
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    public void stopScan() {
        // Only the scanning state drops back to 1; a connecting or connected state is kept.
        if (state == 2)
            state = 1;
        if (scanner != null)
            scanner.stopScan(scanCallback);
    }

    public void disconnect() {
        // Recording stops first, while the state may still be 6, so notifications can be turned
        // off.
        stopRecording();
        if (connection != null)
            connection.disconnect();
    }

    public void startRecording() {
        // Ignored unless connected and not yet recording; e.g. in state 4 nothing happens.
        if (connection == null || state != 6 || recording)
            return;
        recording = true;
        tracker.start();
        connection.setNotifications(true);
    }

    public void stopRecording() {
        if (!recording)
            return;
        recording = false;
        // Notifications are turned off only while the state is still 6; the tracker is stopped
        // either way.
        if (state == 6)
            connection.setNotifications(false);
        tracker.stop();
    }

    private static void broadcast(String action, Bundle parms) {
        // Actions are plain names with an optional bundle under "extra_parms", sent only within
        // this app.
        Intent intent = new Intent(action);
        if (parms != null)
            intent.putExtra("extra_parms", parms);
        LocalBroadcastManager.getInstance(instance.context).sendBroadcast(intent);
    }

    // Reports from BaseGattConnection.
    static void reportConnecting(String name) {
        // Reports from the connection overwrite the state whatever it was.
        instance.state = 4;
        Bundle parms = new Bundle();
        parms.putString("name", name);
        broadcast("connecting", parms);
    }

    static void reportConnected(String name, String version) {
        instance.state = 6;
        Bundle parms = new Bundle();
        parms.putString("name", name);
        parms.putString("version", version);
        broadcast("connected", parms);
    }

    static void fatalError() {
        instance.state = 1;
        instance.recording = false;
        broadcast("failed", null);
    }

    // Called when the link closes: lost when it dropped, disconnected when it was closed.
    static void resetState(boolean lost) {
        // resetState(true) broadcasts "lost" and resetState(false) "disconnected"; either way the
        // state returns to 1, from which a new scan can start.
        instance.state = 1;
        instance.recording = false;
        broadcast(lost ? "lost" : "disconnected", null);
    }
}
