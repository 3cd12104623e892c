/*
 * A preference whose dialog is a custom numeric keypad for entering a heading in degrees with at
 * most one decimal digit. The typed text lives in value, and decimalEntered and decimalDigits
 * track its fractional part. appendDigit and deleteDigit edit value and vibrate on rejected keys,
 * while keyListener dispatches each key by its integer tag and then redraws the label. Done parses
 * value, stores it as a float under the preference key and updates the summary, and cancel only
 * dismisses the dialog. onBindDialogView must run first, because it sets decimalButton and
 * coordinateLabel and loads the stored value.
 */
package com.welmeto.sigtrax.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.MapConstants;

public class HeadingKeypadPreference extends DialogPreference {
    /**
     * Digits as typed, without the degree sign; "0" stands for empty input.
     */
    private String value = "0";
    private Context appContext;
    private TextView coordinateLabel;
    private char lastChar = ' ';
    private char degreeSymbol = 0x00B0;
    private Button decimalButton;
    /**
     * Number of digits after the point; appendDigit refuses input once this reaches 1.
     */
    private int decimalDigits = 0;
    private boolean decimalEntered = false;

    public HeadingKeypadPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HeadingKeypadPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        appContext = context;

        setDialogLayoutResource(R.layout.keypad);

        SharedPreferences prefs = getContext().getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);

        // The summary shows the stored value to one decimal in the default locale, with 0 when
        // nothing is stored. For example, 12.5f becomes "12.5" followed by the degree sign.
        float headingVariance = prefs.getFloat(getKey(), 0);

        String formattedString = String.format("%2.1f", headingVariance) + degreeSymbol;

        setSummary(formattedString);
    }

    /**
     * Strips any degree sign before parsing. Float.parseFloat throws NumberFormatException on text
     * it cannot read.
     */
    private float parseValue(String value) {
        Float parsedDirection = 0f;

        String cleanedValue = value.replaceAll(String.valueOf(degreeSymbol), "");

        parsedDirection = Float.parseFloat(cleanedValue);

        return parsedDirection;
    }

    private void deleteDigit() {
        char removedChar;

        // decimalDigits drops before the removed character is known. For example, "12.5" becomes
        // "12." with a count of 0, and deleting again removes the point, so the reset below brings
        // the count back to 0.
        if (decimalEntered)
            decimalDigits--;

        int valueLength = value.length();

        if (valueLength > 1) {
            removedChar = value.charAt(valueLength - 1);
            value = value.substring(0, valueLength - 1);
        } else {
            // Deleting the only character resets to "0" and clears all decimal state.
            value = "0";
            decimalButton.setEnabled(true);
            decimalEntered = false;
            decimalDigits = 0;
            removedChar = ' ';
        }

        // Removing the point itself re-enables the decimal key.
        if (removedChar == '.') {
            decimalButton.setEnabled(true);
            decimalEntered = false;
            decimalDigits = 0;
        }
    }

    private void appendDigit(char digit) {

        // A two-character value that starts with 0 and has no point second is cleared, so the new
        // digit replaces it.
        if (value.length() == 2) {
            if (value.charAt(0) == '0' && value.charAt(1) != '.') value = "";
        }

        if (decimalEntered) {

            // Only one fractional digit is allowed; a second one vibrates and leaves value
            // unchanged.
            if (decimalDigits == 1) {
                Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(250);
                return;
            } else
                decimalDigits++;

        }


        lastChar = digit;

        String potentialValue = value + digit;
        potentialValue = potentialValue.replaceAll(" ", "");

        // For example, "36" plus '1' gives 361, which fails the range test and vibrates, while
        // "36" plus '0' gives 360, which is kept. '0' typed onto "0" gives 0, which is also
        // rejected.
        Float val = Float.parseFloat(potentialValue);

        // Accept only headings above 0 and up to 360, or a trailing decimal point
        if (potentialValue.charAt(potentialValue.length() - 1) == '.' || (val - 360) <= 0.0001 && val - 0 >= 0.0001) {

            // A lone "0" is replaced by the digit, so "0" then '7' gives "7", but a point is
            // appended, giving "0.".
            value = (value.length() == 1 && "0".equals(value) && digit != '.') ? Character.toString(digit) : value + Character.toString(digit);
            value = value.replaceAll(" ", "");

        } else {
            Vibrator v = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(250);
        }
    }

    @Override
    protected void onBindDialogView(View view) {
        // Kept in a field because deleteDigit and the decimal key toggle its enabled state.
        decimalButton = (Button) view.findViewById(R.id.decimalPointButton);

        Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
        ImageButton backButton = (ImageButton) view.findViewById(R.id.backButton);
        Button doneButton = (Button) view.findViewById(R.id.doneButton);
        Button zeroButton = (Button) view.findViewById(R.id.zeroButton);
        Button oneButton = (Button) view.findViewById(R.id.oneButton);
        Button twoButton = (Button) view.findViewById(R.id.twoButton);
        Button threeButton = (Button) view.findViewById(R.id.threeButton);
        Button fourButton = (Button) view.findViewById(R.id.fourButton);
        Button fiveButton = (Button) view.findViewById(R.id.fiveButton);
        Button sixButton = (Button) view.findViewById(R.id.sixButton);
        Button sevenButton = (Button) view.findViewById(R.id.sevenButton);
        Button eightButton = (Button) view.findViewById(R.id.eightButton);
        Button nineButton = (Button) view.findViewById(R.id.nineButton);

        decimalButton.setOnClickListener(keyListener);
        cancelButton.setOnClickListener(keyListener);
        backButton.setOnClickListener(keyListener);
        doneButton.setOnClickListener(keyListener);
        zeroButton.setOnClickListener(keyListener);
        oneButton.setOnClickListener(keyListener);
        twoButton.setOnClickListener(keyListener);
        threeButton.setOnClickListener(keyListener);
        fourButton.setOnClickListener(keyListener);
        fiveButton.setOnClickListener(keyListener);
        sixButton.setOnClickListener(keyListener);
        sevenButton.setOnClickListener(keyListener);
        eightButton.setOnClickListener(keyListener);
        nineButton.setOnClickListener(keyListener);

        // These tags are the codes keyListener switches on, so they must match its cases.
        decimalButton.setTag(4);
        cancelButton.setTag(5);
        backButton.setTag(6);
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

        coordinateLabel = (TextView) view.findViewById(R.id.coordinate_label);

        SharedPreferences prefs = getSharedPreferences();

        // A stored 0 opens as "0" with no decimal part. Any other value opens with one decimal,
        // for example 12.5f as "12.5", so further digits are refused until one is deleted.
        float headingVariance = prefs.getFloat(getKey(), 0);


        if (headingVariance == 0) {
            value = "0";
            decimalEntered = false;
            decimalDigits = 0;
            String text = value + degreeSymbol;

            coordinateLabel.setText(text);
        } else {
            value = String.format(MapConstants.DEFAULT_LOCALE, "%1.1f", headingVariance);
            String text = value + degreeSymbol;

            coordinateLabel.setText(text);
            decimalEntered = true;
            decimalDigits = 1;
        }

        // The decimal key is disabled whenever value already holds a fraction.
        decimalButton.setEnabled(!decimalEntered);

        super.onBindDialogView(view);
    }

    private View.OnClickListener keyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch ((int) view.getTag()) {
                case 3:
                    if (lastChar != ' ') {
                        appendDigit(' ');
                    }

                    break;

                case 4:
                    // decimalEntered is set only after appendDigit, so the point itself is not
                    // counted in decimalDigits.
                    appendDigit('.');

                    decimalEntered = true;
                    decimalButton.setEnabled(false);

                    break;

                case 7:
                    // commit writes the value synchronously, and the summary reuses the
                    // constructor's default-locale "%2.1f" format.
                    Float newValue = parseValue(value);

                    SharedPreferences.Editor editor = getEditor();

                    editor.putFloat(getKey(), newValue);
                    editor.commit();

                    String summaryString = String.format("%2.1f", newValue) + degreeSymbol;

                    setSummary(summaryString);
                    // falls through to close the dialog
                case 5:
                    getDialog().dismiss();
                    break;

                case 6:
                    deleteDigit();

                    break;

                case 8:
                    appendDigit('0');

                    break;

                case 9:
                    appendDigit('1');

                    break;

                case 10:
                    appendDigit('2');

                    break;

                case 11:
                    appendDigit('3');

                    break;

                case 12:
                    appendDigit('4');

                    break;

                case 13:
                    appendDigit('5');

                    break;

                case 14:
                    appendDigit('6');

                    break;

                case 15:
                    appendDigit('7');

                    break;

                case 16:
                    appendDigit('8');

                    break;

                case 17:
                    appendDigit('9');

                    break;
            }

            // Every key, including Done and cancel, redraws the label from value with exactly one
            // trailing degree sign.
            String output = value.replaceAll(String.valueOf(degreeSymbol), "") + degreeSymbol;

            coordinateLabel.setText(output);
        }
    };

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        super.onPrepareDialogBuilder(builder);
        // Clearing both builder buttons leaves the dialog without standard buttons, so only the
        // keypad's own Done and cancel keys close it.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
}
