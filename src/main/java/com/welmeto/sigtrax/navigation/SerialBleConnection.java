/*
 * Drives a serial BLE module through a CommandQueue. After connecting, it discovers services and
 * caches characteristics from the module's own service and from the Device Information and Generic
 * Access services, then queues a fixed setup sequence. connect turns the config string into a baud
 * index, which discovery writes into configBytes. Each queued command sends one GATT request, and
 * the matching callback calls commandQueue.complete(). The command calls complete itself when
 * there is nothing to send or the stack refuses the request. Notifications are handed to the
 * listener as raw bytes.
 */
package com.welmeto.sigtrax.navigation;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.welmeto.sigtrax.util.SigTraxLog;

import java.util.UUID;

public class SerialBleConnection extends BaseGattConnection {
    // Debug
    private static final String logTag = SigTraxLog.classTag(SigtraxBleConnection.class);

    // Sigtrax configuration
    private static byte[] configBytes = { 8, 0, 2, 2, 0 };
    /**
     * An entry's position in this array is the index sent to the module: "115200" gives 0 and
     * "1200" gives 7.
     */
    private static String[] baudRates = { "115200", "57600", "38400", "19200", "9600", "4800", "2400", "1200" };

    // Sigtrax Gatt Service and Characteristics UUIDs
    public static UUID serviceUuid = UUID.fromString("0003abcd-0000-1000-8000-00805f9b0131");
    private static UUID notifyCharUuid = UUID.fromString("00031234-0000-1000-8000-00805f9b0130");
    private static UUID primaryCharUuid = UUID.fromString("00031234-0000-1000-8000-00805f9b0131");
    private static UUID dataCharUuid = UUID.fromString("00031234-0000-1000-8000-00805f9b0132");

    // GATT Descriptors
    private static UUID notifyDescriptorUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // UUIDs for Device Info Service and Characteristics
    private static UUID deviceInfoService = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static UUID versionUuid = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    // UUIDs for Generic Access Profile Service and Characteristics
    private static UUID genericAccessService = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");
    private static UUID nameUuid = UUID.fromString("00002a00-0000-1000-8000-00805f9b34fb");
    private static UUID appearanceUuid = UUID.fromString("00002a01-0000-1000-8000-00805f9b34fb");

    // Cached characteristic objects
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;
    private BluetoothGattCharacteristic nameCharacteristic;
    private BluetoothGattCharacteristic appearanceCharacteristic;

    private CommandQueue commandQueue = new CommandQueue();
    /**
     * Kept across connects. A config string not found in baudRates leaves the previous value,
     * which is 0 for a new object.
     */
    private byte baudIndex = 0;

    public SerialBleConnection(Context _context) {
        super(_context);
    }

