/*
 * Runs the settings screen: it loads the preference layout from XML into a private preferences
 * file named in onCreate, keeps each preference's summary text in step with its stored value, and
 * drives the Datatrax Bluetooth connection button. onCreate migrates an old rotation key,
 * configures Datatrax, calls each summary updater once and then listens for changes;
 * onSharedPreferenceChanged sends each changed key back to the same updaters. A local broadcast
 * receiver, registered in onResume and removed in onPause, turns connection broadcasts into button
 * text and a stored "datatrax_state". The fields metricUnits, sensorsPresent, datatraxSupported,
 * connectionState and passwordRequired carry state between these methods, so configureDatatrax and
 * updateUnitsSummary must run before the updaters that read their flags.
 */
package com.welmeto.sigtrax.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.navigation.BleConnection;
import com.welmeto.sigtrax.navigation.BluetoothHelper;
import com.welmeto.sigtrax.ui.IabStoreActivity;
import com.welmeto.sigtrax.ui.InfoActivity;
import com.welmeto.sigtrax.util.AppUtils;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.SigTraxLog;
import com.welmeto.sigtrax.widgets.HeadingKeypadPreference;
import com.welmeto.sigtrax.widgets.SeekBarPreference;
import com.welmeto.sigtrax.widgets.UsernamePreference;

@SuppressWarnings("deprecation")

