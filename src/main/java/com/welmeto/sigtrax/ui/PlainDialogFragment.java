/*
 * Empty DialogFragment subclass whose static factory returns a new instance with no arguments set.
 */
package com.welmeto.sigtrax.ui;

import android.app.DialogFragment;

public class PlainDialogFragment extends DialogFragment {
	
	public PlainDialogFragment() {
		
	}
	
	
	public static PlainDialogFragment newInstance() {
		PlainDialogFragment fragment = new PlainDialogFragment();
	   return fragment;
	}

}
