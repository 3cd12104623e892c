/*
 * Stand-in for Google Play services' GoogleApiAvailability (Play services are not served by any
 * registry): this stand-in is the services the app uses, so they are always available.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public boolean isUserResolvableError(int errorCode) {
        // Always false here, while the real class gives true for user-resolvable codes such as
        // Play services being missing, disabled or out of date.
        return false;
    }

    public String getErrorString(int errorCode) {
        return errorCode == ConnectionResult.SUCCESS ? "SUCCESS" : "UNKNOWN_ERROR_CODE(" + errorCode + ")";
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity).setMessage(getErrorString(errorCode)).create();
    }

    public String getOpenSourceSoftwareLicenseInfo(Context context) {
        return "Google Play services is replaced in this build by a stand-in, which carries no"
                + " third-party licences.";
    }
}
