/*
 * Supplies a CrosspointListFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class CrosspointListActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new CrosspointListFragment();
	}
}
