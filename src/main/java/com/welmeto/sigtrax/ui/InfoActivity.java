/*
 * Supplies an InfoFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class InfoActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new InfoFragment();
	}
}
