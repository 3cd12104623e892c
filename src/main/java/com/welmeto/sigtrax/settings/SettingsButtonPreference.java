/*
 * A settings button whose text reflects the shared BLE connection. When a device is connected, the
 * button and status show its name, address and a connected summary; otherwise they show the
 * preference's own title and summary. Clicks go to a listener set later, if there is one.
 */
package com.welmeto.sigtrax.settings;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.navigation.BleConnection;
import com.welmeto.sigtrax.widgets.StatusButtonPreference;

public class SettingsButtonPreference extends StatusButtonPreference implements View.OnClickListener {
    private View.OnClickListener clickListener;
    private Context context;

    public SettingsButtonPreference(Context context) {
        super(context);
        this.context = context;
    }

    public SettingsButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public SettingsButtonPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, clicks are ignored.
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The labels are read only when the view is created, so they show the connection state at
        // that moment.
        View view = super.onCreateView(parent);

        String btnLabel, statusLabel;
        BleConnection connection = BleConnection.getInstance();

        // State 6 means a BLE device is connected
        if (connection.getConnectionState() == 6) {
            btnLabel = context.getString(R.string.ble_connected_title, connection.getDeviceName(), connection.getDeviceAddress());
            statusLabel = context.getString(R.string.ble_connected_summary);
        }
        else {
            // The title and summary must be set, since toString on a null would throw.
            btnLabel = getTitle().toString();
            statusLabel = getSummary().toString();
        }

        setButtonText(btnLabel);
        setStatusText(statusLabel);

        return view;
    }
}
