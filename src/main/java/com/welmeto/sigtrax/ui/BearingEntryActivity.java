/*
 * Supplies a BearingEntryFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class BearingEntryActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new BearingEntryFragment();
	}
}
