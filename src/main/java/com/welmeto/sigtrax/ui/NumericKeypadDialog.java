/*
 * Shows a keypad dialog for one decimal number with at most one digit after the point, held
 * between a minimum and a maximum, and passes the result to a ValueListener. The constructor
 * builds and shows the dialog, seeds displayText from the initial value and routes every key
 * through one click listener by tag. appendChar tests each candidate text against the limits and
 * vibrates instead of accepting it, and backspace undoes the last character and its counters. Done
 * parses displayText and calls the listener if one has been set.
 */
package com.welmeto.sigtrax.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.MapConstants;

public class NumericKeypadDialog {

	/**
	 * Callback for the value parsed when done is pressed.
	 */
	public interface ValueListener {
		void onValueEntered(Float value);
	}

	private String displayText = "0";
	private char lastChar = ' ';
	private int decimalDigits = 0;
	private boolean decimalEntered = false;
	private Dialog dialog;
	private Button decimalPointButton;
	private TextView coordinateLabel;
	private Context context;
	private ValueListener listener;
	private float maxValue;
	private float minValue;
	private char degreeSymbol;
	
	/**
	 * Removes degreeSymbol before parsing; a trailing point is accepted, so "12." gives 12.0.
	 */
	private float parseValue(final String value) {
		String stripped = value.replaceAll(String.valueOf(degreeSymbol), "");
		
		return Float.parseFloat(stripped);
	}
	
	/**
	 * Removing the only character resets the entry to "0"; removing the point clears the decimal
	 * state and enables the point key. For "12.3", deleting the 3 brings decimalDigits to 0, and
	 * deleting the point then resets it.
	 */
	private void backspace() {
		char removedChar = ' ';
		int length = displayText.length();
		
		if (decimalEntered) {
			decimalDigits--;
		}
		
		if (length > 1) {
			removedChar = displayText.charAt(length - 1);
			displayText = displayText.substring(0, length - 1);
		} else {
			displayText = "0";
			decimalPointButton.setEnabled(true);			
			decimalEntered = false;
			decimalDigits = 0;
		}
		
		if (removedChar == '.') {
			decimalPointButton.setEnabled(true);
			decimalEntered = false;
			decimalDigits = 0;
		}
		
	}
	
	/**
	 * Each candidate is the current text plus the new character with spaces removed. A rejected
	 * key leaves displayText unchanged and vibrates for 250 ms.
	 */
	private void appendChar(char newChar) {
		
		if (displayText.length() == 2 && displayText.charAt(0) == '0' && displayText.charAt(1) != '.') {
			displayText = "";
		}

		if (decimalEntered) {
			if (decimalDigits == 1) { // we've entered the max number of digits after the decimal. Ignore any new digits
				Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(250);
				return;
			}
			decimalDigits++;
		} 
		
		lastChar = newChar;
		// With minValue 0 and maxValue 90, "9" then "1" gives 91, which exceeds 90 by more than
		// 0.0001 and is rejected.
		String newString = displayText + newChar;
		newString = newString.replaceAll(" ", "");
		float newValue = Float.parseFloat(newString);
		
		// A trailing point skips the check, because "12." parses the same as "12". With the 0.0001
		// margin, minValue and maxValue themselves are accepted.
		if ((newString.charAt(newString.length() - 1) != '.') && 
				(((newValue - maxValue) > 0.0001) || ((minValue - newValue) > 0.0001))) {
			Vibrator v = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
			v.vibrate(250);
			return;
		}
		
		// add character to the end of the string
		displayText = displayText.length() == 1 && "0".equals(displayText) && newChar != '.' ? Character.toString(newChar) : displayText + Character.toString(newChar);
		displayText = displayText.replaceAll(" ", "");
	}
	
	/**
	 * Tags set in the constructor pick the action: 4 point, 5 cancel, 6 backspace, 7 done, and 8
	 * to 17 the digits 0 to 9.
	 */
	private View.OnClickListener keyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch ((int) v.getTag()) {
				case 3:
					if (lastChar == ' ')
						break;
					appendChar(' ');
					break;
				case 4:
					appendChar('.');
					// Set after appendChar so the point itself is not counted as a decimal digit.
					decimalEntered = true;
					decimalPointButton.setEnabled(false);
					break;
				case 5: // cancel/close button pressed
					dialog.dismiss();
					break;
				case 6:	// backspace button pressed
					backspace();
					break;
				case 7:	// done button pressed
					// Without a listener, done only closes the dialog.
					if (listener != null) {
						listener.onValueEntered(parseValue(displayText));
					}
					dialog.dismiss();
					break;
				case 8:
					appendChar('0');
					break;
				case 9:
					appendChar('1');
					break;
				case 10:
					appendChar('2');
					break;
				case 11:
					appendChar('3');
					break;
				case 12:
					appendChar('4');
					break;
				case 13:
					appendChar('5');
					break;
				case 14:
					appendChar('6');
					break;
				case 15:
					appendChar('7');
					break;
				case 16:
					appendChar('8');
					break;
				case 17:
					appendChar('9');
					break;
			}
			
