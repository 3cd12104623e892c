/*
 * Supplies a DirectionsFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class MapDirectionsActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new DirectionsFragment();
	}
}
