/*
 * Shows a preference as a full-width button above a one-line status text, and lets other code
 * change both texts from any thread. The two views are held in static fields, so every instance
 * shares them and each call to onCreateView replaces them with the newest row. The setters post
 * their change to the UI thread through the stored context, which must therefore be an Activity.
 * They rely on onCreateView having run first.
 */
package com.welmeto.sigtrax.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class StatusButtonPreference extends Preference implements OnClickListener {
	/**
	 * Static, so all instances point at the button of the row built most recently.
	 */
	private static Button actionButton;
	private static TextView statusText;
	private Context context;

	public StatusButtonPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	public StatusButtonPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public StatusButtonPreference(Context context) {
		super(context);
		this.context = context;
	}
	
	public void setButtonText(final String text) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				actionButton.setText(text);
			}
		});
	}
	
	public void setStatusText(final String text) {
		((Activity) context).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				statusText.setText(text);
			}
		});
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LinearLayout container = new LinearLayout(getContext());
		// The button takes the parent's current width less 16 pixels, with weight 1 so it fills
		// the row.
		LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(parent.getWidth() - 16, LayoutParams.WRAP_CONTENT); //Button
		LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT); //TextView
		bp.gravity = Gravity.LEFT;
		bp.weight = 1.f;
		sp.gravity = Gravity.LEFT;
		container.setPadding(8, 5, 10, 5);
		// Vertical, so the status text sits below the button.
		container.setOrientation(LinearLayout.VERTICAL);

		actionButton = new Button(getContext());
		actionButton.setText("");
		actionButton.setTextSize(17.f);
		actionButton.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		actionButton.setGravity(Gravity.CENTER);
		actionButton.setLayoutParams(bp);
		actionButton.setOnClickListener(this);
		
		statusText = new TextView(getContext());
		statusText.setText("");
		statusText.setTextSize(14.f);
		statusText.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
		statusText.setGravity(Gravity.LEFT);
		statusText.setSingleLine(true);
		statusText.setLayoutParams(sp);
		
		container.addView(actionButton);
		container.addView(statusText);
		container.setId(android.R.id.widget_frame);

		return (container);
	}
	
	@Override
	public void onClick(View v) {
	}
}
