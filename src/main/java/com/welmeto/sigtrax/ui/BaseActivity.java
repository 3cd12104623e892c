/*
 * Gives the app's activities a common base and a helper that turns intent extras into fragment
 * arguments.
 */
package com.welmeto.sigtrax.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Base of the app's framework activities.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Copies the intent's extras into a fragment argument bundle, which is never null.
	 */
	public static Bundle intentToArguments(Intent intent) {
		Bundle arguments = new Bundle();
		if (intent != null && intent.getExtras() != null) {
			// The extras go into a new bundle, so changes to the result leave the intent's extras
			// alone.
			arguments.putAll(intent.getExtras());
		}
		return arguments;
	}
}
