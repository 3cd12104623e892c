/*
 * Fetches a GCM registration token on the IntentService worker thread each time the service is
 * started. It records success in the private "com.sigtrax.preferences" file and hands the token to
 * TraxTeamApi. Any exception is logged and swallowed, so a failed token request leaves the
 * preference flag as it was.
 */
package com.welmeto.sigtrax.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.TraxTeamApi;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.google.android.gms.iid.InstanceID;

public class GcmRegistrationIntentService extends IntentService {

    private static final String TAG = SigTraxLog.makeTag(GcmRegistrationIntentService.class);

    public GcmRegistrationIntentService() {
        // IntentService needs a name for its worker thread, and the log tag is reused for it.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences sharedPreferences = getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);

        try {
            // Obtain the token
            String token = InstanceID.getInstance(this)
                    .getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);
            SigTraxLog.logDebug(TAG, "GCM Registration Token received");
            // commit() writes synchronously, which is acceptable because onHandleIntent runs off
            // the main thread. The flag is set before TraxTeamApi is called, so it stays true even
            // if that call throws.
            sharedPreferences.edit().putBoolean("gcm_registration", true).commit();
            TraxTeamApi.onDeviceTokenChanged(token);
        } catch (Exception e) {
            SigTraxLog.logException(TAG, "Failed to complete token refresh", e);
        }
    }
}
