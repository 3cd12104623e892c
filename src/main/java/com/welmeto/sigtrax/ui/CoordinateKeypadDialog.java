/*
 * Shows an on-screen keypad dialog for typing one coordinate and posts the decimal result to a
 * Handler. A latitude or longitude is typed in degrees, minutes and seconds, and an easting or
 * northing as a plain number. show() builds the dialog, tags each key and routes every key to one
 * click listener, then seeds displayText and the entry counters from the given coordinate string.
 * Each key press edits displayText through appendChar or backspace, which keep separatorCount,
 * decimalEntered, decimalDigits and the enabled state of the space and point keys in step. The
 * listener then rebuilds the label with degree, minute and second symbols and a hemisphere suffix,
 * and hemi gives the value its sign when done is pressed.
 */
package com.welmeto.sigtrax.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.MapConstants;

import java.text.NumberFormat;
import java.util.ArrayList;

public class CoordinateKeypadDialog {

	private Context context;
	private TextView coordinateLabel;
	private Button spaceButton;
	private Button decimalButton;
	private Dialog dialog;
	private String initialCoordinate;
	/**
	 * Working entry as typed: digits, single spaces between the degree, minute and second parts,
	 * and at most one point. The symbols and suffix appear only on coordinateLabel, so
	 * parseCoordinate and split(" ") can read this text directly.
	 */
	private String displayText = "0";
	/**
	 * The last character appendChar accepted, or after a backspace the one left last. The space key
	 * ignores a press while this is a space, so two separators never sit side by side.
	 */
	private char lastChar = ' ';
	private float startValue = 0f;
	/**
	 * separatorCount counts the spaces entered. maxSeparators of 2 allows the degrees, minutes
	 * and seconds parts.
	 */
	private int separatorCount = 0;
	private int maxSeparators = 2;
	/**
	 * Digits typed after the point, capped at five by appendChar and counted down by backspace.
	 */
	private int decimalDigits = 0;
	/**
	 * Hemisphere: 2 for N or E, 1 for S or W, and 0 only before show sets it. parseCoordinate
	 * negates only for 1, and getDirectionSuffix treats 0 as N for latitude but as W for
	 * longitude.
	 */
	private int hemi = 0;
	private int coordinateType = 2; // 0 = latitude, 1 = longitude, 2 = easting, 3 = northing
	private boolean decimalEntered = false;
	private int coordinateFormat;
	private float result;
	/**
	 * Upper bound for the first part of the entry, set in show by coordinate type: 90 for
	 * latitude, 180 for longitude, and a digit-count limit for easting and northing.
	 */
	private float maxValue;
	/**
	 * Receives the done result as a Message with what set to 1 and the Float in obj.
	 */
	private Handler resultHandler;

	/**
	 * Converts a degrees, minutes and seconds string to decimal degrees: symbols are stripped, the
	 * rest is split on whitespace, minutes are divided by 60 and seconds by 3600. For example "45
	 * 30 36" gives 45 + 0.5 + 0.01 = 45.51, and with hemi 1 gives -45.51. Four or more parts leave
	 * the value at 0.
	 */
	private float parseCoordinate(final String coordinate) {
		float coordinateValue = 0;
		String[] coordinateValues = coordinate.replaceAll(String.valueOf((char)0x00B0), "")
												.replaceAll(String.valueOf((char)0x2019), "")
												.replaceAll(String.valueOf((char)0x201D), "")
												.split("\\s+");
		
		switch (coordinateValues.length) {
		case 1:
			coordinateValue = Float.parseFloat(coordinateValues[0]);
			break;
		case 2:
			coordinateValue = Float.parseFloat(coordinateValues[0]) + 
					Float.parseFloat(coordinateValues[1]) / 60;
			break;
		case 3:
			coordinateValue = Float.parseFloat(coordinateValues[0]) + 
										Float.parseFloat(coordinateValues[1])/60
										+ Float.parseFloat(coordinateValues[2])/3600;
			break;
		}
		
		if (hemi == 1) {
			coordinateValue = -coordinateValue;
		}
		
		return coordinateValue;
	}
	
