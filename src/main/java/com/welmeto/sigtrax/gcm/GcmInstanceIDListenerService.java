/*
 * Runs when the instance ID token is refreshed and starts GcmRegistrationIntentService, which
 * fetches the new registration token and passes it on.
 */
package com.welmeto.sigtrax.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Intent registrationIntent = new Intent(this, GcmRegistrationIntentService.class);
        startService(registrationIntent);
    }
}
