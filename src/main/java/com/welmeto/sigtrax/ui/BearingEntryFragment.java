/*
 * Lets the user enter a position and a heading, then adds the result as a new bearing or saves it
 * over an existing one. The position can be typed as latitude and longitude in decimal degrees,
 * DMS or degrees and decimal minutes, or as a UTM or MGRS grid reference; parseGridReference turns
 * a grid reference into latitude and longitude. Keypad dialogs and number pickers write into
 * shared fields and validity flags, then call updateBearings, which uses the declination from
 * LocationProvider to derive the other heading. The Add button is enabled only when every flag
 * holds. On Add, it either broadcasts an "add_bearing" intent or replaces a bearing in
 * CrosspointManager.
 */
package com.welmeto.sigtrax.ui;

import android.app.ActionBar;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.LocationProvider;
import com.welmeto.sigtrax.classes.NavigationPoint;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.google.android.gms.maps.model.LatLng;

import gov.nasa.worldwind.geom.coords.MGRSCoord;
import gov.nasa.worldwind.geom.coords.UTMCoord;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Date;

import static com.welmeto.sigtrax.classes.MapConstants.DEFAULT_LOCALE;

/**
 * Lifecycle order matters here. onCreate reads the coordinate format and clears the flags.
 * onCreateView wires the views, restores saved state and preloads edit or coords values. onResume
 * then shows the layout for the format and sets the grid flags again.
 */
public class BearingEntryFragment extends Fragment
{
    // set up locals
    private Context         context;
    private ActionBar actionBar;

    // layouts
    private View gcsLayout;
    private View utmLayout;
    private View mgrsLayout;
    /**
     * Shown only in edit mode, when the extras carry "bearing_set_index"; its button turns both
     * headings by 180 degrees.
     */
    private RelativeLayout invertHeadingLayout;
    
    /**
     * The "extra_parms" bundle from the host activity's intent, or null when the intent has no
     * extras. "bearing_set_index" selects edit mode; "coords" preloads a position.
     */
    private Bundle extraParams = null;
  
	// LatLng values
	private LatLng         latLng;
	/**
	 * Latitude and longitude hold magnitudes, with the sign kept in the direction fields.
	 * updateCoordinates is the exception: it leaves them signed just before the activity finishes.
	 */
	private double         latitude;
	private double         longitude;
	/**
	 * Written by updateCoordinates and by the edit or coords preload. updateBearings returns its
	 * own local declination and never writes this field.
	 */
	private float          declination;
	/**
	 * Direction codes: 0 means not yet known, 1 means north or east, 2 means south or west.
	 * updateBearings and updateAddButtonState do nothing useful while either code is 0.
	 */
	private int            latitudeDirection = 0;
	private int            longitudeDirection = 0;

    // UTM values
    private double  easting;
    private double  northing;
    /**
     * Held as a float but used as a whole zone number 1 to 60. It is cast to int for UTM and
     * formatted as "%02.0f" for MGRS.
     */
    private float  zone;
    private String  band;
    /**
     * Two letters: a column letter from squareLetters followed by a row letter from
     * squareRowLetters.
     */
    private String  square;

    private EditText latitudeText;
    private EditText longitudeText;
    private EditText eastingText;
    private EditText northingText;
    private EditText magneticBearingText = null;
    private EditText trueNorthBearingText = null;
    private EditText bandText;
    private EditText zoneText;
    private EditText squareText;
    /**
     * Its enabled state is recomputed by updateAddButtonState after each entry, so that method
     * needs this field to be set first.
     */
    private Button   addButton;
    
    /**
     * The inflated layout. onResume and setFieldTags look up the grid fields in it, so it must
     * exist before they run.
     */
    private ViewGroup rootView;
    
    // saved instance state values
    private float  magneticNorth;
    /**
     * Headings in degrees. Whichever one the user typed, updateBearings derives the other by
     * adding or subtracting the declination.
     */
    private float  trueNorth;
    /**
     * 0 means no heading typed yet, 1 means magnetic was the last input and 2 means true was the
     * last input. updateBearings also handles a value of 4, deriving both headings from the true
     * one.
     */
    private int    inputSource = 0;
    /**
     * In UTM and MGRS these two flags also mark that the easting and the northing were entered,
     * since openEastingInput and openNorthingInput set them.
     */
    private boolean latitudeValid = false;
    private boolean longitudeValid = false;
    private boolean  magneticValid = false;
    private boolean  trueNorthValid = true;  // default entry puts this field at zero which is valid
    /**
     * onResume sets the three grid flags true for geographic formats so they never block Add, and
     * false for the grid fields each format shows.
     */
    private boolean  zoneValid = true;
    private boolean  bandValid = true;
    private boolean  squareValid = true;
    private boolean  zoneEntered = true;
    private boolean  squareEntered = true;
    
    /**
     * Display density from the window metrics; setFieldTags uses a shorter square label below 2.0.
     */
    private float    screenDensity;
    
    /**
     * The bearing being edited, fetched in onCreateView. The Add button reuses its date and time,
     * so edit mode needs it to be non-null.
     */
    private NavigationPoint storedBearing;
    /**
     * 0 is decimal degrees, 1 is degrees-minutes-seconds, 2 is degrees and decimal minutes, 3 is
     * UTM and 4 is MGRS, read from the "coordinates" preference.
     */
    private int    coordinateFormat = 0;
    /**
     * Starts at -1, so the first loadCoordinateFormat call on each new fragment always clears the
     * directions and flags.
     */
    private int    previousCoordinateFormat = -1;
    private int    bearingSetIndex = -1;
    
    private static final String[] squareLettersAH = {"A","B","C","D","E","F","G","H"};
    private static final String[] squareLettersJR = {"J","K","L","M","N","P","Q","R"};
    private static final String[] squareLettersSZ = {"S","T","U","V","W","X","Y","Z"};
    // The square's second letter is its 100 km row, which runs A to V in every zone.
    private static final String[] squareRowLetters = {"A","B","C","D","E","F","G","H","J","K","L","M","N","P","Q","R","S","T","U","V"};
    private static final String[] bandLetters     = {"C","D","E","F","G","H","J","K","L","M",
                                                     "N","P","Q","R","S","T","U","V","W","X"};
    /**
     * Null until a zone is picked. The MGRS square field stays disabled until then, and a disabled
     * view gets no touch callbacks, so showSquarePicker cannot run before it is set.
     */
    private String[] squareLetters;
    
