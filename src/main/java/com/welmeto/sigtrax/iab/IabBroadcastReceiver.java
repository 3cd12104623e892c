/*
 * Broadcast receiver that ignores the intent's contents and only notifies an optional Listener.
 * IabManager registers one with itself as the listener, so that purchase-update broadcasts trigger
 * an inventory refresh.
 */
package com.welmeto.sigtrax.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welmeto.sigtrax.util.SigTraxLog;

public class IabBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = SigTraxLog.makeTag(IabBroadcastReceiver.class);
    private Listener listener;

    /**
     * With this constructor the listener stays null, so onReceive only logs.
     */
    public IabBroadcastReceiver() {}

    public IabBroadcastReceiver(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SigTraxLog.logDebug(TAG, "IabBroadcastReceiver");

        if (listener != null) {
            listener.onReceived();
        }
    }
    public interface Listener {
        void onReceived();
    }
}
