/*
 * Opens the EULA dialog and tells it whether the EULA was already accepted.
 */
package com.welmeto.sigtrax.ui;

import android.os.Bundle;

import com.welmeto.sigtrax.settings.SettingsStore;

/**
 * Shows the EULA as a dialog; once it is accepted, the dialog offers only OK.
 */
public class EulaActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on first creation, because after a recreation the fragment manager
		// restores the dialog.
		if (savedInstanceState == null) {
			EulaDialogFragment.newInstance(SettingsStore.isEulaAccepted(this))
					.show(getFragmentManager(), "eula");
		}
	}
}
