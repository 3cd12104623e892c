/*
 * Supplies a BearingListFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class BearingListActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new BearingListFragment();
	}
}
