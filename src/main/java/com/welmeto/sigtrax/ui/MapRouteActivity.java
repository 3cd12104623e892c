/*
 * Supplies a RouteMapFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class MapRouteActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new RouteMapFragment();
	}
}
