/*
 * Receives GCM push messages, logs the sender and the whole payload at debug level, and passes
 * both to NotificationHandler.onNotificationReceived for handling.
 */
package com.welmeto.sigtrax.gcm;

import android.os.Bundle;

import com.welmeto.sigtrax.classes.NotificationHandler;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.google.android.gms.gcm.GcmListenerService;

public class GcmMsgListenerService extends GcmListenerService {

    private static final String TAG = SigTraxLog.makeTag(GcmMsgListenerService.class);

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // The payload Bundle is formatted with toString, so every key and value in the message
        // shows up in the debug log.
        SigTraxLog.logDebug(TAG, String.format("Notification: From: %s; Data: %s", from, data.toString()));
        NotificationHandler.onNotificationReceived(from, data);
    }
}
