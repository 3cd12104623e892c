/*
 * Checks a run-time permission and, when it is missing, starts the system request for it.
 */
package com.welmeto.sigtrax.util;

import android.app.Activity;
import android.content.pm.PackageManager;

/**
 * Run-time permissions.
 */
public final class PermissionUtils {
    private static final int PERMISSION_REQUEST = 1;

    private PermissionUtils() {
    }

    /**
     * Answers true when the permission is granted; otherwise asks the user for it and answers false.
     */
    public static boolean ensurePermission(Activity activity, String permission) {
        if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The answer arrives later in the activity's onRequestPermissionsResult with request code
        // 1, and the caller has to try again after a grant.
        activity.requestPermissions(new String[] {permission}, PERMISSION_REQUEST);
        return false;
    }
}