    // managers, providers & preferences
    private LocationProvider locationService;
    /**
     * Null when LocationProvider has no last-known fix. In that case updateBearings returns NaN
     * and the Add button returns without doing anything.
     */
    private Location         location;
    private SharedPreferences preferences;
    
    // heading field focus handler
    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // The cast needs an Integer tag on every view that uses this listener; each one gets
            // its tag before the listener is attached.
            int value = (Integer)v.getTag();

            // Acts only when focus leaves a field. The zone, band and square fields (tags 7 to 9)
            // also use this listener, but they fall through and leave inputSource unchanged.
            if (!hasFocus)
            {
                if (value == 2)
                {
                    inputSource = 1;           // 1 == magnetic heading input
                }
                if (value == 3)
                {
                    inputSource = 2;           // 2 == true heading input
                }
            }
        }
    };

    /**
     * Sets the grid field tags again after onResume looks up the fields. The square tag and label
     * are touched only for MGRS, because squareText is never looked up for UTM.
     */
    private void setFieldTags(int format)
    {
        eastingText.setTag(Integer.valueOf(5));
        northingText.setTag(Integer.valueOf(6));
        zoneText.setTag(Integer.valueOf(7));
        bandText.setTag(Integer.valueOf(8));
        if (format == 4)    // MGRS
        {
            squareText.setTag(Integer.valueOf(9));
            // Below 2.0 the square field's label becomes "Sq." to save width.
            if (screenDensity < 2.0)
            {
                TextView textView = (TextView) rootView.findViewById(R.id.squareText);
                textView.setText("Sq.");
            }
        }
    }
    
    /**
     * Reads back exactly the keys written by onSaveInstanceState; a key renamed in one method must
     * be renamed in the other. Running last, updateAddButtonState needs addButton to be set, so
     * this is called from onCreateView after the button is found.
     */
    private void restoreState(Bundle savedInstanceState)
    {
		band = savedInstanceState.getString("band");
	    square = savedInstanceState.getString("square");
	    easting = savedInstanceState.getDouble("easting");
	    northing = savedInstanceState.getDouble("northing");
		latitude = savedInstanceState.getDouble("latitude");
		longitude = savedInstanceState.getDouble("longitude");
		zone = savedInstanceState.getFloat("zone");
		magneticNorth = savedInstanceState.getFloat("magnetic_north");
		trueNorth = savedInstanceState.getFloat("true_north");
        latitudeDirection = savedInstanceState.getInt("latitude_direction");
        longitudeDirection = savedInstanceState.getInt("longitude_direction");
		latitudeValid = savedInstanceState.getBoolean("latitude_valid");
	    longitudeValid = savedInstanceState.getBoolean("longitude_valid");
	    zoneValid = savedInstanceState.getBoolean("zone_valid");
	    bandValid = savedInstanceState.getBoolean("band_valid");
	    squareValid = savedInstanceState.getBoolean("square_valid");
        zoneEntered = savedInstanceState.getBoolean("zone_entered");
	    squareEntered = savedInstanceState.getBoolean("square_entered");
	    magneticValid = savedInstanceState.getBoolean("magnetic_valid");
	    trueNorthValid = savedInstanceState.getBoolean("true_north_valid");
	    inputSource = savedInstanceState.getInt("input_source");
	    updateAddButtonState();
    }
    
    /**
     * Opens a 1 to 60 zone picker seeded from the current text. On Done it stores the zone,
     * selects the MGRS column-letter set, and recomputes the position if everything else is
     * present.
     */
    private void showZonePicker(String valueText)
    {
    	int zoneValue;
    	
    	// An empty field seeds 0, which is below the picker minimum of 1, so the picker shows 1.
    	if (valueText.isEmpty())
    	{
    		zoneValue = 0;
    	}
    	else
    	{
    		// The zone text is only ever written by this dialog's Done handler as a plain integer,
    		// so the parse sees digits.
    		zoneValue = Integer.valueOf(valueText);
    	}
        final Dialog d = new Dialog(context);
        d.setTitle(getString(R.string.zone_picker_title));
        d.setContentView(R.layout.zone_picker);
        final NumberPicker picker = (NumberPicker) d.findViewById(R.id.numberPicker);
        picker.setMaxValue(60);
        picker.setMinValue(1);
        picker.setWrapSelectorWheel(false);
        picker.setValue(zoneValue);
        Button cancelButton = (Button) d.findViewById(R.id.cancelButton);
        Button doneButton = (Button) d.findViewById(R.id.doneButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int value = picker.getValue();
                zoneText.setText(String.format(DEFAULT_LOCALE, "%d",value));   // 1-60 display
                zone = value;
                zoneValid = true;
                // squareText is only looked up in MGRS mode, so in UTM it is null and the
                // letter-set step is skipped.
                if (squareText != null)
                {
                	squareText.setEnabled(true);
                    // For example, zone 38 gives 38 % 6 = 2, which selects J to R. Zone 36 gives
                    // 0, which is mapped to 6 and selects S to Z, so every zone from 1 to 60 lands
                    // in one of the three sets.
                    int remainder = (picker.getValue() + 0) % 6;    // modulus 6 class offset
                	if (remainder == 0)
                	{
                		remainder = 6;
                	}
                	if ((remainder == 1) || (remainder == 4))
                	{
                        squareLetters = BearingEntryFragment.squareLettersAH;
                	}
                	else if ((remainder == 2) || (remainder == 5))
                	{
                        squareLetters = BearingEntryFragment.squareLettersJR;
                	}
                	else if ((remainder == 3) || (remainder == 6))
                	{
                        squareLetters = BearingEntryFragment.squareLettersSZ;
                	}
                }
                // The && chain short-circuits, so parseGridReference runs only when every part is
                // present. It overwrites latitude, longitude and both directions before
                // updateBearings reads them.
                if (latitudeValid && longitudeValid && zoneValid && bandValid && squareValid && parseGridReference())
                {
                    updateBearings();
                }
                // Runs after the parse, so a grid reference that just became complete can enable
                // Add in the same tap.
                updateAddButtonState();
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Band picker that shows the letters but keeps index values, seeded from the current band
     * letter.
     */
    private void showBandPicker(String valueText)
    {
    	int value = 0;
    	
    	if (!valueText.isEmpty())
    	{
    		// A letter not found in the list leaves the index at 20, one past the last.
    		// NumberPicker holds values within its range when wrapping is off, so it shows X.
    		value = BearingEntryFragment.bandLetters.length;
    		for (int i = 0; i < BearingEntryFragment.bandLetters.length; ++i)
    		{
    			if (BearingEntryFragment.bandLetters[i].equals(valueText))
    			{
    				value = i;
    				break;
    			}
    		}
    	}
    	
        final Dialog d = new Dialog(context);
        d.setTitle(getString(R.string.band));
        d.setContentView(R.layout.zone_picker);
        final NumberPicker picker = (NumberPicker) d.findViewById(R.id.numberPicker);
        picker.setMaxValue(BearingEntryFragment.bandLetters.length - 1);
        picker.setMinValue(0);
        picker.setWrapSelectorWheel(false);
        // Must come after setMaxValue: the displayed array needs as many entries as the range has,
        // 20 for 0 to 19.
        picker.setDisplayedValues(BearingEntryFragment.bandLetters);
        picker.setValue(value);
        Button cancelButton = (Button) d.findViewById(R.id.cancelButton);
        Button doneButton = (Button) d.findViewById(R.id.doneButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = picker.getValue();
                // Maps the picker index back to its letter, for example 0 to "C" and 11 to "N".
                String name = BearingEntryFragment.bandLetters[index];
                bandText.setText(name);
                band = name;
                bandValid = true;
                if (latitudeValid && longitudeValid && zoneValid && bandValid && squareValid && parseGridReference())
                {
                    updateBearings();
                }
                updateAddButtonState();
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Two-wheel picker for the MGRS square. The first wheel shows the column set chosen by the
     * zone picker and the second shows the 20 row letters.
     */
    private void showSquarePicker(String valueText)
    {
    	int value1 = 0;
    	int value2 = 0;
    	
    	if (!valueText.isEmpty())
    	{
        	// Expects at least two characters. The square text is only set by this dialog's Done
        	// handler, which always writes two letters.
        	String text1 = valueText.substring(0, 1);
    		// A letter that is not found gives the array length, one past the end; the picker then
    		// shows the last entry, as in the band picker.
    		value1 = squareLetters.length;
    		for (int i = 0; i < squareLetters.length; ++i)
    		{
    			if (squareLetters[i].equals(text1))
    			{
    				value1 = i;
    				break;
    			}
    		}
    		
        	String text2 = valueText.substring(1, 2);
    		value2 = squareRowLetters.length;
    		for (int i = 0; i < squareRowLetters.length; ++i)
    		{
    			if (squareRowLetters[i].equals(text2))
    			{
    				value2 = i;
    				break;
    			}
    		}
    	}
    	
        final Dialog d = new Dialog(context);
        d.setTitle(getString(R.string.band));
        d.setContentView(R.layout.square_picker);
        final NumberPicker picker1 = (NumberPicker) d.findViewById(R.id.numberPicker1);
        picker1.setMaxValue(squareLetters.length - 1);
        picker1.setMinValue(0);
        picker1.setWrapSelectorWheel(false);
        picker1.setDisplayedValues(squareLetters);
        picker1.setValue(value1);
        final NumberPicker picker2 = (NumberPicker) d.findViewById(R.id.numberPicker2);
        picker2.setMaxValue(squareRowLetters.length - 1);
        picker2.setMinValue(0);
        picker2.setWrapSelectorWheel(false);
        picker2.setDisplayedValues(squareRowLetters);
        picker2.setValue(value2);
        Button cancelButton = (Button) d.findViewById(R.id.cancelButton);
        Button doneButton = (Button) d.findViewById(R.id.doneButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index1 = picker1.getValue();
                String name1 = squareLetters[index1];
                int index2 = picker2.getValue();
                String name2 = squareRowLetters[index2];
                // For example, column index 3 in the J to R set ("M") and row index 10 ("L") give
                // "ML".
                String name = name1 + name2; 
                squareText.setText(name);
                square = name;
                squareValid = true;
                if (latitudeValid && longitudeValid && zoneValid && bandValid && squareValid && parseGridReference())
                {
                    updateBearings();
                }
                updateAddButtonState();
                d.dismiss();
            }
        });
        d.show();
    }

    /**
     * Opens the coordinate keypad for latitude; the handler receives the signed value the user
     * typed.
     */
    private void openLatitudeInput()
    {
        // The no-argument Handler binds to the calling thread's Looper. It is created from a touch
        // callback on the UI thread, so handleMessage can update views.
        Handler latitudeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // msg.obj must be a Float; the cast unboxes it.
                float newLatitude = (float) msg.obj;
                latitude = Math.abs(newLatitude);
                // Zero counts as north. A value of -33.5 stores latitude 33.5 with direction 2.
                if (newLatitude >= 0.0f)
                {
                    latitudeDirection = 1;
                }
                else
                {
                    latitudeDirection = 2;
                }
                latitudeValid = true;
                updateAddButtonState();
                // The bearings can only be recomputed once both coordinates are present, since
                // updateBearings needs both direction codes.
                if (latitudeValid && longitudeValid)
                {
                    updateBearings();
                }
                String text;
                switch (coordinateFormat) {
                    case 0:     // decimal degrees
                        // Uses the device's default locale, with up to five decimals and no
                        // trailing zeros. For example, 33.5 with direction 2 reads "33.5° S" in a
                        // locale that uses a dot.
                        NumberFormat formatter = NumberFormat.getInstance();
                        formatter.setMinimumFractionDigits(0);
                        formatter.setMaximumFractionDigits(5);
                        text = formatter.format(latitude);
                        text += "\u00b0";
                        if (latitudeDirection == 1)
                        {
                            text += " N";
                        }
                        else
                        {
                            text += " S";
                        }
                        latitudeText.setText(text);
                        break;

                    case 1:     // degrees, minutes, seconds
                    {
                        // The DMS and DDM helpers take a signed value, so the sign is put back
                        // from the direction. The second argument is 0 here and 1 in the longitude
                        // handler.
                        double lat = latitude;
                        if (latitudeDirection == 2)
                        {
                            lat = -latitude;
                        }
                        text = AppUtils.toDegreesMinutesSeconds(lat, 0);
                        latitudeText.setText(text);
                        break;
                    }

                    case 2:     // degrees, decimal minutes
                    {
                        double lat = latitude;
                        if (latitudeDirection == 2)
                        {
                            lat = -latitude;
                        }
                        text = AppUtils.toDegreesMinutes(lat, 0);
                        latitudeText.setText(text);
                        break;
                    }
                }
            }
        };

        // The third argument is 0 here, 1 for longitude, 2 for easting and 3 for northing, which
        // selects the field the keypad edits.
        CoordinateKeypadDialog dialog = new CoordinateKeypadDialog();
        dialog.show(context, coordinateFormat, 0, latitudeText.getText().toString(), latitudeHandler);
    }

    /**
     * Mirrors openLatitudeInput for longitude, using E and W and passing 1 to the keypad and
     * formatting helpers.
     */
    private void openLongitudeInput()
    {
        Handler longitudeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                float newLongitude = (float) msg.obj;
                longitude = Math.abs(newLongitude);
                // Zero counts as east; -71.06 becomes longitude 71.06 with direction 2, shown as
                // "71.06° W" in decimal degrees.
                if (newLongitude >= 0.0f)
                {
                    longitudeDirection = 1;
                }
                else
                {
                    longitudeDirection = 2;
                }
                longitudeValid = true;
                updateAddButtonState();
                if (latitudeValid && longitudeValid)
                {
                    updateBearings();
                }
                String text;
                switch (coordinateFormat) {
                    case 0:     // decimal degrees
                        NumberFormat formatter = NumberFormat.getInstance();
                        formatter.setMinimumFractionDigits(0);
                        formatter.setMaximumFractionDigits(5);
                        text = formatter.format(longitude);
                        text += "\u00b0";
                        if (longitudeDirection == 1)
                        {
                            text += " E";
                        }
                        else
                        {
                            text += " W";
                        }
                        longitudeText.setText(text);
                        break;

                    case 1:     // degrees, minutes, seconds
                    {
                        double lon = longitude;
                        if (longitudeDirection == 2)
                        {
                            lon = -longitude;
                        }
                        text = AppUtils.toDegreesMinutesSeconds(lon, 1);
                        longitudeText.setText(text);
                        break;
                    }

                    case 2:     // degrees, decimal minutes
                    {
                        double lon = longitude;
                        if (longitudeDirection == 2)
                        {
                            lon = -longitude;
                        }
                        text = AppUtils.toDegreesMinutes(lon, 1);
                        longitudeText.setText(text);
                        break;
                    }
                }
            }
        };

        CoordinateKeypadDialog dialog = new CoordinateKeypadDialog();
        dialog.show(context, coordinateFormat, 1, longitudeText.getText().toString(), longitudeHandler);
    }

    /**
     * Keypad entry for the easting in UTM or MGRS. It reuses latitudeValid as the easting-entered
     * flag.
     */
    private void openEastingInput()
    {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                easting = (float) msg.obj;
                latitudeValid = true;
                // Shown with no decimals, so 12345.6 displays as "12346". The stored easting keeps
                // the fraction until parseGridReference formats it.
                eastingText.setText(String.format(DEFAULT_LOCALE, "%1.0f",easting));
                updateAddButtonState();
                if (latitudeValid && longitudeValid && zoneValid && bandValid && squareValid && parseGridReference())
                {
                    updateBearings();
                }
            }
        };

        CoordinateKeypadDialog dialog = new CoordinateKeypadDialog();
        dialog.show(context, coordinateFormat, 2, eastingText.getText().toString(), handler);
    }

    /**
     * Northing counterpart of openEastingInput; it reuses longitudeValid as the northing-entered
     * flag.
     */
    private void openNorthingInput()
    {
        Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                northing = (float) msg.obj;
                longitudeValid = true;
                northingText.setText(String.format(DEFAULT_LOCALE, "%1.0f",northing));
                updateAddButtonState();
                if (latitudeValid && longitudeValid && zoneValid && bandValid && squareValid && parseGridReference())
                {
                    updateBearings();
                }
            }
        };

        CoordinateKeypadDialog dialog = new CoordinateKeypadDialog();
        dialog.show(context, coordinateFormat, 3, northingText.getText().toString(), handler);
    }

    /**
     * Returns 0 when either direction code is still unset, NaN when there is no last-known
     * location, and otherwise the declination for the entered point. This fragment's copy of the
     * location has its coordinates overwritten with the entered position before the declination lookup.
     */
    private float  updateBearings()
    {
        // In UTM and MGRS, onCreate presets both codes to 1, so this guard only waits in the
        // geographic formats.
        if ((latitudeDirection == 0) || (longitudeDirection == 0))
        {
            // can't calculate anything until we have both latitude and longitude
            return 0.0f;
        }
        // This local shadows the declination field; the field is left as it was.
        float declination = Float.NaN;
        if (location != null)
        {
            // Writes the entered point into the fragment's own copy of the fix, restoring the
            // signs from the direction codes, for example latitude 33.5 with direction 2 gives
            // -33.5.
            location.setLatitude((latitudeDirection == 1) ? latitude : -latitude);
            location.setLongitude((longitudeDirection == 1) ? longitude: -longitude);
            // The declination at the entered position and the current time. It is added to a
            // magnetic heading to get true, and subtracted from true to get magnetic.
            declination = locationService.getDeclination(location, System.currentTimeMillis());

            // derive both headings from the true heading
            if ((inputSource == 4) && trueNorthValid)
            {
                // Takes magnetic from true minus the declination, then rebuilds true from that
                // magnetic value, so both stored headings come out of the same normalized figure.
                magneticNorth = AppUtils.normalizeDegrees(AppUtils.subtract(trueNorth, declination));
                magneticNorth = AppUtils.normalizeDegrees(magneticNorth);
                magneticBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f", AppUtils.normalizeDegrees(magneticNorth)) + "\u00b0");
                magneticValid = true;
                trueNorth = AppUtils.add(magneticNorth, declination);

                trueNorth = AppUtils.normalizeDegrees(trueNorth);
                trueNorthBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f", AppUtils.normalizeDegrees(trueNorth)) + "\u00b0");
                trueNorthValid = true;
                updateAddButtonState();                           // initial setup has occurred - update the Add button
                return declination;
            }

            if ((!magneticValid) && (!trueNorthValid))  // need at least one to continue
            {
                return declination;
            }

            // Neither heading has been typed, and focus has not left a heading field, so there is
            // no input to convert from.
            if (inputSource == 0)
            {
                return declination;
            }

            if (trueNorthValid && (inputSource == 2))  // > trueNorth => magnetic
            {
                // Stored without normalizing; only the displayed text goes through
                // normalizeDegrees.
                magneticNorth = AppUtils.subtract(trueNorth, declination);
                magneticBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f", AppUtils.normalizeDegrees(magneticNorth)) + "\u00b0");
                magneticValid = true;
            }
            else if (magneticValid && (inputSource == 1))       // < magneticHeading => true
            {
                // The reverse direction: true is magnetic plus the declination. Only the displayed
                // text is normalized.
                trueNorth = AppUtils.add(magneticNorth, declination);
                trueNorthBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f", AppUtils.normalizeDegrees(trueNorth)) + "\u00b0");
                trueNorthValid = true;
            }
        }
        return declination;
    }
    
    /**
     * Turns the stored magnitudes back into signed values, builds latLng and fetches the
     * declination for Add. Each call negates again, so it must run only once per Add; the Add
     * handler calls it once and then finishes the activity.
     */
    private void updateCoordinates()
    {
        if (location == null)
        {
            return;
        }
        // For example, latitude 33.5 with direction 2 becomes -33.5, which is what LatLng and
        // Location expect.
        if (latitudeDirection == 2)
        {
            latitude = -latitude;
        }
        if (longitudeDirection == 2)
        {
            longitude = -longitude;
        }
        latLng = new LatLng(latitude, longitude);
        // A new Location built from the stored fix, with only the position and time replaced
        // before the declination lookup.
        Location tempLocation = new Location(location);
        tempLocation.setLatitude(latitude);
        tempLocation.setLongitude(longitude);
        tempLocation.setTime(System.currentTimeMillis());
        declination = locationService.getDeclination(tempLocation, System.currentTimeMillis());
    }
    
    /**
     * Add is allowed only when both direction codes are set and all seven validity flags hold. In
     * geographic formats onResume keeps the three grid flags true, so only position and headings
     * matter there.
     */
    private void updateAddButtonState()
    {
        boolean enabled;    
        if ((longitudeDirection == 0) || (latitudeDirection == 0))
        {
        	enabled = false;
        }
        else if (latitudeValid && longitudeValid && magneticValid && trueNorthValid && zoneValid && bandValid && squareValid)
        {   
        	enabled = true;
        }
        else
        {
            enabled = false;
        }
        addButton.setEnabled(enabled);
    }  
   
    // ******************** parse grid reference into components and build the latitude and longitude
    private boolean parseGridReference()
    {
        String hemisphere;
        UTMCoord utmCoord;
        MGRSCoord mgrsCoord;
        boolean valueSuccess = true;

        // Formats 0 to 2 have no case here. For them the method only applies the range check below
        // to the current latitude and longitude.
        switch (coordinateFormat)
        {
            case 3:     // UTM
                // Bands from N onward are north of the equator. For example, "M" compares below
                // "N" and gives South, while "T" gives North.
                if (band.compareToIgnoreCase("N") >= 0)
                {
                    // N, P, Q, R, S, T, U, V, W, X
                    hemisphere = "gov.nasa.worldwind.avkey.North";
                }
                else
                {
                    hemisphere = "gov.nasa.worldwind.avkey.South";
                }
                try
                {
                    // The zone is truncated to int. The WorldWind conversion reports a bad zone,
                    // hemisphere or easting/northing with IllegalArgumentException, which becomes
                    // a false result.
                    utmCoord = UTMCoord.fromUTM((int) zone, hemisphere, easting, northing);
                }
                catch (IllegalArgumentException x)
                {
                    return false;
                }
                latitude = utmCoord.getLatitude().getDegrees();
                longitude = utmCoord.getLongitude().getDegrees();
                // Splits the signed result back into a magnitude and a direction code, the form
                // the rest of the fragment keeps.
                latitudeDirection = (latitude >= 0) ? 1 : 2;
                longitudeDirection = (longitude >= 0) ? 1 : 2;
                latitude = Math.abs(latitude);
                longitude = Math.abs(longitude);
                valueSuccess = true;
                break;

            case 4:     // MGRS
                String reference;
                // e.g. "38TLM1234567890"

                reference = String.format("%02.0f",zone);
                reference += band;
                reference += square;
                // Zero-padded to five digits with rounding. For example, zone 8 gives "08", and an
                // easting of 1234.6 gives "01235".
                reference += String.format("%05.0f",easting);
                reference += String.format(DEFAULT_LOCALE, "%05.0f",northing);

                try
                {
                    // A null globe is passed to the WorldWind parser. Any exception from a
                    // malformed reference makes the method return false, leaving the previous
                    // latitude and longitude in place.
                    mgrsCoord = MGRSCoord.fromString(reference, null);
                }
                catch (Exception x)
                {
                    return false;
                }
                latitude = mgrsCoord.getLatitude().getDegrees();
                longitude = mgrsCoord.getLongitude().getDegrees();
                latitudeDirection = (latitude >= 0) ? 1 : 2;
                longitudeDirection = (longitude >= 0) ? 1 : 2;
                latitude = Math.abs(latitude); longitude = Math.abs(longitude);
                valueSuccess = true;
                break;
        }

        // A final bounds check on the magnitudes; a grid result above 90 or 180 degrees counts as
        // a failure.
        if ((latitude > 90.0) || (longitude > 180.0))
        {
            valueSuccess = false;
        }

        return valueSuccess;
    }

    /**
     * Reads the format preference, whose value is stored as text. When it differs from the last
     * one seen, the method clears both directions and every validity flag so that values entered
     * in another format are not used.
     */
    private void loadCoordinateFormat()
    {
        String value = preferences.getString("coordinates", "0");
        // A preference value that is not a number makes parseInt throw NumberFormatException.
        coordinateFormat = Integer.parseInt(value);
        if (coordinateFormat != previousCoordinateFormat)
        {
            previousCoordinateFormat = coordinateFormat;
            latitudeDirection = 0;
            longitudeDirection = 0;
            longitudeValid = false;
            latitudeValid = false;
            squareValid = false;
            bandValid = false;
            zoneValid = false;
            trueNorthValid = false;
            magneticValid = false;
        }
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Every later dialog and picker is built with this activity context.
        context = this.getActivity();

		Bundle param = getActivity().getIntent().getExtras();
		if (param != null)
        {
            extraParams = param.getBundle("extra_parms");
        }
        
        DecimalFormat formatter = new DecimalFormat("#0.0000");
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setDecimalSeparator('.');
        formatter.setDecimalFormatSymbols(symbols);

        // LocationProvider is a shared instance; the last-known fix may be null, and later steps
        // check for that.
        locationService = LocationProvider.getInstance();
        location = locationService.findLastKnownLocation();
        // A copy: updateBearings moves it to the entered point, which must not move the user's fix.
        if (location != null) location = new Location(location);
        preferences = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);
        // Must run before the UTM/MGRS preset below, because it sets the direction codes back to
        // 0.
        loadCoordinateFormat();

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenDensity = metrics.density;

        // Grid formats compute the directions in parseGridReference. Presetting them to 1 keeps
        // updateBearings and updateAddButtonState from stopping at the "unset" check before a grid
        // reference is parsed.
        if ((coordinateFormat == 3) || (coordinateFormat == 4))     // UTM or MGRS
        {
            longitudeDirection = 1;
            latitudeDirection = 1;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
    {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.bearing_entry_menu, menu);
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	// Inflates the layout, wires the geographic and heading fields and the buttons, restores
    	// saved state, and preloads values in edit or coords mode. Grid fields are wired later, in
    	// onResume.
    	rootView = (ViewGroup) inflater.inflate(R.layout.bearing_entry, container, false);

    	rootView.setBackgroundDrawable(AppUtils.createTiledBackground(context));
		
		// coordinate format layouts
		gcsLayout = rootView.findViewById(R.id.gcs_Layout);
		utmLayout = rootView.findViewById(R.id.utm_Layout);
		mgrsLayout = rootView.findViewById(R.id.mgrs_Layout);

        // Tag 0 marks latitude and tag 1 longitude; the heading fields take 2 and 3, and the grid
        // fields 5 to 9.
        latitudeText = (EditText) rootView.findViewById(R.id.latitude);
        latitudeText.setTag(Integer.valueOf(0));
        // TYPE_NULL keeps the soft keyboard away; the touch listener opens the coordinate keypad
        // instead.
        latitudeText.setInputType(InputType.TYPE_NULL);
        latitudeText.setHapticFeedbackEnabled(true);
        latitudeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    openLatitudeInput();
                    // Returning true on ACTION_DOWN consumes the gesture, so the field does not
                    // take normal text editing.
                    return true;
                }
                return false;
            }
        });

        longitudeText = (EditText) rootView.findViewById(R.id.longitude);
        longitudeText.setTag(Integer.valueOf(1));
        longitudeText.setInputType(InputType.TYPE_NULL);
        longitudeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    openLongitudeInput();
                    return true;
                }
                return false;
            }
        });

		magneticBearingText = (EditText) rootView.findViewById(R.id.magnetic_bearing);
		magneticBearingText.setTag(Integer.valueOf(2));
		magneticBearingText.setInputType(InputType.TYPE_NULL);
		magneticBearingText.setOnFocusChangeListener(focusListener);
		magneticBearingText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    // The keypad is seeded with the current magnetic heading and accepts 0.0 to
                    // 359.9 degrees.
                    NumericKeypadDialog dlg = new NumericKeypadDialog(context, "Magnetic Heading", magneticNorth, 0.0f, 359.9f, '\u00b0');
                    dlg.setValueListener(new NumericKeypadDialog.ValueListener()
                    {
                        @Override
                        public void onValueEntered(Float value)
                        {
                            magneticNorth = value;
                            magneticBearingText.setText(String.format(DEFAULT_LOCALE, "%1.1f",magneticNorth));
                            magneticValid = true;
                            // Marks magnetic as the latest input so that updateBearings derives
                            // true from it.
                            inputSource = 1;
                            updateBearings();
                            updateAddButtonState();
                        }
                    });
                    return true;
                }
                return false;
            }
        });
		
		trueNorthBearingText = (EditText) rootView.findViewById(R.id.true_north_bearing);
		trueNorthBearingText.setTag(Integer.valueOf(3));
		trueNorthBearingText.setInputType(InputType.TYPE_NULL);
		trueNorthBearingText.setOnFocusChangeListener(focusListener);
        trueNorthBearingText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                    NumericKeypadDialog dlg = new NumericKeypadDialog(context, "True North Heading", trueNorth, 0.0f, 359.9f, '\u00b0');
                    dlg.setValueListener(new NumericKeypadDialog.ValueListener()
                    {
                        @Override
                        public void onValueEntered(Float value)
                        {
                            trueNorth = value;
                            trueNorthBearingText.setText(String.format(DEFAULT_LOCALE, "%1.1f",trueNorth));
                            trueNorthValid = true;
                            // Marks true as the latest input so that updateBearings derives
                            // magnetic from it.
                            inputSource = 2;
                            updateBearings();
                            updateAddButtonState();
                        }
                    });
                	return true;
                }
                return false;
            }
        });

        addButton = (Button) rootView.findViewById(R.id.addButton);
        // Starts disabled; updateAddButtonState or the edit/coords preload enables it.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Without a known fix there is no declination, so Add does nothing and the screen
                // stays open.
                if (location == null)
                {
                    return;
                }
                // Must run before either branch, since both read latLng and declination from it.
                updateCoordinates();
                if (extraParams != null && extraParams.containsKey("bearing_set_index"))
                {
                    bearingSetIndex = extraParams.getInt("bearing_set_index");

                    int defaultBearingColor = 4;
                    // The "map_color" preference is stored as text and parsed, with 4 as the
                    // default.
                    final int color = Integer.parseInt(preferences.getString("map_color", String.valueOf(defaultBearingColor)));

                    // The edited bearing keeps its original date and time, taken from
                    // storedBearing, while position, heading, declination and color are replaced.
                    NavigationPoint bearing = new NavigationPoint(latLng,trueNorth,
                            declination, storedBearing.getDateTime(),color);
                    CrosspointManager.getInstance().replaceBearing(bearingSetIndex, bearing);
                }
                else
                {
                    // A new bearing goes out as a local broadcast. The bundle carries the signed
                    // position, declination, true heading and the current time in milliseconds.
                    Bundle bundle      = new Bundle();
                    bundle.putDouble("latitude",         latLng.latitude);
                    bundle.putDouble("longitude",         latLng.longitude);
                    bundle.putFloat("declination",      declination);
                    bundle.putFloat("heading",           trueNorth);
                    bundle.putLong("date_time",         new Date().getTime());

                    Intent addIntent = new Intent("add_bearing");
                    addIntent.putExtra("extra_parms", bundle);

                    // notify listeners through a local broadcast
                    LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                    broadcaster.sendBroadcast(addIntent);
                }
                // Both paths close the host activity after saving.
                getActivity().finish();
            }
        });
        
		Button cancelButton = (Button) rootView.findViewById(R.id.cancelButton);
		// Focus starts on Cancel rather than a heading field, so the heading focus listener does
		// not fire until the user moves focus.
		cancelButton.requestFocus();
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().finish();
			}    	
		});

        invertHeadingLayout = (RelativeLayout) rootView.findViewById(R.id.invertHeadingLayout);
        Button invertHeadingButton = (Button) invertHeadingLayout.findViewById(R.id.invertHeadingButton);
        invertHeadingButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                // Turns both headings by 180 degrees; for example, true 10 becomes 190 before
                // normalizing.
                magneticNorth = AppUtils.normalizeDegrees(magneticNorth + 180.0f);
                trueNorth = AppUtils.normalizeDegrees(trueNorth + 180.0f);
                magneticBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f",AppUtils.normalizeDegrees(magneticNorth)) + "\u00b0");
                trueNorthBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f",AppUtils.normalizeDegrees(trueNorth)) + "\u00b0");
            }
        });

        // setupActionBar returns the bar used below to set the edit-mode title.
        actionBar = AppUtils.setupActionBar(getActivity());

		setHasOptionsMenu(true);
          
	    // Restoring here, after addButton exists, lets restoreState update the button. Edit and
	    // coords preloads below override the restored values.
	    if (savedInstanceState != null)
	    {
	    	restoreState(savedInstanceState);
	    }

        if (extraParams != null)
        {
        	if (extraParams.containsKey("bearing_set_index"))
			{
		        actionBar.setTitle(getString(R.string.edit_bearing_title));
        		addButton.setText(getString(R.string.save));
        		invertHeadingLayout.setVisibility(View.VISIBLE);
        		bearingSetIndex = extraParams.getInt("bearing_set_index");
        		// The bearing at bearingSetIndex supplies the start point, heading and
        		// declination; it is kept for its date and time on Save.
        		storedBearing = CrosspointManager.getInstance().getBearing(bearingSetIndex);
                LatLng position = storedBearing.getStartPoint();
			    latitude = position.latitude;
			    longitude = position.longitude;
			    declination = storedBearing.getDeclination();
			    trueNorth = storedBearing.getHeading();
                // Magnetic is stored here unnormalized, so true 10 with declination 15 gives -5.
                // The display below passes it through normalizeDegrees.
                magneticNorth = trueNorth - declination;
        	}
			else if (extraParams.containsKey("coords"))
			{
				Bundle coords = extraParams.getBundle("coords");
			    latitude    = coords.getDouble("latitude");
			    longitude   = coords.getDouble("longitude");
			    // The declination is stored as a double in the "coords" bundle and narrowed to
			    // float here.
			    declination = (float) coords.getDouble("declination");
			}
        	
            // Preloaded positions arrive signed and are split into magnitude and direction code,
            // the same form the keypad handlers use.
            latitudeDirection = (latitude >= 0.0) ? 1 : 2;
            longitudeDirection = (longitude >= 0.0) ? 1 : 2;
            latitude = Math.abs(latitude);
            longitude = Math.abs(longitude);

            String text;
            // Only the geographic formats fill the text here. In UTM or MGRS the position text
            // stays empty, while the validity flags below are still set.
            switch (coordinateFormat)
            {
                case 0:     // decimal degrees
                    NumberFormat formatter = NumberFormat.getInstance();
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(5);
                    text = formatter.format(Math.abs(latitude));
                    text += "\u00b0";
                    if (latitudeDirection == 1)
                    {
                        text += " N";
                    }
                    else
                    {
                        text += " S";
                    }
                    latitudeText.setText(text);
                    break;

                case 1:     // degrees, minutes, seconds
                {
                    double lat = latitude;
                    if (latitudeDirection == 2)
                    {
                        lat = -latitude;
                    }
                    text = AppUtils.toDegreesMinutesSeconds(lat, 0);
                    latitudeText.setText(text);
                    break;
                }

                case 2:     // degrees, decimal minutes
                {
                    double lat = latitude;
                    if (latitudeDirection == 2)
                    {
                        lat = -latitude;
                    }
                    text = AppUtils.toDegreesMinutes(lat, 0);
                    latitudeText.setText(text);
                    break;
                }
            }

            switch (coordinateFormat)
            {
                case 0:     // decimal degrees
                    NumberFormat formatter = NumberFormat.getInstance();
                    formatter.setMinimumFractionDigits(0);
                    formatter.setMaximumFractionDigits(5);
                    text = formatter.format(Math.abs(longitude));
                    text += "\u00b0";
                    if (longitudeDirection == 1)
                    {
                        text += " E";
                    }
                    else
                    {
                        text += " W";
                    }
                    longitudeText.setText(text);
                    break;

                case 1:     // degrees, minutes, seconds
                {
                    double lon = longitude;
                    if (longitudeDirection == 2)
                    {
                        lon = -longitude;
                    }
                    text = AppUtils.toDegreesMinutesSeconds(lon, 1);
                    longitudeText.setText(text);
                    break;
                }

                case 2:     // degrees, decimal minutes
                {
                    double lon = longitude;
                    if (longitudeDirection == 2)
                    {
                        lon = -longitude;
                    }
                    text = AppUtils.toDegreesMinutes(lon, 1);
                    longitudeText.setText(text);
                    break;
                }
            }

	      // Both headings are shown through normalizeDegrees; a magnetic value stored as negative
	      // still displays through it.
	      magneticBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f",AppUtils.normalizeDegrees(magneticNorth)) + "\u00b0");
	      trueNorthBearingText.setText(String.format(DEFAULT_LOCALE, "%3.1f",AppUtils.normalizeDegrees(trueNorth)) + "\u00b0");	      
	      // A preloaded position and heading are complete, so every flag is set and Add is enabled
	      // directly without calling updateAddButtonState.
	      latitudeValid = true;
	      longitudeValid = true;
	      magneticValid = true;
	      trueNorthValid = true;
	      zoneValid = true;
	      bandValid = true;
	      squareValid = true;
          zoneEntered = true;
	      squareEntered = true;
          addButton.setEnabled(true);
        }

	    return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Home finishes the activity and then reaches the final return false; settings and info
        // open their activities and report the item as handled.
        switch (item.getItemId())
        {
            case android.R.id.home:
                getActivity().finish();
                break;

			case R.id.menu_settings:
                Intent intent = new Intent(getActivity(), SettingsActivity.class);
                startActivity(intent);
				return true;

			case R.id.menu_info:
				Intent info = new Intent(getActivity(), InfoActivity.class);
                startActivity(info);
				return true;

			default:
				return false;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
      super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Uses the format read in onCreate; returning from settings does not read the preference
        // again. This method runs on every resume, so it sets the grid flags again each time.
        switch (coordinateFormat)
        {
            case 0:     // decimal degrees
            case 1:     // degrees, minutes, seconds
            case 2:     // degrees, decimal minutes
                switch (coordinateFormat)
                {
                    case 0:
                        latitudeText.setHint(R.string.dd_latitude_hint);
                        longitudeText.setHint(R.string.dd_longitude_hint);
                        break;

                    case 1:
                        latitudeText.setHint(R.string.dms_latitude_hint);
                        longitudeText.setHint(R.string.dms_longitude_hint);
                        break;

                    case 2:
                        latitudeText.setHint(R.string.ddm_latitude_hint);
                        longitudeText.setHint(R.string.ddm_longitude_hint);
                        break;
                }

                gcsLayout.setVisibility(View.VISIBLE);
                utmLayout.setVisibility(View.GONE);
                mgrsLayout.setVisibility(View.GONE);

                // Geographic formats have no zone, band or square, so these flags are held true
                // and do not block Add.
                zoneValid = true;
                bandValid = true;
                squareValid = true;

                break;

            case 3:     // UTM
                utmLayout.setVisibility(View.VISIBLE);
                gcsLayout.setVisibility(View.GONE);
                mgrsLayout.setVisibility(View.GONE);

                // The UTM and MGRS layouts have their own field views, so each format looks up its
                // own easting, northing, zone and band views and attaches new listeners.
                eastingText = (EditText) rootView.findViewById(R.id.utmEasting);
                eastingText.setTag(Integer.valueOf(5));
                eastingText.setInputType(InputType.TYPE_NULL);
                eastingText.setHapticFeedbackEnabled(true);
                eastingText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            openEastingInput();
                            return true;
                        }
                        return false;
                    }
                });

                northingText = (EditText) rootView.findViewById(R.id.utmNorthing);
                northingText.setTag(Integer.valueOf(6));
                northingText.setInputType(InputType.TYPE_NULL);
                northingText.setHapticFeedbackEnabled(true);
                northingText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            openNorthingInput();
                            return true;
                        }
                        return false;
                    }
                });

                zoneText = (EditText) rootView.findViewById(R.id.utmZone);
                zoneText.setTag(Integer.valueOf(7));
                zoneText.setInputType(InputType.TYPE_NULL);
                zoneText.setOnFocusChangeListener(focusListener);
                zoneText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            showZonePicker(zoneText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

                bandText = (EditText) rootView.findViewById(R.id.utmBand);
                bandText.setTag(Integer.valueOf(8));
                bandText.setInputType(InputType.TYPE_NULL);
                bandText.setOnFocusChangeListener(focusListener);
                bandText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            showBandPicker(bandText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

                setFieldTags(coordinateFormat);

                // UTM needs a zone and a band picked, but has no square, so the square flag is
                // true.
                zoneValid = false;
                bandValid = false;
                squareValid = true;

                break;

            case 4:     // MGRS
                mgrsLayout.setVisibility(View.VISIBLE);
                gcsLayout.setVisibility(View.GONE);
                utmLayout.setVisibility(View.GONE);

                eastingText = (EditText) rootView.findViewById(R.id.mgrsEasting);
                eastingText.setTag(Integer.valueOf(5));
                eastingText.setInputType(InputType.TYPE_NULL);
                eastingText.setHapticFeedbackEnabled(true);
                eastingText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            openEastingInput();
                            return true;
                        }
                        return false;
                    }
                });

                northingText = (EditText) rootView.findViewById(R.id.mgrsNorthing);
                northingText.setTag(Integer.valueOf(6));
                northingText.setInputType(InputType.TYPE_NULL);
                northingText.setHapticFeedbackEnabled(true);
                northingText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            openNorthingInput();
                            return true;
                        }
                        return false;
                    }
                });

                zoneText = (EditText) rootView.findViewById(R.id.mgrsZone);
                zoneText.setTag(Integer.valueOf(7));
                zoneText.setInputType(InputType.TYPE_NULL);
                zoneText.setOnFocusChangeListener(focusListener);
                zoneText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            showZonePicker(zoneText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

                bandText = (EditText) rootView.findViewById(R.id.mgrsBand);
                bandText.setTag(Integer.valueOf(8));
                bandText.setInputType(InputType.TYPE_NULL);
                bandText.setOnFocusChangeListener(focusListener);
                bandText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            showBandPicker(bandText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

                squareText = (EditText) rootView.findViewById(R.id.mgrsSquare);
                squareText.setTag(Integer.valueOf(9));
                squareText.setInputType(InputType.TYPE_NULL);
                // Disabled until a zone is picked. The zone Done handler enables it once
                // squareLetters holds the matching column set.
                squareText.setEnabled(false);
                squareText.setOnFocusChangeListener(focusListener);
                squareText.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                            showSquarePicker(squareText.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });
                
                setFieldTags(coordinateFormat);
                
                // MGRS needs all three of zone, band and square picked before Add can be enabled.
                zoneValid = false;
                bandValid = false;
                squareValid = false;

                break;

        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
		// Writes the keys that restoreState reads back.
		bundle.putString("band", band);
	    bundle.putString("square", square);
	    bundle.putDouble("easting", easting);
	    bundle.putDouble("northing", northing);
	    bundle.putDouble("latitude", latitude);
	    bundle.putDouble("longitude", longitude);
	    bundle.putFloat("zone", zone);
	    bundle.putFloat("magnetic_north", magneticNorth);
	    bundle.putFloat("true_north", trueNorth);
        bundle.putInt("latitude_direction", latitudeDirection);
        bundle.putInt("longitude_direction", longitudeDirection);
	    bundle.putBoolean("latitude_valid", latitudeValid);
	    bundle.putBoolean("longitude_valid", longitudeValid);
	    bundle.putBoolean("zone_valid", zoneValid);
	    bundle.putBoolean("band_valid", bandValid);
	    bundle.putBoolean("square_valid", squareValid);
        bundle.putBoolean("zone_entered", zoneEntered);
	    bundle.putBoolean("square_entered", squareEntered);
	    bundle.putBoolean("magnetic_valid", magneticValid);
	    bundle.putBoolean("true_north_valid", trueNorthValid);
	    bundle.putInt("input_source", inputSource);
    }
}
