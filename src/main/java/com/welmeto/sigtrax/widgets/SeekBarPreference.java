/*
 * Shows a preference row holding a bold title, a text label and a seek bar whose positions index
 * an array of labels read from the styled attributes. onSetInitialValue loads the stored position
 * before the row is built, and onCreateView uses it to place the bar and pick the first label.
 * Each move passes through onProgressChanged, which snaps it to the step and lets the change
 * listener veto it. Only then does it update the label and write the position to shared
 * preferences as an int under the preference key.
 */
package com.welmeto.sigtrax.widgets;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welmeto.sigtrax.R;

public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Last accepted position; it must stay within 0..max because it indexes valueLabels.
	 */
	private float progress = 0;
	private int step = 1;
	/**
	 * Highest bar position, one less than the label count, so three labels give positions 0 to 2.
	 */
	private int max = 0;
	private CharSequence[] valueLabels;
	private CharSequence[] entryValues;
	private TextView valueText;
	
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
        
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekBarPreference);
        valueLabels = a.getTextArray(0);
        max = valueLabels.length - 1;
        entryValues = a.getTextArray(1);
        a.recycle();
	}
	
	public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SeekBarPreference(Context context) {
		super(context);
	}

	private void persistProgress(int progress) {
		SharedPreferences.Editor editor = getEditor();
		editor.putInt(getKey(), progress);
		// commit writes synchronously, so the value is stored before notifyChanged runs in the
		// caller.
		editor.commit();
	}
	
	public int getProgress() {
		// Drops any fraction held in the float field.
		return (int)progress;
	}
	
	public CharSequence[] getValueLabels() {
		return valueLabels;
	}
	
	@Override
	protected View onCreateView(ViewGroup parent) {
		super.onCreateView(parent);

		LinearLayout container = new LinearLayout(getContext());
		LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(225, LayoutParams.WRAP_CONTENT); //Title
		LinearLayout.LayoutParams vp = new LinearLayout.LayoutParams(35, LayoutParams.WRAP_CONTENT); // Value
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(220, LayoutParams.WRAP_CONTENT); // SeekBar
		tp.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
		tp.weight = 0.25f;
		vp.gravity = Gravity.RIGHT;
		vp.weight = 0.15f;
		lp.gravity = Gravity.RIGHT;
		lp.weight = 0.6f;
		container.setPadding(8, 5, 8, 5);
		container.setOrientation(LinearLayout.HORIZONTAL);

		TextView title = new TextView(getContext());
		title.setText(getTitle());
		title.setTextSize(17.f);
		title.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
		title.setGravity(Gravity.LEFT);
		title.setLayoutParams(tp);
		
		SeekBar seek = new SeekBar(getContext());
		seek.setMax(max);
		// The position must already be set by onSetInitialValue here, since the label lookup below
		// uses the bar's progress as an index.
		seek.setProgress((int)progress);
		seek.setLayoutParams(lp);
		seek.setOnSeekBarChangeListener(this);
		
		valueText = new TextView(getContext());
		valueText.setTextSize(17.f);
		valueText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
		valueText.setLayoutParams(vp);
		valueText.setPadding(4, 5, 8, 0);
		valueText.setText("" + valueLabels[seek.getProgress()]);
		valueText.setGravity(Gravity.RIGHT);;
		
		container.addView(title);
		container.addView(valueText);
		container.addView(seek);
		container.setId(android.R.id.widget_frame);

		return (container);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads the XML default as an int, 0 when absent; onSetInitialValue receives it as
		// defaultValue.
		return a.getInt(index, 0);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The parameter shadows the field here. With step 1 the value comes back unchanged; with a
		// step of 5, a raw 7 would become round(1.4) * 5 = 5.
		progress = Math.round(((float)progress / (float) step)) * step;

		// A listener that rejects the value puts the bar back at the last accepted position, and
		// nothing is stored or relabelled.
		if (!callChangeListener(progress)) { 
			seekBar.setProgress((int)this.progress); 
			return; 
		}
		
		seekBar.setProgress(progress);
		this.progress = progress;
		valueText.setText(valueLabels[progress]);
		persistProgress(progress);
		notifyChanged();
	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// Restoring reads the saved int, or 1 if none was saved; otherwise the XML default is
		// taken and saved at once.
		int temp = restoreValue ? getPersistedInt(1) : (Integer)defaultValue;
		if (!restoreValue)
			persistInt(temp);
        progress = temp;
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
