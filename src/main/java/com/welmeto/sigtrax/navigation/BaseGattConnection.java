/*
 * Holds the connection state shared by the BLE device connections and forwards status changes to a
 * BearingTracker listener and to BleConnection. connect opens a GATT link with this object as its
 * callback, and the subclasses override the callback methods to drive setup. Each status helper
 * sets the listener mode and the state field to the same number, so the two always agree.
 * GattOperation entries offered to pendingOps are sent one per runNextOperation call.
 * SigtraxBleConnection calls it from its read and descriptor-write callbacks, so each request
 * starts only after the previous one has reported back.
 */
package com.welmeto.sigtrax.navigation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BaseGattConnection extends BluetoothGattCallback {

    protected String config;
    protected String deviceName = "";
    protected String version = "";
    /**
     * Starts at 1, the value resetState writes, so a new object reads as reset until a callback
     * changes it.
     */
    protected int state = 1;
    protected Context context;
    protected BluetoothAdapter adapter;
    protected BluetoothGatt gatt;
    protected BluetoothDevice device;
    protected BluetoothGattService service;
    protected BluetoothGattCharacteristic primaryCharacteristic;
    protected BluetoothGattCharacteristic notifyCharacteristic;
    protected BluetoothGattCharacteristic modeCharacteristic;
    /**
     * Filled during service discovery and drained by runNextOperation. The queue is first in,
     * first out, so requests go out in the order they were offered.
     */
    protected Queue<GattOperation> pendingOps;

    protected BearingTracker listener;

    public BaseGattConnection(Context _context) {
        context = _context;
        pendingOps = new ConcurrentLinkedQueue<GattOperation>();
    }

    /**
     * Closing the GATT and clearing the field makes a second call return at once. connect must run
     * again before any request can be sent.
     */
    public void disconnect() {
        if(gatt == null)
        return;

        gatt.disconnect();
        gatt.close();
        gatt = null;
    }

    public void connect(BluetoothDevice _device, String _config, BearingTracker _listener) {
        // Acquire the bluetooth adapter
        if(adapter == null)
            adapter = BluetoothHelper.getAdapter(context);

        device = _device;
        config = _config;
        listener = _listener;
        // autoConnect false asks for a direct connection. Passing this routes every GATT callback
        // to the overriding subclass methods.
        gatt = device.connectGatt(context, false, this);
    }

    /**
     * These helpers need listener, which connect sets; calling one before connect throws. The
     * listener is updated before state.
     */
    protected void reportConnecting(String name) {
        listener.setMode(4);
        state = 4;
        BleConnection.reportConnecting(name);
    }

    protected void reportConnected(String name, String version) {
        listener.setMode(6);
        state = 6;
        BleConnection.reportConnected(name, version);
    }

    public void setNotifications(boolean enable)
    {
    }

    public String getDeviceName() { return deviceName; }
    protected void resetState(boolean lost) {
        listener.setMode(1);
        state = 1;
        deviceName = "";

        BleConnection.resetState(lost);
    }

    public String getVersion() { return version; }
    public int getState() { return state; }

    protected void fatalError() {
        listener.setMode(5);
        state = 5;
        deviceName = "";

        BleConnection.fatalError();
    }

    /**
     * Takes at most one operation per call, and an empty queue does nothing, so the next call has
     * to come from the callback of the request sent here. Example: with the queue holding WRITE
     * mode then READ version, this call sends the write and a later call sends the read.
     */
    protected void runNextOperation() {
        if(pendingOps.size() > 0) {
            GattOperation op = pendingOps.poll();
            Object target = op.getTarget();

            // Checked before kind because the one-argument constructor leaves kind at 0 and target
            // null. Without this return the entry would be sent as a characteristic write with a
            // null target.
            if(op.getType() == GattOperation.MAX_RETRIES_REACHED) {
                reportConnected(deviceName, version);
                return;
            }

            if (op.getKind() == GattOperation.CHARACTERISTIC_OP) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) target;
                if (op.getType() == GattOperation.READ) {
                    gatt.readCharacteristic(characteristic);
                } else {
                    gatt.writeCharacteristic(characteristic);
                }
            } else if (op.getKind() == GattOperation.DESCRIPTOR_OP) {
                BluetoothGattDescriptor descriptor = (BluetoothGattDescriptor) target;
                if (op.getType() == GattOperation.READ) {
                    gatt.readDescriptor(descriptor);
                } else {
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
    }

    /**
     * Tags a request with a type code and a kind code. The two code sets both use the values 0 and
     * 1, so a type must never be compared with a kind.
     */
    protected class GattOperation {
        public static final int READ                    = 0;
        public static final int WRITE                   = 1;
        public static final int MAX_RETRIES_REACHED     = 2;

        public static final int CHARACTERISTIC_OP       = 0;
        public static final int DESCRIPTOR_OP           = 1;

        private int type;
        private int kind;
        private Object target;

        public GattOperation(int _type) {
            type = _type;
        }

        public GattOperation(int _type, BluetoothGattCharacteristic _target) {
            type = _type;
            kind = CHARACTERISTIC_OP;
            target = _target;
        }

        public GattOperation(int _type, BluetoothGattDescriptor _target) {
            type = _type;
            kind = DESCRIPTOR_OP;
            target = _target;
        }

        public Object getTarget() { return target; }
        public int getType() { return type; }
        public int getKind() { return kind; }
    }
}
