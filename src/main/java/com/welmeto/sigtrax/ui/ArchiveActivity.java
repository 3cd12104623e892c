/*
 * Supplies an ArchiveListFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class ArchiveActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new ArchiveListFragment();
	}
}
