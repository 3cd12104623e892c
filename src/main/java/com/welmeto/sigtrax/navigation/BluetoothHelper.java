/*
 * Answers questions about the device's Bluetooth: the adapter, whether Bluetooth LE is usable, and
 * whether the adapter is switched on. Each call looks the adapter up again from the system
 * service, and nothing is cached.
 */
package com.welmeto.sigtrax.navigation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Access to the phone's Bluetooth adapter.
 */
public class BluetoothHelper {

    public static BluetoothAdapter getAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return (manager == null) ? null : manager.getAdapter();
    }

    /**
     * 0 when Bluetooth LE can be used, 1 when the phone has no Bluetooth LE, 2 when it has no
     * adapter.
     */
    public static int getBluetoothState(Context context) {
        // The LE feature is checked before the adapter, so a phone without LE answers 1 even when
        // it has an adapter.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
            return 1;
        if (getAdapter(context) == null)
            return 2;
        return 0;
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = getAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}
