/*
 * Connects to a device through its own GATT service, caching the primary, notify and mode
 * characteristics plus the Device Information version characteristic. After discovery it queues a
 * mode write and a version read in pendingOps, enables notifications locally, then reads the
 * version directly. The callback for that read reports the connection and calls runNextOperation,
 * which starts sending the queued operations. Descriptor writes from setNotifications also advance
 * the queue through onDescriptorWrite. Status changes go through the base helpers, so listener
 * mode and state follow the connection.
 */
package com.welmeto.sigtrax.navigation;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.SigTraxLog;

import java.util.UUID;

public class SigtraxBleConnection extends BaseGattConnection {
    // Debug
    private static final String logTag = SigTraxLog.classTag(SigtraxBleConnection.class);

    // UUIDs for Sigtrax Gatt Service and Characteristics
    public static UUID serviceUuid = UUID.fromString("ba920001-d666-4d59-b141-05960b3a4ff7");
    private static UUID primaryCharUuid = UUID.fromString("ba920002-d666-4d59-b141-05960b3a4ff7");
    private static UUID notifyCharUuid = UUID.fromString("ba920003-d666-4d59-b141-05960b3a4ff7");
    private static UUID modeCharUuid = UUID.fromString("ba920004-d666-4d59-b141-05960b3a4ff7");

    // UUIDs for Device Info Service and Characteristics
    private static UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static UUID versionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    // UUIDs for GATT Descriptors
    private static UUID notifyDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Cached characteristic objects
    private BluetoothGattCharacteristic versionCharacteristic;

    public SigtraxBleConnection(Context _context) {
        super(_context);
    }

    @Override public  void disconnect() {
        SigTraxLog.logDebug(logTag, "BLE detach: " + deviceName);
        // Logs and resets before closing. false is passed here and also when the link drops in
        // onConnectionStateChange.
        resetState(false);
        super.disconnect();
    }

    @Override public void connect(BluetoothDevice _device, String _config, BearingTracker _listener) {
        device = _device;
        config = _config;
        listener = _listener;
        // The name is taken from the device before connecting so reportConnecting has it when the
        // link comes up. BluetoothDevice.getName can return null when no name is known.
        deviceName = device.getName();
        SigTraxLog.logDebug(logTag, "BLE attach: " + deviceName);
        super.connect(_device, _config, _listener);
    }

    @Override public void setNotifications(boolean enable)
    {
        try {
            // notifyCharacteristic is null until discovery. The exception that follows is caught
            // below and only logged.
            BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(notifyDescriptorUuid);

            // A missing GATT or descriptor is treated as fatal, unlike the exception path, which
            // only logs.
            if(gatt == null || descriptor == null) {
                fatalError();
                return;
            }

            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Written directly, not through pendingOps, and its callback calls runNextOperation.
            // The local setCharacteristicNotification call happens once in onServicesDiscovered,
            // so disabling here writes only the descriptor.
            gatt.writeDescriptor(descriptor);
            super.setNotifications(enable);
        }
        catch (Exception ex)
        {
            SigTraxLog.logDebug(logTag, "SNRV: " + ex.getMessage());
        }
    }

    // Implementations of BluetoothGattCallback interface
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if(characteristic == null || gatt == null)
        return;

