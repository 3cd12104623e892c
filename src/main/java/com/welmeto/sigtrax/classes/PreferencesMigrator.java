package com.welmeto.sigtrax.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.welmeto.sigtrax.util.SigTraxLog;

import java.io.File;
import java.util.Map;

/**
 * A helper class for migrating key/value pairs from the old preferences file to
 * the new preferences file.
 */
public class PreferencesMigrator {

	// Tag used for logging.
	private static final String TAG = SigTraxLog.classTag(PreferencesMigrator.class);

	/**
	 * Copies each known key from the old preferences file into mEditor, translating values where
	 * the new setting uses different numbering, and removes it from the old file. This method
	 * commits mEditor itself, then deletes the old file and its .bak copy.
	 */
	public static void migratePreferences(Context mContext, SharedPreferences.Editor mEditor) {
		SharedPreferences mOldPrefs;

		mOldPrefs = mContext.getSharedPreferences("com.example.sigtrax.preferences", Context.MODE_PRIVATE);
		// A missing old file reads as empty, so every contains() check fails, nothing is copied,
		// and only the file deletes take effect.
		if (mOldPrefs != null) {

			// Print out contents of old preferences.
			SigTraxLog.logDebug(TAG, "****************************************************");
			for (Map.Entry<String, ?> s_pref : mOldPrefs.getAll().entrySet()) {
				SigTraxLog.logDebug(TAG, s_pref.getKey() + ": " + s_pref.getValue().toString());
			}
			SigTraxLog.logDebug(TAG, "****************************************************");

			// Open up the preferences directory and dump out the contents of
			// the directory to see what files are present.
			SigTraxLog.logDebug(TAG, "*** Preferences Directory Dump ***");
			// shared_prefs sits beside the files directory in the app's data directory.
			File preferenceDir = new File(mContext.getFilesDir().getParent() + "/shared_prefs/");
			String[] preferenceFiles = preferenceDir.list();
			for (int i = 0; preferenceFiles != null && i < preferenceFiles.length; i++)
				SigTraxLog.logDebug(TAG, preferenceFiles[i]);
			SigTraxLog.logDebug(TAG, "**********************************");

			// Get an editor for the old preferences file so we can remove the
			// key value pairs already copied to the new preferences file.
			SharedPreferences.Editor oldEditor = mOldPrefs.edit();

			// Look for keys that are present in old preferences file and then
			// copy their values over to the new preferences file.

			// Grab the bearingColorKey setting and write out its version into
			// the map_color setting.
			if (mOldPrefs.contains("bearingColorKey")) {
				// Old value 1 maps to 4, old value 5 maps to 0, any other value
				// is shifted down by one. Negative results are clamped to 0.
				int colorValue = Integer.parseInt(mOldPrefs.getString("bearingColorKey", "0"));
				// For example, 1 becomes 4, 5 becomes 0, 3 becomes 2, and 0 becomes -1, which the
				// check below turns into 0.
				if (colorValue == 1)
					colorValue = 4;
				else if (colorValue == 5)
					colorValue = 0;
				else
					colorValue--;
				if (colorValue < 0)
					colorValue = 0;
				mEditor.putString("map_color", String.format("%d", colorValue));

				// Remove the bearingColorKey setting.
				oldEditor.remove("bearingColorKey");
			}

			// Grab the bearingLineRangeKey setting and write out value to the
			// new preferences file.
			if (mOldPrefs.contains("bearingLineRangeKey")) {
				// Default value is "1" which will map to index value 0.
				int lineRangeValue = Integer.parseInt(mOldPrefs.getString("bearingLineRangeKey", "1"));
				// This is not clamped like map_color: old "3" becomes "2", but old "0" is stored
				// as "-1".
				lineRangeValue--;
				mEditor.putString("crosspoint_max", String.valueOf(lineRangeValue));

				// Remove the bearingLineRangeKey setting.
				oldEditor.remove("bearingLineRangeKey");
			}

			// Grab the crosspointKey setting and write it out to the
			// crosspoint_min setting.
			if (mOldPrefs.contains("crosspointKey")) {
				// Default value is "1" which will map to index value 0.
				int minValue = Integer.parseInt(mOldPrefs.getString("crosspointKey", "1"));
				// This uses the same shift as crosspoint_max, so old "1" becomes "0" and old "0"
				// becomes "-1".
				minValue--;
				mEditor.putString("crosspoint_min", String.valueOf(minValue));

				// Remove the crosspointKey setting.
				oldEditor.remove("crosspointKey");
			}

			// Grab the coordinatesKey setting and write out its value to the
			// new preferences file.
			if (mOldPrefs.contains("coordinatesKey")) {
				// The value is copied as the same string, with no renumbering.
				mEditor.putString("coordinates", mOldPrefs.getString("coordinatesKey", "1"));

				// Remove the coordinatesKey setting.
				oldEditor.remove("coordinatesKey");
			}

			// The followLocationKey is not carried over.
			if (mOldPrefs.contains("followLocationKey")) {

				// Remove the followLocationKey setting.
				oldEditor.remove("followLocationKey");
			}

			// Grab the guidelineColorKey setting and write out its version into
			// the guideline_color setting.
			if (mOldPrefs.contains("guidelineColorKey")) {
				// Positive old color values are shifted down by one.
				int gColorValue = Integer.valueOf(mOldPrefs.getString("guidelineColorKey", "3"));
				// For example, the default "3" becomes "2", and 0 stays 0.
				if (gColorValue > 0)
					gColorValue--;
				mEditor.putString("guideline_color", String.format("%d", gColorValue));

				// Remove the guidelineColorKey setting.
				oldEditor.remove("guidelineColorKey");
			}

			// The locationRateKey is not carried over.
			if (mOldPrefs.contains("locationRateKey")) {
				// Remove the locationRateKey setting.
				oldEditor.remove("locationRateKey");
			}

			// Grab the map_type setting.
			if (mOldPrefs.contains("map_type")) {
				// Positive old map types are shifted down by one and stored as
				// a string. Default value of 0 will map to new map value of "0".
				int mapType = mOldPrefs.getInt("map_type", 0);
				if (mapType > 0)
					mapType--;
				mEditor.putString("map_type", String.format("%d", mapType));

				// Remove the map_type setting.
				oldEditor.remove("map_type");
			}

			// Grab the metricUnitsKey and write out its value to the units
			// setting.
			if (mOldPrefs.contains("metricUnitsKey")) {
				mEditor.putString("units", mOldPrefs.getString("metricUnitsKey", "1"));

				// Remove the metricUnitsKey setting.
				oldEditor.remove("metricUnitsKey");
			}

			// Grab the rotationComponentKey setting.
			if (mOldPrefs.contains("rotationComponentKey")) {
				// The value is copied unchanged, with no renumbering.
				mEditor.putString("rotation_component", mOldPrefs.getString("rotationComponentKey", "0"));

				// Remove the rotationComponentKey setting.
				oldEditor.remove("rotationComponentKey");
			}

			// Grab the rotationKey setting and translate that into a mapping
			// for the rotation_source setting.
			if (mOldPrefs.contains("rotationKey")) {
				// Map the old rotationKey setting into the most appropriate
				// rotation_source setting and write that out.
				Boolean rotKey = mOldPrefs.getBoolean("rotationKey", false);

				String rotSource;
				// Sensor lookup only matters for rotationKey, so it is done here rather than for
				// every migration.
				Context thisContext = mContext.getApplicationContext();
				SensorManager sensorMgr = (SensorManager) thisContext.getSystemService(Context.SENSOR_SERVICE);
				Sensor accelerometer = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
				Sensor magneticField = sensorMgr.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
				// With both sensors present, true maps to "0" and false to "1". Otherwise
				// sensors_present is set false, true maps to "1" and false to "2", so the two
				// sources swap meaning between the branches.
				if ((accelerometer != null) && (magneticField != null)) {
					if (rotKey == true)
						rotSource = "0";
					else
						rotSource = "1";
				} else {
					mEditor.putBoolean("sensors_present", false);
					if (rotKey == false)
						rotSource = "2";
					else
						rotSource = "1";
				}
				mEditor.putString("rotation_source", rotSource);

				// Remove the rotationKey setting.
				oldEditor.remove("rotationKey");
			}

			// The sensorRateKey is not carried over.
			if (mOldPrefs.contains("sensorRateKey")) {
				// Remove the sensorRateKey setting.
				oldEditor.remove("sensorRateKey");
			}

			// Commit the new values.
			mEditor.commit();

			// Commit any changes made to the old preferences.
			oldEditor.commit();

			// Print out contents of old preferences.
			SigTraxLog.logDebug(TAG, "****************************************************");
			// Keys still listed here were not handled above and are lost when the file is deleted.
			for (Map.Entry<String, ?> s_pref : mOldPrefs.getAll().entrySet()) {
				SigTraxLog.logDebug(TAG, s_pref.getKey() + ": " + s_pref.getValue().toString());
			}
			SigTraxLog.logDebug(TAG, "****************************************************");

			// Dump the contents of the preferences directory.
			SigTraxLog.logDebug(TAG, "*** Preferences Directory Dump ***");
			preferenceDir = new File(mContext.getFilesDir().getParent() + "/shared_prefs/");
			preferenceFiles = preferenceDir.list();
			for (int i = 0; preferenceFiles != null && i < preferenceFiles.length; i++)
				SigTraxLog.logDebug(TAG, preferenceFiles[i]);
			SigTraxLog.logDebug(TAG, "**********************************");

			// Now attempt to delete the old preferences file.
			File mOldPref = new File(mContext.getFilesDir().getParent() + "/shared_prefs/" + "com.example.sigtrax.preferences.xml");
			// The name is the one given to getSharedPreferences plus ".xml".
			if (mOldPref != null) {
				mOldPref.delete();
			}
			
			// Delete the backup of the preferences file as well.
			mOldPref = new File(mContext.getFilesDir().getParent() + "/shared_prefs/" + "com.example.sigtrax.preferences.xml.bak");
			if (mOldPref != null) {
				mOldPref.delete();
			}

			// Dump the contents of the preferences directory.
			SigTraxLog.logDebug(TAG, "*** Post Delete Preferences Directory Dump ***");
			preferenceDir = new File(mContext.getFilesDir().getParent() + "/shared_prefs/");
			preferenceFiles = preferenceDir.list();
			for (int i = 0; preferenceFiles != null && i < preferenceFiles.length; i++)
				SigTraxLog.logDebug(TAG, preferenceFiles[i]);
			SigTraxLog.logDebug(TAG, "**********************************");
		}
	}
}