	/**
	 * Label suffix: for longitude only hemi 2 gives " E" and anything else " W"; for latitude hemi
	 * 0 or 2 gives " N"; easting and northing get a single space.
	 */
	private String getDirectionSuffix(int coordinateType) {
		switch (coordinateType) {
		case 1:
			return hemi == 2 ? " E" : " W";
		case 0:
			return hemi == 2 || hemi == 0 ? " N" : " S";
		default:
			return " ";
		}
	}
	
	/**
	 * Removes the last character and undoes its effect on the counters. When only one character is
	 * left, the entry returns to "0" with all counters cleared and both keys enabled.
	 */
	private void backspace() {
		char removedChar = ' ';
		int length = displayText.length();
		
		// Decremented even when the point itself is being removed; the point branch below then
		// resets the count to 0.
		if (decimalEntered) {
			decimalDigits--;
		}
		
		if (length > 1) {
			removedChar = displayText.charAt(length - 1);
			displayText = displayText.substring(0, length - 1);
			// Keeps lastChar on the new final character so the space key's check against a doubled
			// space still holds after deleting.
			lastChar = displayText.charAt(length - 2);
		} else {
			displayText = "0";
			decimalButton.setEnabled(true);
			spaceButton.setEnabled(true);
			decimalEntered = false;
			decimalDigits = 0;
			separatorCount = 0;
		}
		
		if (removedChar == '.') {
			decimalButton.setEnabled(true);
			decimalEntered = false;
			decimalDigits = 0;
			// Spaces are recounted from the text, since the space key was disabled while the point
			// was in place.
			separatorCount = displayText.length() - displayText.replace(" ", "").length();
			if (separatorCount < maxSeparators) {
				spaceButton.setEnabled(true);
			}
		}
		
		// Deleting a separator frees one slot, so the space key is enabled again.
		if (removedChar == ' ') {
			if (separatorCount > 0) {
				separatorCount--;
				spaceButton.setEnabled(true);
			}
		}
	}
	
	/**
	 * Adds one character only if the result stays valid: at most five digits after the point, a
	 * first part no greater than maxValue, and each later part below 60. A rejected character
	 * leaves displayText and lastChar unchanged.
	 */
	private void appendChar(char newChar) {
		
		if (displayText.length() == 2 && displayText.charAt(0) == '0' && Character.isDigit(displayText.charAt(1))) {
			displayText = "";
		}
		
		// A digit makes a separator possible again, unless the limit is reached or a point has
		// been typed.
		if (newChar >= '0' && newChar <= '9') {
			if (separatorCount < maxSeparators && !decimalEntered) {
				spaceButton.setEnabled(true);
			}
			
		}

		if (decimalEntered) {
			if (decimalDigits == 5) { // we've entered the max number of digits after the decimal. Ignore any new digits
				return;
			}
			decimalDigits++;
		} 
		
		// String.split drops trailing empty strings, so "12 " gives only ["12"]. The placeholder
		// part added below makes a character typed after a space count as the start of a new part.
		String[] coordinateParts = displayText.split(" ");
		ArrayList<String> startingCoordinatePartsList = new ArrayList<String>();
		for (int i = 0; i < coordinateParts.length; i++) {
			startingCoordinatePartsList.add(coordinateParts[i]);
		}

		if (displayText.length() >= 1) {
			if ((displayText.charAt(displayText.length() - 1)) == ' ') {
				startingCoordinatePartsList.add(" ");
			}
		}
		
		Float value;
		// The candidate is the current part with the new character attached; Float.parseFloat
		// ignores the placeholder's surrounding spaces. For latitude, "9" then "1" gives 91 > 90
		// and is rejected. As minutes, "5" then "9" gives 59 and is kept, while "6" then "0" gives
		// 60 and is rejected.
		switch (startingCoordinatePartsList.size()) {
		case 1: // check coordinate is within max value
			value = Float.parseFloat(startingCoordinatePartsList.get(0) + newChar);
			if (value > maxValue) {
				return;
			}
			break;
		case 2:
		case 3: // check minutes and seconds are < 60
			value = Float.parseFloat(startingCoordinatePartsList.get(startingCoordinatePartsList.size() - 1) + newChar);
			if (value > 59.99999) {
				return;
			}
			break;
		}
		
		// Set only for accepted characters.
		lastChar = newChar;
		
		// add character to the end of the string
		displayText = displayText.length() == 1 && "0".equals(displayText) && Character.isDigit(newChar) ? Character.toString(newChar) : displayText + Character.toString(newChar);
		
	}
	
