/*
 * Keeps a single indeterminate progress dialog, creating it on show and dismissing and dropping it
 * on hide.
 */
package com.welmeto.sigtrax.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * One progress dialog at a time: a show while it is up keeps it, a hide without a show does nothing.
 */
public class ProgressHelper {

    private ProgressDialog dialog;

    public void showProgress(Activity activity) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = ProgressDialog.show(activity, null, null, true);
        }
    }

    public void hideProgress() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // The field is cleared even when the dialog is not showing, so the next show builds a
        // fresh dialog.
        dialog = null;
    }
}