        listener.onBytesReceived(characteristic.getValue());
    }

    @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // status is only logged. A failed read still goes through the version test and still
        // advances the queue below.
        String message = String.format("ReadCharacteristic: %s; Status: %d", characteristic.getUuid().toString(), status);
        SigTraxLog.logDebug(logTag, message);

        // Process reads of device characteristics here
        if(characteristic.equals(versionCharacteristic) && characteristic.getStringValue(0) != null) {
            version = characteristic.getStringValue(0).trim();
            message = String.format("Hw Rev: %s", version);
            SigTraxLog.logDebug(logTag, message);

            // A dialog is built for hardware revision 2.14, but it is never shown
            if(version.replaceAll("\\.", "").compareTo("214") == 0) {
                new AlertDialog.Builder(context)
                        .setTitle("title")
                        .setMessage("message")
                        .setCancelable(false)
                        .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
            }

            reportConnected(deviceName, version);
        }

        // Starts or continues pendingOps. After the first version read, this sends the queued mode
        // write.
        runNextOperation();
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        String message = String.format("Write Characteristic: %s; Status: %d", characteristic.getUuid().toString(), status);
        SigTraxLog.logDebug(logTag, message);

        // Log the mode written to the device
        if(characteristic.equals(modeCharacteristic)) {
            // The value is logged as text decoded from offset 0.
            message = String.format("Mode: %s", characteristic.getStringValue( 0));
            SigTraxLog.logDebug(logTag, message);
        }
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        String message = String.format("BLE State Change: Status %d: NewState: %d", status, newState);
        SigTraxLog.logDebug(logTag, message);

        if(newState == BluetoothProfile.STATE_CONNECTED) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // Mode 4 holds while services are discovered, and reportConnected later moves it
                // to 6.
                reportConnecting(deviceName);

                if(gatt.discoverServices()) {
                    return;
                }
            }

            fatalError();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            SigTraxLog.logDebug(logTag, "BluetoothGatt.STATE_DISCONNECTED");
            resetState(false);
        }
    }

    @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        // Finishes a setNotifications descriptor write and sends the next queued operation, if
        // there is one.
        runNextOperation();
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Any non-success status is fatal.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            fatalError();
            return;
        }

        // Save GATT services and characteristic references
        // Start with Sigtrax Gatt Service (Required)
        service = gatt.getService(serviceUuid);
        primaryCharacteristic = service.getCharacteristic(primaryCharUuid);
        notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
        modeCharacteristic = service.getCharacteristic(modeCharUuid);

        // Device Info Service / Version characteristic
        BluetoothGattService svc = gatt.getService(deviceInfoService);
        // Device Information must be present, because a null svc throws here.
        versionCharacteristic = svc.getCharacteristic(versionUuid);

        // Debug output
        String message = String.format("Service: %s, Characteristic: %s", service.getUuid().toString(), primaryCharacteristic.getUuid().toString());
        SigTraxLog.logDebug(logTag, message);
        message = String.format("Service: %s, Characteristic: %s", service.getUuid().toString(), primaryCharacteristic.getUuid().toString());
        SigTraxLog.logDebug(logTag, message);
        message = String.format("Service: %s, Characteristic: %s", service.getUuid().toString(), notifyCharacteristic.getUuid().toString());
        SigTraxLog.logDebug(logTag, message);
        message = String.format("Service: %s, Characteristic: %s", service.getUuid().toString(), modeCharacteristic.getUuid().toString());
        SigTraxLog.logDebug(logTag, message);
        message = String.format("Service: %s, Characteristic: %s", service.getUuid().toString(), versionCharacteristic.getUuid().toString());
        SigTraxLog.logDebug(logTag, message);

        GattOperation operation;
        // Example: config "115200" gives "115200,8,0,1,0", sent as bytes in the default charset.
        // The value is stored on the characteristic now and is sent when runNextOperation later
        // takes this entry.
        String modeString = config + ",8,0,1,0";
        modeCharacteristic.setValue(modeString.getBytes());
        // Queued as a write, then a read. Nothing is sent until runNextOperation runs from a
        // callback.
        operation = new GattOperation(GattOperation.WRITE, modeCharacteristic);
        pendingOps.offer(operation);
        operation = new GattOperation(GattOperation.READ, versionCharacteristic);
        pendingOps.offer(operation);

        // Enables notifications locally only. A refusal is fatal, and the queued operations stay
        // unsent.
        if(!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
            fatalError();
            return;
        }

        SigTraxLog.logDebug(logTag, "Dummy Read");
        // A direct read that starts the chain: its onCharacteristicRead reports connected and
        // calls runNextOperation.
        gatt.readCharacteristic(versionCharacteristic);
    }
}