    // Helper methods to read/modify the state of the BLE module through the command queue
    private void readCharacteristicQueued(final UUID serviceId, final BluetoothGattCharacteristic characteristic) {
        // With no GATT nothing is queued, so no complete() is owed. The service lookup happens
        // when the command runs, and a null service or characteristic completes at once so the
        // commands after it are not held up.
        if (gatt == null) {
            return;
        }

        commandQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService service = gatt.getService(serviceId);

                if(service == null || characteristic == null)
                {
                    commandQueue.complete();
                    return;
                }

                // A request the stack refuses gets no callback, so it completes here.
                if(!gatt.readCharacteristic(characteristic))
                    commandQueue.complete();
            }
        });
    }
    /**
     * Follows the same pattern as the read. The value is put on the characteristic object only
     * when the command runs, and WRITE_TYPE_DEFAULT requests a write with response.
     */
    private void writeCharacteristicQueued(final UUID serviceId, final BluetoothGattCharacteristic characteristic, final byte[] value) {
        if (gatt == null) {
            return;
        }

        commandQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService service = gatt.getService(serviceId);

                if(service == null || characteristic == null)
                {
                    commandQueue.complete();
                    return;
                }

                characteristic.setValue(value);
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if(!gatt.writeCharacteristic(characteristic))
                    commandQueue.complete();
            }
        });
    }
    /**
     * Android delivers notifications only after both the local setCharacteristicNotification call
     * and the descriptor write. onDescriptorWrite completes the command, or the command itself
     * when the stack refuses the write. A missing characteristic or descriptor throws inside the
     * command.
     */
    private void setNotificationQueued(final UUID serviceId, final UUID characteristicId, final UUID descriptorId, final boolean enable) {
        if (gatt == null) {
            return;
        }
        commandQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                BluetoothGattService service = gatt.getService(serviceId);

                if(service == null)
                {
                    commandQueue.complete();
                    return;
                }

                BluetoothGattCharacteristic characteristic =  service.getCharacteristic(characteristicId);
                gatt.setCharacteristicNotification(characteristic, enable);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(descriptorId);
                descriptor.setValue((enable) ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                if(!gatt.writeDescriptor(descriptor))
                    commandQueue.complete();
            }
        });

    }

    @Override
    public void disconnect() {
        // resetState(false) marks a requested disconnect, unlike the true passed when the link
        // drops. The queue is cleared before the GATT is closed. resetState uses listener, so
        // connect must have run first.
        resetState(false);
        commandQueue.clear();
        super.disconnect();
    }

    @Override
    public void connect(BluetoothDevice _device, String _config, BearingTracker _listener) {
        device = _device;
        config = _config;
        listener = _listener;

        // Convert config string to a baud index
        for(byte i = 0; i < baudRates.length; ++i) {
            if(_config.compareTo(baudRates[i]) == 0) {
                baudIndex = i;
                break;
            }
        }

        // Commands left from an earlier connection are dropped before the new link starts sending
        // callbacks.
        commandQueue.clear();
        super.connect(_device, _config, _listener);
    }

    @Override
    public void setNotifications(boolean enable)
    {
        // Queued like the setup commands, so it is enqueued behind them.
        setNotificationQueued(serviceUuid,  notifyCharUuid, notifyDescriptorUuid, enable);
        super.setNotifications(enable);
    }

    // Implementations of BluetoothGattCallback interface
    @Override public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        if(characteristic == null || gatt == null)
        return;

        // The notified value is passed to the listener as it is, with no framing or parsing here.
        listener.onBytesReceived(characteristic.getValue());
    }

    @Override public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
        String message = "";

        // The characteristic is compared with each cached one in turn. The name and version read
        // here fill the fields that the last setup command passes to reportConnected.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            if (characteristic.equals(nameCharacteristic)) {
                deviceName = characteristic.getStringValue(0).trim();
            }

            if (characteristic.equals(versionCharacteristic)) {
                version = characteristic.getStringValue(0).trim();
            }

            if (characteristic.equals(appearanceCharacteristic)) {
                message = characteristic.getStringValue(0).trim() + " ";
            }

            if (characteristic.equals(dataCharacteristic)) {
                characteristic.getValue();
            }
        } else {
            // A failed read is only logged, and deviceName or version keeps its old value.
            message = "Failed reading characteristic: " + characteristic.getUuid().toString();
            SigTraxLog.logDebug(logTag, message);
        }

        // Called on success and on failure alike, so one failed read does not stall the commands
        // behind it.
        commandQueue.complete();
    }

    @Override public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        // Failures are only logged; complete() below still runs so the next command can start.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            String message = "Failed writing characteristic: " + characteristic.getUuid().toString();
            SigTraxLog.logDebug(logTag, message);
        }

        commandQueue.complete();
    }

    @Override public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);

        // A connect with a non-success status, or a refused discoverServices, ends in fatalError.
        // When discovery starts, setup continues in onServicesDiscovered.
        if(newState == BluetoothProfile.STATE_CONNECTED) {
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // Sets mode 6 directly, without calling BleConnection.reportConnected.
                listener.setMode(6);
                state = 6;

                if(gatt.discoverServices()) {
                    return;
                }
            }

            fatalError();
        }
        else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
            // true reports the link as lost, while disconnect() passes false.
            resetState(true);
        }
    }

    @Override public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            String message = "Failed reading descriptor: " + descriptor.getUuid().toString();
            SigTraxLog.logDebug(logTag, message);
        }

        commandQueue.complete();
    }

    @Override public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);

        if (status != BluetoothGatt.GATT_SUCCESS) {
            String message = "Failed writing descriptor: " + descriptor.getUuid().toString();
            SigTraxLog.logDebug(logTag, message);
        }

        // Completes every setNotificationQueued command, both the one queued during setup and any
        // queued from setNotifications.
        commandQueue.complete();
    }

    @Override public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Any non-success status is fatal.
        if(status != BluetoothGatt.GATT_SUCCESS) {
            fatalError();
            return;
        }

        gatt.getServices();

        // Save GATT services and characteristic references
        // Start with Sigtrax Gatt Service (Required)
        service = gatt.getService(serviceUuid);
        // The module service and both standard services must be present, because a missing one
        // makes the chained getCharacteristic call throw.
        primaryCharacteristic = service.getCharacteristic(primaryCharUuid);
        notifyCharacteristic = service.getCharacteristic(notifyCharUuid);
        dataCharacteristic = service.getCharacteristic(dataCharUuid);

        // Device Info Service / Version characteristic
        versionCharacteristic = gatt.getService(deviceInfoService).getCharacteristic(versionUuid);

        // Generic Access Profile / Device Name characteristic
        // Generic Access Profile / Appearance characteristic
        nameCharacteristic = gatt.getService(genericAccessService).getCharacteristic(nameUuid);
        appearanceCharacteristic = gatt.getService(genericAccessService).getCharacteristic(appearanceUuid);

        // Read version, name and appearance
        readCharacteristicQueued(deviceInfoService, versionCharacteristic);
        readCharacteristicQueued(genericAccessService, nameCharacteristic);
        readCharacteristicQueued(genericAccessService, appearanceCharacteristic);

        // Write the configuration with the baud index to the serial BLE module
        configBytes[4] = baudIndex;
        writeCharacteristicQueued(serviceUuid, dataCharacteristic, configBytes);
        readCharacteristicQueued(serviceUuid, dataCharacteristic);
        setNotificationQueued(serviceUuid, notifyCharUuid, notifyDescriptorUuid, false);
        // Enqueued last, after the reads that set deviceName and version. It calls complete itself
        // because it sends no GATT request.
        commandQueue.enqueue(new Runnable() {
            @Override
            public void run() {
                commandQueue.complete();
                reportConnected(deviceName, version);
            }
        });
    }
}