			// The symbol is stripped first so the label shows it exactly once.
			coordinateLabel.setText(displayText.replaceAll(String.valueOf(degreeSymbol), "") + degreeSymbol);
		}
	};
	
	/**
	 * Builds and shows the dialog at once, so setValueListener is called after the dialog is
	 * already visible.
	 */
	public NumericKeypadDialog(Context activityContext, String caption, float initialValue, float minValue, float maxValue, Character degreeSymbol) {

		this.context = activityContext;
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.degreeSymbol = degreeSymbol;
		
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.keypad);

		decimalPointButton = (Button)dialog.findViewById(R.id.decimalPointButton);
		Button cancelButton = (Button)dialog.findViewById(R.id.cancelButton);
		ImageButton backspaceButton = (ImageButton)dialog.findViewById(R.id.backButton);
		Button doneButton = (Button)dialog.findViewById(R.id.doneButton);
		
		Button zeroButton = (Button)dialog.findViewById(R.id.zeroButton);
		Button oneButton = (Button)dialog.findViewById(R.id.oneButton);
		Button twoButton = (Button)dialog.findViewById(R.id.twoButton);
		Button threeButton = (Button)dialog.findViewById(R.id.threeButton);
		Button fourButton = (Button)dialog.findViewById(R.id.fourButton);
		Button fiveButton = (Button)dialog.findViewById(R.id.fiveButton);
		Button sixButton= (Button)dialog.findViewById(R.id.sixButton);
		Button sevenButton = (Button)dialog.findViewById(R.id.sevenButton);
		Button eightButton= (Button)dialog.findViewById(R.id.eightButton);
		Button nineButton = (Button)dialog.findViewById(R.id.nineButton);
		
		decimalPointButton.setOnClickListener(keyClickListener);
		cancelButton.setOnClickListener(keyClickListener);
		backspaceButton.setOnClickListener(keyClickListener);
		doneButton.setOnClickListener(keyClickListener);
		zeroButton.setOnClickListener(keyClickListener);	
		oneButton.setOnClickListener(keyClickListener);	
		twoButton.setOnClickListener(keyClickListener);	
		threeButton.setOnClickListener(keyClickListener);	
		fourButton.setOnClickListener(keyClickListener);	
		fiveButton.setOnClickListener(keyClickListener);	
		sixButton.setOnClickListener(keyClickListener);	
		sevenButton.setOnClickListener(keyClickListener);	
		eightButton.setOnClickListener(keyClickListener);	
		nineButton.setOnClickListener(keyClickListener);
		
		decimalPointButton.setTag(4);
		cancelButton.setTag(5);
		backspaceButton.setTag(6);
		doneButton.setTag(7);
		zeroButton.setTag(8);
		oneButton.setTag(9);
		twoButton.setTag(10);
		threeButton.setTag(11);
		fourButton.setTag(12);
		fiveButton.setTag(13);
		sixButton.setTag(14);
		sevenButton.setTag(15);
		eightButton.setTag(16);
		nineButton.setTag(17);
		
		coordinateLabel = (TextView)dialog.findViewById(R.id.coordinate_label);
		
		if (initialValue == 0f) {
			displayText = "0";
			coordinateLabel.setText(displayText + (char)0x00B0);
		} else {
			// A non-zero start value is shown with one decimal, so 12.34 appears as "12.3". That
			// fills the single decimal digit, so more digits need a backspace first.
			displayText = String.format(MapConstants.DEFAULT_LOCALE, "%1.1f", initialValue);
			coordinateLabel.setText(displayText + (char)0x00B0);
			decimalEntered = true;
			decimalDigits = 1;
		}

		// The point key is available only when the text has no point yet.
		decimalPointButton.setEnabled(!decimalEntered);

		dialog.setTitle(caption);	
		dialog.show();
	}

	public void setValueListener(ValueListener listener) {
		this.listener = listener;
	}

}