	/**
	 * Rewrites the entry from a decimal value in the same layout as the current displayText, then
	 * sets displayText without symbols and the label with them. A value of 0 instead resets the
	 * entry and both keys.
	 */
	private void displayValue(float value) {
		String valueString = "";
		
		if (value == 0) {
			displayText = "0";
			decimalEntered = false;
			separatorCount = 0;
			decimalDigits = 0;
			decimalButton.setEnabled(true);
			spaceButton.setEnabled(true);
			return;
		}
		
		// The number of parts picks the layout: degrees only, degrees with decimal minutes, or
		// degrees, whole minutes and decimal seconds.
		switch (displayText.split(" ").length) {
		case 1: {
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(5);
			valueString = nf.format(value) + (char)0x00B0;
			break;
		}
		case 2: {
			float absValue = Math.abs(value);
			// Example for two parts: 12.5 gives fraction 0.5, so "12" degrees and 0.5 × 60 = 30
			// minutes.
			float fraction = absValue % 1;
			valueString = String.format(MapConstants.DEFAULT_LOCALE, "%.0f", absValue - fraction) + (char)0x00B0;
			valueString += " " + new java.text.DecimalFormat("0.#####").format(fraction * 60) + (char)0x2019;
			break;
		}
		case 3: {
			int degrees = (int)Math.abs(value);
			// Example for three parts: 45.51 gives 45 degrees, 30.6 minutes, 30 whole minutes and
			// about 36 seconds.
			float minutes = (Math.abs(value) - degrees) * 60;
			int wholeMinutes = (int)Math.abs(minutes);
			valueString += String.format(MapConstants.DEFAULT_LOCALE, "%d", degrees) + (char)0x00B0;
			valueString += " " + String.format(MapConstants.DEFAULT_LOCALE, "%d", wholeMinutes) + (char)0x2019 + " ";
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMinimumFractionDigits(0);
			nf.setMaximumFractionDigits(5);
			valueString += nf.format((minutes - wholeMinutes) * 60) + (char)0x00B0;
			break;
		}
		}
				
		// displayText keeps the same numbers without symbols so parseCoordinate and appendChar can
		// read it again.
		displayText = valueString.replaceAll(String.valueOf((char)0x00B0), "")
								.replaceAll(String.valueOf((char)0x2019), "")
								.replaceAll(String.valueOf((char)0x201D), "");

		if ((coordinateType != 2) && (coordinateType != 3)) {
			valueString += getDirectionSuffix(coordinateType);
		} else {
			// Easting and northing get no suffix; this drops the final symbol instead.
			valueString = valueString.substring(0, valueString.length() - 1);
		}
		
		coordinateLabel.setText(valueString);
	}
	