public class SettingsActivity
		extends
			PreferenceActivity
		implements
			SharedPreferences.OnSharedPreferenceChangeListener {
	private static final String		TAG						= SigTraxLog
																	.classTag(SettingsActivity.class);

	/**
	 * Both fields are set to this activity in onCreate; the anonymous listeners and dialog
	 * builders use them in place of the outer instance.
	 */
	private Context					activityContext;
	private Activity				activity;
	/**
	 * Shared connection object taken from BleConnection.getInstance(); throughout this class a
	 * getConnectionState() result of 6 is treated as connected.
	 */
	private BleConnection			bleConnection;
	/**
	 * Lists the five action strings that bleStateReceiver handles; it is built in onCreate and
	 * used on every onResume.
	 */
	private IntentFilter			intentFilter;

	/**
	 * Local button state, paired with the button text set beside it: 1 goes with disconnected or
	 * disconnecting, 2 with scanning, 4 with connecting and 6 with connected.
	 */
	private int						connectionState			= 1;

	private LocalBroadcastManager	localBroadcastManager;
	private PreferenceManager		preferenceManager;
	private SharedPreferences		sharedPreferences;

	/**
	 * Created in onCreate; it receives the username dialog result and returns the next value of
	 * passwordRequired.
	 */
	private AccountSettingsController	usernameHandler;
	/**
	 * Set only by updateUnitsSummary, from "units" equal to "0"; the two crosspoint formatters
	 * read it, so units must be evaluated before them.
	 */
	private boolean					metricUnits				= true;
	private boolean
			// Selects the registration or the password dialog layout
			passwordRequired = MapConstants.FALSE_FLAG;

	/**
	 * datatraxSupported starts false and only configureDatatrax sets it to true, so the five
	 * Datatrax summary methods return early until that call has run.
	 */
	private boolean
			// False when the device reports no sensors
			sensorsPresent = true,
			// False when Datatrax is not available
			datatraxSupported = false;

	/**
	 * Maps each connection broadcast to button text and connectionState, stores that state, then
	 * locks or unlocks the format list from bleConnection's own state.
	 */
	private BroadcastReceiver		bleStateReceiver		= new BroadcastReceiver() {
																@Override
																public void onReceive(Context context, Intent intent) {
																	Bundle extras;

																	SettingsButtonPreference dataTraxPreference = (SettingsButtonPreference) preferenceManager
																			.findPreference("datatrax");
																	String action = intent.getAction();

																	// Only the five actions in intentFilter reach this
																	// receiver; an action matching no case would leave
																	// connectionState as it was, and that value would
																	// still be saved below.
																	switch (action) {
																		case "connecting" :
																			// "connecting" and "connected" expect a nested
																			// bundle under "extra_parms" that holds "name", plus
																			// "version" for "connected"; if it is missing,
																			// getBundle returns null and the next line throws.
																			extras = intent.getExtras().getBundle("extra_parms");
																			dataTraxPreference.setButtonText("Connecting to "
																					+ extras.getString("name"));
																			dataTraxPreference.setStatusText(context.getString(R.string.ble_connecting_summary));
																			connectionState = 4;
																			break;
																		case "connected" :
																			extras = intent.getExtras().getBundle("extra_parms");
																			dataTraxPreference
																					.setButtonText(context.getString(R.string.ble_connected_title,
																							extras.getString("name"), extras.getString("version")));
																			dataTraxPreference.setStatusText(context.getString(R.string.ble_connected_summary));
																			connectionState = 6;
																			break;
																		// A failure resets the button to the disconnected
																		// text like "lost" does, and also shows the failure
																		// dialog.
																		case "failed" :
																			connectionState = 1;
																			dataTraxPreference.setButtonText(context.getString(R.string.ble_disconnected_title));
																			dataTraxPreference.setStatusText(context.getString(R.string.ble_disconnected_summary));
																			// The failure dialog is created through
																			// runOnUiThread, so it is built on the UI thread.
																			activity.runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					showConnectionFailedDialog();
																				}
																			});
																			break;
																		// "lost" and "disconnected" share one branch and
																		// show no dialog.
																		case "lost" :
																		case "disconnected" :
																			dataTraxPreference.setButtonText(context.getString(R.string.ble_disconnected_title));
																			dataTraxPreference.setStatusText(context.getString(R.string.ble_disconnected_summary));
																			connectionState = 1;
																			break;
																	}

																	// Save State
																	SharedPreferences.Editor	editor = sharedPreferences.edit();
																	editor.putInt("datatrax_state", connectionState);
																	editor.commit();

																	// Enable editing of Datatrax format if disconnected
																	ListPreference listPreference = (ListPreference) preferenceManager
																			.findPreference("datatrax_format");
																	// The format list follows bleConnection's reported
																	// state, not the local connectionState, so it stays
																	// locked only while the link is actually connected.
																	if (bleConnection.getConnectionState() == 6) {
																		listPreference.setEnabled(false);
																	} else {
																		listPreference.setEnabled(true);
																	}

																}
															};

	/**
	 * Sets up the Datatrax connection preference.
	 */
	private void configureDatatrax() {

		// Get Key references
		final SettingsButtonPreference dataTraxPreference = (SettingsButtonPreference) preferenceManager
				.findPreference("datatrax");
		// The category is found through the button's dependency key, so the XML must name the
		// category as the button's dependency.
		PreferenceCategory dataTraxCategory = (PreferenceCategory) findPreference(dataTraxPreference.getDependency());

		// Datatrax requires a usable Bluetooth adapter and the Datatrax purchase
		if (BluetoothHelper.getBluetoothState(activityContext) == 0
				&& Keychain.getIabDtFlag()) {
			datatraxSupported = true;

			// Toggles the Datatrax connection
			dataTraxPreference.setClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The purchase flag is checked again at tap time, not only when the listener
					// is set up.
					if (!Keychain.getIabDtFlag()) {
						showDatatraxPurchaseDialog();
						return;
					}
					if (!BluetoothHelper.isBluetoothEnabled(activityContext)) {
						showBluetoothDisabledDialog();

					} else {
						// Whether the link is connected is read from bleConnection; whether a scan
						// is running is read from the local connectionState.
						if (bleConnection.getConnectionState() == 6) {
							bleConnection.disconnect();
							dataTraxPreference.setButtonText(activityContext.getString(R.string.ble_disconnecting_title));
							dataTraxPreference.setStatusText(activityContext.getString(R.string.ble_disconnecting_summary));
							// The button shows the disconnecting text until a later "disconnected"
							// or "lost" broadcast, if one arrives, replaces it with the
							// disconnected text.
							connectionState = 1;
						} else {
							if (connectionState == 2) {
								bleConnection.stopScan();
								dataTraxPreference.setButtonText(activityContext.getString(R.string.ble_disconnected_title));
								dataTraxPreference.setStatusText(activityContext.getString(R.string.ble_disconnected_summary));
								connectionState = 1;
							} else {
								bleConnection.startScan();
								dataTraxPreference.setButtonText(activityContext.getString(R.string.ble_scanning_title));
								dataTraxPreference.setStatusText(activityContext.getString(R.string.ble_scanning_summary));
								connectionState = 2;
							}
						}

					}
				}
			});

			// Enable editing of Datatrax format if disconnected
			ListPreference listPreference = (ListPreference) preferenceManager.findPreference("datatrax_format");
			// Sets the starting lock on the format list when the screen opens; later changes come
			// from the receiver.
			if (bleConnection.getConnectionState() == 6) {
				listPreference.setEnabled(false);
			} else {
				listPreference.setEnabled(true);
			}

		} else {
			// Disable the Datatrax category when it is not available
			dataTraxCategory.setEnabled(false);
			dataTraxCategory.setShouldDisableView(true);
		}
	}

	/**
	 * The stored value is parsed as an integer and used as an index into the entries. The entry
	 * values must therefore be "0" to "n-1", in the same order as the entries; for example, value
	 * "1" picks the second entry. A non-numeric value throws NumberFormatException.
	 */
	private void updateMapColorSummary() {
		ListPreference colorPreference = (ListPreference) preferenceManager.findPreference("map_color");

		int selected = Integer.parseInt(colorPreference.getValue());

		colorPreference.setSummary(getString(R.string.map_color_summary) + "\n" + colorPreference.getEntries()[selected].toString());
	}

	/**
	 * Maps 0 to DD, 1 to DMS, 2 to DDM, 3 to UTM and 4 to MGRS; any other value leaves the summary
	 * empty.
	 */
	private void updateCoordinatesSummary() {
		ListPreference coordinatesPreference = (ListPreference) preferenceManager.findPreference("coordinates");

		String summary = "";
		int selected = Integer.parseInt(coordinatesPreference.getValue());

		switch (selected) {
			case 0 :
				summary = getString(R.string.coordinates_dd);
				break;

			case 1 :
				summary = getString(R.string.coordinates_dms);
				break;

			case 2 :
				summary = getString(R.string.coordinates_ddm);
				break;

			case 3 :
				summary = getString(R.string.coordinates_utm);
				break;

			case 4 :
				summary = getString(R.string.coordinates_mgrs);
				break;
			default :
				break;
		}
		coordinatesPreference.setSummary(summary);
	}

	/**
	 * Rebuilds the maximum crosspoint entries each call. The options are read as kilometres and
	 * scaled by 0.6213712 for miles, with two decimals; for example, an option "10" reads "10.00
	 * km" in metric and "6.21 mi" otherwise.
	 */
	private void updateCrosspointMaxSummary() {
		ListPreference crosspointPreference = (ListPreference) preferenceManager.findPreference("crosspoint_max");
		float conversionFactor = 1.0F;
		String unit = getString(R.string.km);
		if (!metricUnits) {
			unit = getString(R.string.mi);
			conversionFactor = 0.6213712F;
		}

		String[] crosspointMaxStringValues = getResources().getStringArray(R.array.crosspoint_max_options);
		String[] crosspointMaxEntries = new String[crosspointMaxStringValues.length];

		for (int i = 0; i < crosspointMaxStringValues.length; i++) {
			float dValue = Float.parseFloat(crosspointMaxStringValues[i]) * conversionFactor;
			// Formatting uses MapConstants.DEFAULT_LOCALE rather than the device locale.
			crosspointMaxEntries[i] = String.format(MapConstants.DEFAULT_LOCALE, "%1.2f", dValue) + " " + unit;
		}
		// Only the display entries are replaced; the entry values stay as they were, so the stored
		// index still selects the same option.
		crosspointPreference.setEntries(crosspointMaxEntries);

		// Update summary settings
		int current = Integer.parseInt(crosspointPreference.getValue());
		crosspointPreference.setSummary(crosspointPreference.getEntries()[current].toString());
	}

	/**
	 * Rebuilds the minimum crosspoint entries each call. In metric a value is shown whole with
	 * "m", so an option "250" reads "250 m". Otherwise it is shown in miles with two decimals.
	 */
	private void updateCrosspointMinSummary() {
		ListPreference crosspointPreference = (ListPreference) preferenceManager.findPreference("crosspoint_min");
		float conversionFactor = 1.0F;
		String unit = "m";
		String stringFormat = "%1.0f";

		if (!metricUnits) {
			// Converts the stored metres to miles; for example, "250" gives 0.1553 and reads "0.16
			// mi".
			conversionFactor = 0.0006213712F;
			unit = getString(R.string.mi);
			stringFormat = "%1.2f";
		}

		String[] crosspointMinStringValues = getResources().getStringArray(R.array.crosspoint_min_options);
		String[] crosspointMinEntries = new String[crosspointMinStringValues.length];

		for (int i = 0; i < crosspointMinStringValues.length; i++) {
			float dValue = Float.parseFloat(crosspointMinStringValues[i]);
			crosspointMinEntries[i] = String.format(MapConstants.DEFAULT_LOCALE, stringFormat, (dValue * conversionFactor)) + " " + unit;
		}
		crosspointPreference.setEntries(crosspointMinEntries);

		// Update summary settings
		int current = Integer.parseInt(crosspointPreference.getValue());
		crosspointPreference.setSummary(crosspointPreference.getEntries()[current].toString());
	}

	/**
	 * Value 0 means a static reference and is the only case that enables the static heading field;
	 * 1 is mobile and 2 is true. Any other value leaves the summary empty and the heading field
	 * disabled.
	 */
	private void updateBearingReferenceSummary() {
		if (!datatraxSupported) {
			return;
		}
		ListPreference referencePreference = (ListPreference) preferenceManager.findPreference("datatrax_bearing_reference");
		String summary = "";
		int current = Integer.parseInt(referencePreference.getValue());
		boolean enableStaticHeading = false;

		HeadingKeypadPreference headingPreference = (HeadingKeypadPreference) preferenceManager
				.findPreference("datatrax_static_heading");

		Resources res = activityContext.getResources();

		switch (current) {
			case 1 :
				summary = res.getString(R.string.datatrax_reference_mobile);
				break;
			case 0 :
				summary = res.getString(R.string.datatrax_reference_static);
				enableStaticHeading = true;
				break;
			case 2 :
				summary = res.getString(R.string.datatrax_reference_true);
				break;
		}
		referencePreference.setSummary(summary);
		headingPreference.setEnabled(enableStaticHeading);
	}

	/**
	 * The summary is the label at the seek bar's progress, so the progress must stay within the
	 * label array.
	 */
	private void updateCourseDeltaSummary() {
		if (!datatraxSupported) {
			return;
		}
		SeekBarPreference seekbarPreference = (SeekBarPreference) preferenceManager.findPreference("datatrax_course_delta");
		int index = seekbarPreference.getProgress();
		seekbarPreference.setSummary(seekbarPreference.getValueLabels()[index]);
	}

	/**
	 * This method can only disable the format list, never enable it; configureDatatrax and the
	 * receiver are the places that enable it again.
	 */
	private void updateDatatraxFormatSummary() {
		if (!datatraxSupported) {
			return;
		}
		ListPreference formatPreference = (ListPreference) preferenceManager.findPreference("datatrax_format");

		int selected = Integer.parseInt(formatPreference.getValue());

		formatPreference.setSummary(formatPreference.getEntries()[selected].toString());
		// Disable editing of Datatrax format while connected
		if (bleConnection.getConnectionState() == 6) {
			formatPreference.setEnabled(false);
		}
	}

	/**
	 * The label at the current progress is shown as the summary and also parsed as an integer into
	 * the separate "_value" key, so every label must be numeric.
	 */
	private void updateSampleIntervalSummary() {
		if (!datatraxSupported) {
			return;
		}
		SeekBarPreference intervalPreference = (SeekBarPreference) preferenceManager
				.findPreference("datatrax_sample_interval");
		intervalPreference.setSummary(intervalPreference.getValueLabels()[intervalPreference.getProgress()]);
		// Write value to sharedPreferences
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("datatrax_sample_interval_value",
				Integer.parseInt(intervalPreference.getValueLabels()[intervalPreference.getProgress()].toString()));
		// Suspend the listener while committing
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		editor.commit();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Works the same way as the sample interval: it shows the label at the current progress and
	 * stores the parsed label under "datatrax_smoothing_level_value".
	 */
	private void updateSmoothingLevelSummary() {
		if (!datatraxSupported) {
			return;
		}
		SeekBarPreference smoothingPreference = (SeekBarPreference) preferenceManager
				.findPreference("datatrax_smoothing_level");
		smoothingPreference.setSummary(smoothingPreference.getValueLabels()[smoothingPreference.getProgress()]);
		// Write value to sharedPreferences
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putInt("datatrax_smoothing_level_value",
				Integer.parseInt(smoothingPreference.getValueLabels()[smoothingPreference.getProgress()].toString()));
		// Suspend the listener while committing
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		editor.commit();
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);

	}

	/**
	 * Works the same way as the map colour summary: the value is an index into the entries, shown
	 * after a fixed line of text.
	 */
	private void updateGuidelineColorSummary() {
		ListPreference colorPreference = (ListPreference) preferenceManager.findPreference("guideline_color");

		int selected = Integer.parseInt(colorPreference.getValue());

		colorPreference.setSummary(getString(R.string.guideline_color_summary) + "\n" + colorPreference.getEntries()[selected].toString());
	}

	/**
	 * Reads the raw stored string with "2" (normal) as the default instead of asking the
	 * preference. 0 is fast, 1 medium, 2 normal and 3 slow, and the sensor rate strings are
	 * reused; any other value gives an empty summary.
	 */
	private void updateLocationRateSummary() {
		ListPreference rateListPreference = (ListPreference) preferenceManager.findPreference("location_rate");
		String summary = "";
		int rate = Integer.parseInt(sharedPreferences.getString("location_rate", "2"));
		switch (rate) {
			case 0 :
				summary = getString(R.string.sensor_rate_fast);
				break;
			case 1 :
				summary = getString(R.string.sensor_rate_medium);
				break;
			case 2 :
				summary = getString(R.string.sensor_rate_normal);
				break;
			case 3 :
				summary = getString(R.string.sensor_rate_slow);
				break;
		}
		rateListPreference.setSummary(summary);
	}

	/**
	 * The stored value indexes the entries directly, as in the colour summaries.
	 */
	private void updateMapTypeSummary() {
		ListPreference mapTypePreference = (ListPreference) preferenceManager.findPreference("map_type");

		int selected = Integer.parseInt(mapTypePreference.getValue());

		mapTypePreference.setSummary(mapTypePreference.getEntries()[selected].toString());
	}

	/**
	 * A value of "0" selects the guideline text and any other value the map text; the method also
	 * rebuilds the minimum crosspoint entries.
	 */
	private void updateRotationComponentSummary() {
		ListPreference rotationComponentPreference = (ListPreference) preferenceManager.findPreference("rotation_component");
		boolean isGuideline = rotationComponentPreference.getValue().compareTo("0") == 0;

		rotationComponentPreference.setSummary(isGuideline
				? getString(R.string.rotation_component_summary_guideline)
				: getString(R.string.rotation_component_summary_map));

		// Update minimum crosspoint summary
		updateCrosspointMinSummary();
	}

	private void updateRotationSourceSummary() {
		ListPreference compassPreference = (ListPreference) preferenceManager.findPreference("rotation_source");
		String summary = "";
		// The value is parsed before the lists are swapped. With sensors, 0 is compass, 1 is
		// manual and 2 is shuttle, and the value is used as is.
		int rotationSourceValue = Integer.parseInt(compassPreference.getValue());
		if (!sensorsPresent) {
			// Without sensors, the entries and values are replaced with the no-compass arrays, and
			// the stored index is shifted up by one below so that it lands on the same cases.
			compassPreference.setEntries(getResources().getStringArray(R.array.rotation_source_options_no_compass));
			compassPreference.setEntryValues(getResources().getStringArray(R.array.rotation_source_option_index_no_compass));
			int intValue = Integer.valueOf(compassPreference.getValue());

			boolean hasNoCompassKey = sharedPreferences.getBoolean("no_compass_key", false);

			// The first time through, a stored value above 0 is moved down by one and
			// "no_compass_key" records that the remap was done. For example, a stored "2" becomes
			// "1" and the summary still shows case 2. A stored "0" is not remapped, and later
			// passes map it to case 1 through the flag.
			if (!hasNoCompassKey) {
				final SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putBoolean("no_compass_key", true);
				editor.apply();
				if (intValue > 0) {
					intValue--;

					// setValue persists the value; the listener is suspended so the write does not
					// call this method again through the "rotation_source" branch.
					sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
					compassPreference.setValue(String.format("%d", intValue));
					sharedPreferences.registerOnSharedPreferenceChangeListener(this);
				}
				rotationSourceValue = intValue + 1;
			} else {
				// After the first pass, the stored no-compass index is shifted up by one, so a
				// stored "1" shows the shuttle text.
				rotationSourceValue++;
			}
		}

		switch (rotationSourceValue) {
			case 0 :
				summary = getString(R.string.rotation_source_summary_compass);
				break;
			case 1 :
				summary = getString(R.string.rotation_source_summary_manual);
				break;
			case 2 :
				summary = getString(R.string.rotation_source_summary_shuttle);
				break;
		}

		compassPreference.setSummary(summary);

	}

	/**
	 * Same mapping and "2" default as the location rate, but on its own key; without sensors the
	 * list is disabled, and this method never enables it again.
	 */
	private void updateSensorRateSummary() {
		ListPreference rateListPreference = (ListPreference) preferenceManager.findPreference("sensor_rate");
		String summary = "";
		int rate = Integer.parseInt(sharedPreferences.getString("sensor_rate", "2"));
		switch (rate) {
			case 0 :
				summary = getString(R.string.sensor_rate_fast);
				break;
			case 1 :
				summary = getString(R.string.sensor_rate_medium);
				break;
			case 2 :
				summary = getString(R.string.sensor_rate_normal);
				break;
			case 3 :
				summary = getString(R.string.sensor_rate_slow);
				break;
		}
		rateListPreference.setSummary(summary);
		if (!sensorsPresent) {
			rateListPreference.setEnabled(false);
		}
	}

	/**
	 * The null check skips all of this when the layout has no username preference. With no
	 * Traxteam purchases, the whole category is disabled before the filter, listener or summary is
	 * set.
	 */
	private void updateTraxteamUsername() {
		UsernamePreference usernamePreference = (UsernamePreference) preferenceManager.findPreference("traxteam_username");
		if (usernamePreference != null) {

			PreferenceCategory usernameCategory = (PreferenceCategory) findPreference(usernamePreference.getDependency());

			if (Keychain.getIabTtCount() == 0) {
				usernameCategory.setEnabled(false);
				usernameCategory.setShouldDisableView(true);
				return;
			}

			// Make entered data uppercase
			EditText editText = usernamePreference.getEditText();
			editText.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

			// The listener is attached only once, so a repeated call, for example after a key
			// change, does not replace it.
			if (usernamePreference.getListener() == null) {
				// Listener for the username dialog
				usernamePreference.setListener(new UsernamePreference.UsernameListener() {
					@Override
					public void onDialogBound(UsernamePreference _preference) {

					}

					// Called when the dialog closes
					@Override
					public void onDialogClosed(UsernamePreference _preference, boolean positiveResult) {
						// The purchase count is checked again when the dialog closes, and the
						// purchase dialog is shown instead of handling the input.
						if (Keychain.getIabTtCount() == 0) {
							showTraxteamPurchaseDialog();
							return;
						}
						if (positiveResult) {// Dialog was confirmed
							// The controller processes the entered data and returns the new flag;
							// when it comes back true, the next dialog opens with the password
							// layout.
							passwordRequired = usernameHandler.handlePreferenceAction(_preference, passwordRequired);

							if (passwordRequired == MapConstants.TRUE_FLAG.booleanValue()) {
								// Change the password layout
								_preference.setDialogLayoutResource(R.layout.password);
							}
						}
					}
				});
			}

			// set the correct summary
			String username = Keychain.getUsername();
			if (!username.isEmpty()) {
				usernamePreference.setSummary(username);
			}

			// then set the correct dialog view
			if (username.isEmpty()) {
				passwordRequired = MapConstants.FALSE_FLAG;
				usernamePreference.setDialogLayoutResource(R.layout.traxteam_registration);
			} else {
				passwordRequired = MapConstants.TRUE_FLAG;
				// Change the password layout
				usernamePreference.setDialogLayoutResource(R.layout.password);
			}
		}
	}

	/**
	 * "0" means metric and any other value imperial. On a "units" change the dispatcher then calls
	 * updateCrosspointMaxSummary a second time and also updateCrosspointMinSummary.
	 */
	private void updateUnitsSummary() {
		ListPreference unitsPreference = (ListPreference) preferenceManager.findPreference("units");

		if (unitsPreference.getValue().compareTo("0") == 0) {
			metricUnits = true;
		} else {
			metricUnits = false;
		}

		unitsPreference.setSummary(metricUnits ? getString(R.string.units_summary_metric) : getString(R.string.units_summary_imperial));

		// Report summary settings to user
		updateCrosspointMaxSummary();
	}

	/**
	 * OK opens the system Bluetooth settings screen and closes the dialog; Cancel, the back key or
	 * a touch outside only close it.
	 */
	private void showBluetoothDisabledDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle(activityContext.getString(R.string.ble_disabled_title))
				.setMessage(activityContext.getString(R.string.ble_disabled_message)).setCancelable(true)
				.setPositiveButton(activityContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent();
						intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
						activityContext.startActivity(intent);
						dialog.cancel();
					}
				}).setNegativeButton(activityContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * Shown when a "failed" broadcast arrives; it has a single OK button.
	 */
	private void showConnectionFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle(activityContext.getResources().getString(R.string.ble_connection_failed_title))
				.setMessage(activityContext.getResources().getString(R.string.ble_connection_failed_message)).setCancelable(true)
				.setPositiveButton(activityContext.getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The message is linkified, and the link movement method is set after show(), when the
	 * dialog's message view exists to be found; the positive button opens IabStoreActivity.
	 */
	private void showTraxteamPurchaseDialog() {
		String message = getString(R.string.iab_traxteam_purchase_required_message);
		SpannableString span = new SpannableString(message);
		Linkify.addLinks(span, Linkify.ALL);

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle(activityContext.getResources().getString(R.string.iab_traxteam_purchase_required_title)).setMessage(span)
				.setCancelable(true).setPositiveButton(activityContext.getString(R.string.store_help), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(activityContext, IabStoreActivity.class);
						activityContext.startActivity(intent);
						dialog.cancel();
					}
				}).setNegativeButton(activityContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Same as the Traxteam dialog but with the Datatrax texts; it is shown when the Datatrax
	 * button is tapped without the purchase.
	 */
	private void showDatatraxPurchaseDialog() {
		String message = getString(R.string.iab_datatrax_purchase_required_message);
		SpannableString span = new SpannableString(message);
		Linkify.addLinks(span, Linkify.ALL);

		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
		builder.setTitle(activityContext.getResources().getString(R.string.iab_datatrax_purchase_required_title)).setMessage(span)
				.setCancelable(true).setPositiveButton(activityContext.getString(R.string.store_help), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						Intent intent = new Intent(activityContext, IabStoreActivity.class);
						activityContext.startActivity(intent);
						dialog.cancel();
					}
				}).setNegativeButton(activityContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
		((TextView) dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Clears the screen and reloads the XML, then reapplies only the username setup; summaries,
	 * Datatrax setup and the format lock are not redone here.
	 */
	public void refreshPreferences() {
		// Update all settings preferences
		getPreferenceScreen().removeAll();
		// Load from a resource
		addPreferencesFromResource(R.xml.preferences);
		// Update traxteam username display
		updateTraxteamUsername();
	}

	/**
	 * Returns to the registration state: passwordRequired goes false and the dialog uses the
	 * registration layout. The username preference must exist here, since its result is not
	 * checked for null.
	 */
	public void resetTraxteamRegistration() {
		// Reset traxteam registration preferences
		passwordRequired = MapConstants.FALSE_FLAG;
		UsernamePreference usernamePreference = (UsernamePreference) preferenceManager.findPreference("traxteam_username");
		usernamePreference.setDialogLayoutResource(R.layout.traxteam_registration);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activityContext = this;
		activity = this;

		// LocalBroadcastManager is used to receive Bluetooth connection broadcasts
		localBroadcastManager = LocalBroadcastManager.getInstance(activityContext);
		intentFilter = new IntentFilter();
		intentFilter.addAction("connecting");
		intentFilter.addAction("connected");
		intentFilter.addAction("failed");
		intentFilter.addAction("disconnected");
		intentFilter.addAction("lost");

		// Set the background
		getListView().setBackground(AppUtils.createTiledBackground(activityContext));

		// The file name and mode are set before addPreferencesFromResource so that the loaded
		// preferences bind to this private file.
		preferenceManager = getPreferenceManager();

		// Set prefs file name
		preferenceManager.setSharedPreferencesName("com.sigtrax.preferences");

		// Set mode
		preferenceManager.setSharedPreferencesMode(MODE_PRIVATE);

		// Load from a resource
		addPreferencesFromResource(R.xml.preferences);

		// Get shared preferences
		sharedPreferences = preferenceManager.getSharedPreferences();

		// Check for sensors
		sensorsPresent = sharedPreferences.getBoolean("sensors_present", true);

		// Migrate rotation setting from old setting
		if (sharedPreferences.contains("rotation_preference_key")) {
			boolean value = sharedPreferences.getBoolean("rotation_preference_key", false);

			String result = value ? "0" : "2";

			// Write the value once; the old key goes so a later choice is kept
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString("rotation_source", result);
			editor.remove("rotation_preference_key");
			editor.commit();
		}

		usernameHandler = new AccountSettingsController(this, preferenceManager, sharedPreferences);

		// bleConnection must be set before configureDatatrax and the format summary, which both
		// read its state.
		bleConnection = BleConnection.getInstance();

		// Must come before the Datatrax summary updaters, because it sets datatraxSupported.
		configureDatatrax();

		// Units come first so that metricUnits is known before the crosspoint entries are
		// formatted.
		updateUnitsSummary();
		updateCoordinatesSummary();
		updateCrosspointMaxSummary();
		updateCrosspointMinSummary();
		updateBearingReferenceSummary();
		updateDatatraxFormatSummary();
		updateSampleIntervalSummary();
		updateSmoothingLevelSummary();
		updateGuidelineColorSummary();
		updateLocationRateSummary();
		updateMapColorSummary();
		updateMapTypeSummary();
		updateRotationComponentSummary();
		updateRotationSourceSummary();
		updateSensorRateSummary();
		updateTraxteamUsername();

		// Registers a callback to be invoked when a change happens to a preference.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		AppUtils.setupActionBar(this);
	}

	// METHOD *.*.*.* onCreateOptionsMenu *.*.*.*
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.settings_menu, menu);
		return true;
	}

	// METHOD *.*.*.* onOptionsItemSelected *.*.*.*
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home closes the screen and the info item opens InfoActivity; any other item goes to the
		// superclass.
		switch (item.getItemId()) {
			case android.R.id.home :

				finish();
				return true;
			case R.id.menu_info :
				startActivity(new Intent(this, InfoActivity.class));
				return true;
		}

		return (super.onOptionsItemSelected(item));
	}

	@Override
	public void onPause() {
		super.onPause();
		// While paused, this screen receives neither connection broadcasts nor preference changes;
		// onResume registers both again.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(bleStateReceiver);
		sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onResume() {
		super.onResume();
		// Receive Bluetooth connection broadcasts
		localBroadcastManager.registerReceiver(bleStateReceiver, intentFilter);
		// Registers a callback to be invoked when a change happens to a preference.
		sharedPreferences.registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Sends each changed key to its summary updater. Keys with no branch, including
	 * "datatrax_state", "no_compass_key" and the "_value" keys written here, are ignored.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		if (key.equals("coordinates")) {
			updateCoordinatesSummary();
		} else if (key.equals("crosspoint_max")) {
			updateCrosspointMaxSummary();
		} else if (key.equals("crosspoint_min")) {
			updateCrosspointMinSummary();
		} else if (key.equals("datatrax_bearing_reference")) {
			updateBearingReferenceSummary();
		} else if (key.equals("datatrax_course_delta")) {
			updateCourseDeltaSummary();
		} else if (key.equals("datatrax_format")) {
			updateDatatraxFormatSummary();
		} else if (key.equals("datatrax_sample_interval")) {
			updateSampleIntervalSummary();
		} else if (key.equals("datatrax_smoothing_level")) {
			updateSmoothingLevelSummary();
		} else if (key.equals("guideline_color")) {
			updateGuidelineColorSummary();
		} else if (key.equals("location_rate")) {
			updateLocationRateSummary();
		} else if (key.equals("map_color")) {
			updateMapColorSummary();
		} else if (key.equals("map_type")) {
			updateMapTypeSummary();
		} else if (key.equals("rotation_component")) {
			updateRotationComponentSummary();
		} else if (key.equals("rotation_source")) {
			updateRotationSourceSummary();
		} else if (key.equals("sensor_rate")) {
			updateSensorRateSummary();
		} else if (key.equals("traxteam_username")) {
			updateTraxteamUsername();
		} else if (key.equals("units")) {
			updateUnitsSummary();
			// Update crosspoint settings
			updateCrosspointMaxSummary();
			updateCrosspointMinSummary();
		}
	}
}
