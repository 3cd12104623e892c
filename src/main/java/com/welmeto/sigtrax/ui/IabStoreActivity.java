/*
 * Supplies an IabStoreFragment as the one fragment SinglePaneActivity hosts.
 */
package com.welmeto.sigtrax.ui;

import android.app.Fragment;

public class IabStoreActivity extends SinglePaneActivity {

	@Override
	protected Fragment createFragment() {
		return new IabStoreFragment();
	}
}
