/*
 * Supplies a UserGuideFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class UserGuideActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new UserGuideFragment();
	}
}
