package com.welmeto.sigtrax.ui;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.welmeto.sigtrax.R;

/**
 * Represents a fragment in a single pane context.
 * 
 */
public abstract class SinglePaneActivity extends BaseActivity {

	private Fragment fragment = null;
	
	/**
	 * Creates and returns the fragment to be displayed in this activity.
	 * 
	 * @return  the fragment for display
	 */
	protected abstract Fragment createFragment();
	
	/*
	 * (Non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Add the fragment only on first creation. After recreation the fragment manager restores
		// it itself, so adding it again would stack a second copy in the container.
		if (savedInstanceState == null) {
			fragment = createFragment();
			fragment.setArguments(intentToArguments(getIntent()));
			getFragmentManager().beginTransaction().add(R.id.root_container, fragment, "single_pane").commit();
		} else {
			// The restored fragment is found by the same tag used when it was added above.
			fragment = getFragmentManager().findFragmentByTag("single_pane");
		}
		// Arguments are attached before the add, so the fragment's onCreate can rely on
		// getArguments() being non-null.
		setContentView(R.layout.activity_singlepane_empty);
	}
	
	/**
	 * Results of activities started on this activity (the share chooser, the purchase flow) go on
	 * to the fragment.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fragment != null) {
			fragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
