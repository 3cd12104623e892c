/*
 * Extends the text-entry preference dialog so that its layout supplies username, email, password
 * and verify fields, and hands the handling to a UsernameListener. onAddEditTextToDialogView keeps
 * the dialog view, onBindDialogView sets the intro header and then calls the listener's
 * onDialogBound. onDialogClosed looks up the four fields before calling the listener's
 * onDialogClosed. The field getters return null until a dialog has closed once.
 */
package com.welmeto.sigtrax.widgets;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.util.Keychain;

public class UsernamePreference extends EditTextPreference {
	private View dialogView;
	private UsernameListener listener = null;
	private EditText usernameField;
	private EditText emailField;
	private EditText passwordField;
	private EditText verifyField;
	private Context context;
	
	public UsernamePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	public EditText getUsernameField() {
		return usernameField;
	}
	
	public void setListener(UsernameListener listener) {
		// A null argument is ignored, so a listener once set cannot be cleared.
		if (listener != null)
			this.listener = listener; 
	}
	
	public EditText getEmailField() {
		return emailField;
	}
	
	public EditText getPasswordField() {
		return passwordField;
	}
	
	public EditText getVerifyField() {
		return verifyField;
	}
	
	public UsernameListener getListener() {
		return listener;
	}
	
	@Override
	public void onAddEditTextToDialogView(View dialogView, EditText editText) {
		// Kept so onDialogClosed can look up the four fields in this view when the dialog is
		// dismissed.
		this.dialogView = dialogView;

		// The layouts have no edittext_container, so the preference's own field goes in hidden:
		// EditTextPreference.showDialog shows the keyboard through its window.
		editText.setVisibility(View.GONE);
		((ViewGroup) dialogView).addView(editText);
	}
	
	@Override
	protected void onBindDialogView(View view) {
		TextView introHeader = (TextView)view.findViewById(R.id.intro_header);
		
		// Check if this is for username creation or editing
		if (introHeader != null) {
			// An empty stored username picks the setup text, any other the setup-complete text.
			boolean noUser = Keychain.getUsername().isEmpty();
			introHeader.setText(noUser ? context.getResources().getString(R.string.traxteam_setup) : 
				context.getResources().getString(R.string.traxteam_setup_complete));			
		}
		
		// The base class binds its own hidden field before the listener sees the dialog.
		super.onBindDialogView(view);
		
		if (listener != null)
			listener.onDialogBound(this); // Call listener
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		usernameField = (EditText)dialogView.findViewById(R.id.username);
		emailField = (EditText)dialogView.findViewById(R.id.email_address);
		passwordField = (EditText)dialogView.findViewById(R.id.password);
		verifyField = (EditText)dialogView.findViewById(R.id.verify);
		
		if (listener != null)
			listener.onDialogClosed(this, positiveResult); // Call listener

		// Passing false stops the base class from saving its hidden text field, whichever button
		// was pressed.
		super.onDialogClosed(false);
	}
	
	public interface UsernameListener {
		public void onDialogBound(UsernamePreference usrPref);
		public void onDialogClosed(UsernamePreference usrPref, boolean positiveResult);
	}	
}