	/**
	 * Shared handler for every key. The tag set in show selects the action, and afterwards the
	 * label is rebuilt from displayText, replacing any text displayValue set.
	 */
	private View.OnClickListener keyClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch ((int) v.getTag()) {
			case 1:	// left button pressed (N or E)
				// Pressing the hemisphere already chosen does nothing. Otherwise the entry is
				// reparsed under the new hemi and shown as an absolute value, so the text stays
				// unsigned and the sign is applied only at done.
				if (hemi != 2) {
					hemi = 2;
					displayValue(Math.abs(parseCoordinate(displayText)));
				}
				break;
			case 2:	// right button pressed (S or W)
				if (hemi != 1) {
					hemi = 1;
					displayValue(Math.abs(parseCoordinate(displayText)));
				}
				break;
			case 3:	// space button pressed
				// Ignored right after a space or once maxSeparators spaces exist. The key disables
				// itself when the limit is reached.
				if ((lastChar == ' ') || (separatorCount >= maxSeparators))
					break;
				// Counting before appendChar lets the key be disabled the moment the limit is
				// reached.
				separatorCount++;
				if (separatorCount == maxSeparators)
					spaceButton.setEnabled(false);
				appendChar(' ');
				break;
			case 4:	// decimal button pressed
				// A point cannot start a part, since a part of only a point does not parse.
				if (displayText.endsWith(" "))
					break;
				appendChar('.');
				// decimalEntered is set only after the point is appended, so appendChar does not
				// count the point as a decimal digit. The space key is disabled so no further part
				// can follow a fractional value.
				decimalEntered = true;
				decimalButton.setEnabled(false);
				spaceButton.setEnabled(false);
				break;
			case 5: // cancel/close button pressed
				dialog.dismiss();
				break;
			case 6:	// backspace button pressed
				backspace();
				break;
			case 7:	// done button pressed
				// The sign comes from hemi: "33 52" with S pressed gives -(33 + 52/60), about
				// -33.867.
				result = parseCoordinate(displayText);
				Message resultMessage = new Message();
				resultMessage.what = 1;
				resultMessage.obj = result;
				resultHandler.sendMessage(resultMessage);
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
			
			// update coordinate label
			String coordinateInDegreesMinutesSeconds = "";
			String[] coordinateParts = displayText.replaceAll(String.valueOf((char)0x00B0), "")
					.replaceAll(String.valueOf((char)0x2019), "")
					.replaceAll(String.valueOf((char)0x201D), "")
					.split(" ");
			
			// Attaches the degree, minute and second symbols to the one, two or three parts. A
			// single part gets the degree sign only for latitude and longitude.
			switch (coordinateParts.length) {
			// search for 1 which will be the degree values entered
			case 1:
				coordinateInDegreesMinutesSeconds = coordinateParts[0];
				if ((coordinateType != 2) && (coordinateType != 3)) {
					coordinateInDegreesMinutesSeconds += (char)0x00B0;
				}
				break;
			// search for 2 which will be the degree and minute values entered
			case 2:
				coordinateInDegreesMinutesSeconds = coordinateParts[0] + (char)0x00B0;
				coordinateInDegreesMinutesSeconds += " " + coordinateParts[1] + (char)0x2019;
				break;
			// search for 3 which will be the degree, minute and second values entered
			case 3:
				coordinateInDegreesMinutesSeconds = coordinateParts[0] + (char)0x00B0;
				coordinateInDegreesMinutesSeconds += " " + coordinateParts[1] + (char)0x2019;
				coordinateInDegreesMinutesSeconds += " " + coordinateParts[2] + (char)0x201D;
				break;
			}
			
			coordinateInDegreesMinutesSeconds += getDirectionSuffix(coordinateType);
			
			coordinateLabel.setText(coordinateInDegreesMinutesSeconds);
		}
	};
	
	/**
	 * Must run before any key works, since it creates the dialog, buttons and label the listener
	 * uses. An empty coordinate keeps the current displayText. For latitude or longitude, a
	 * non-empty coordinate has its last three characters cut as a suffix, and the last character
	 * gives the hemisphere.
	 */
	public void show(Context context, int coordinateFormat, int coordinateType, String coordinate, Handler resultHandler) {

		this.context = context;
		this.coordinateType = coordinateType;
		this.coordinateFormat = coordinateFormat;
		this.initialCoordinate = coordinate;
		this.resultHandler = resultHandler;
		
		dialog = new Dialog(context);
		dialog.setContentView(R.layout.gcs_keypad);

		Button leftButton = (Button)dialog.findViewById(R.id.leftButton);
		Button rightButton = (Button)dialog.findViewById(R.id.rightButton);
		
		spaceButton = (Button)dialog.findViewById(R.id.spaceButton);
		decimalButton = (Button)dialog.findViewById(R.id.decimalPointButton);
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
		
		leftButton.setOnClickListener(keyClickListener);
		rightButton.setOnClickListener(keyClickListener);
		spaceButton.setOnClickListener(keyClickListener);
		decimalButton.setOnClickListener(keyClickListener);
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
		
		// Tags map keys to listener cases: 1 and 2 the hemispheres, 3 space, 4 point, 5 cancel, 6
		// backspace, 7 done, and 8 to 17 the digits 0 to 9.
		leftButton.setTag(1);
		rightButton.setTag(2);
		spaceButton.setTag(3);
		decimalButton.setTag(4);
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
		
		String direction = " ";
		String startingCoordinate = "0 ";
				
		switch (coordinateType) {
			case 0:
				direction = "N";
				startingCoordinate = "0 " + direction;
				startingCoordinate += (char)0x00B0;
				break;
			case 1:
				direction = "W";
				startingCoordinate = "0 " + direction;
				startingCoordinate += (char)0x00B0;
				break;
		}
		
		if (!coordinate.isEmpty()) {
			if ((coordinateType != 2) && (coordinateType != 3)) {
				// The last three characters are cut before parsing and before building
				// displayText, which has its symbols removed and runs of whitespace collapsed to
				// one space.
				startValue = Math.abs(parseCoordinate(coordinate.substring(0, coordinate.length() - 3)));
				startingCoordinate = coordinate;
				displayText = coordinate.substring(0, coordinate.length() - 3).replaceAll("[\u00B0\u2019\u201D]", "").trim().replaceAll("\\s+", " ");
				direction = coordinate.substring(coordinate.length() - 1, coordinate.length());
			} else {
				startValue = parseCoordinate(coordinate);
				startingCoordinate = coordinate;
				displayText = coordinate;
				direction = " ";
			}
		} 
		// The entry state follows the loaded text, so its separators and point count toward the limits.
		separatorCount = displayText.length() - displayText.replace(" ", "").length();
		decimalEntered = displayText.contains(".");
		decimalDigits = decimalEntered ? displayText.length() - displayText.indexOf('.') - 1 : 0;
		
		// A blank, N or E direction selects hemi 2, and anything else hemi 1.
		hemi = ((direction == " ") || (direction.equals("N")) || (direction.equals("E"))) ? 2 : 1;
		
		coordinateLabel = (TextView)dialog.findViewById(R.id.coordinate_label);
		coordinateLabel.setText(startingCoordinate);
		
		decimalButton.setEnabled(!decimalEntered);
		// The space key starts disabled; the first digit typed enables it again while the limits
		// allow.
		spaceButton.setEnabled(false);
		
		switch (coordinateType) {
		case 0:		// latitude
			dialog.setTitle(context.getResources().getString(R.string.latitude));
			leftButton.setText(context.getResources().getString(R.string.north));
			rightButton.setText(context.getResources().getString(R.string.south));
			maxValue = 90f;
			break;
			
		case 1:		// longitude
			dialog.setTitle(context.getResources().getString(R.string.longitude));
			leftButton.setText(context.getResources().getString(R.string.east));
			rightButton.setText(context.getResources().getString(R.string.west));
			maxValue = 180f;
			break;

		case 2:		// easting
			dialog.setTitle(context.getResources().getString(R.string.easting));
			TableLayout directionButtonContainer = (TableLayout)dialog.findViewById(R.id.direction_button_container);
			directionButtonContainer.setVisibility(View.GONE);
			// When coordinateFormat is 3, easting allows six digits and northing seven; otherwise
			// both allow five.
			maxValue = coordinateFormat == 3 ? 999999f : 99999f;
			break;

		case 3:		// northing
			dialog.setTitle(context.getResources().getString(R.string.northing));
			directionButtonContainer = (TableLayout)dialog.findViewById(R.id.direction_button_container);
			directionButtonContainer.setVisibility(View.GONE);
			maxValue = coordinateFormat == 3 ? 9999999f : 99999f;
			break;
		
		}
		
		// Easting and northing are whole numbers without parts, so the point and space keys are
		// blanked and disabled.
		if ((coordinateType == 2) || (coordinateType == 3)) {
			decimalButton.setText("");
			spaceButton.setText("");
			decimalButton.setEnabled(false);
			spaceButton.setEnabled(false);
		}

		dialog.show();	
	}

}
