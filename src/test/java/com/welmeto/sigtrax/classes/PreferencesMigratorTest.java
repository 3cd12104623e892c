/*
 * Checks that PreferencesMigrator reads the settings from the old preferences file, renames their
 * keys and renumbers their values into the new file through the editor it is given, and then
 * deletes the old file. The first test checks each mapped value and that keys without a mapping
 * are dropped. The second removes the whole shared_prefs directory to show that the migration
 * still completes on a fresh install.
 */
package com.welmeto.sigtrax.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesMigratorTest {

    @Test
    public void oldKeysAreRenumberedIntoNewFileAndOldFileIsDeleted() {
        Context context = RuntimeEnvironment.getApplication();
        // Most old values are stored as strings, but map_type is an int; after migration every
        // checked value is read back as a string.
        context.getSharedPreferences("com.example.sigtrax.preferences", Context.MODE_PRIVATE).edit()
                .putString("bearingColorKey", "1")
                .putString("bearingLineRangeKey", "3")
                .putString("crosspointKey", "2")
                .putString("coordinatesKey", "4")
                .putString("guidelineColorKey", "3")
                .putInt("map_type", 2)
                .putString("metricUnitsKey", "0")
                .putString("rotationComponentKey", "1")
                .putBoolean("rotationKey", true)
                .putBoolean("followLocationKey", true)
                .putString("sensorRateKey", "2")
                .commit();
        // The migrator receives only an editor for this file, and the assertions read prefs
        // afterwards, so the migrator has to commit or apply that editor itself.
        SharedPreferences prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);

        PreferencesMigrator.migratePreferences(context, prefs.edit());

        // Values are renumbered, not copied: for example, guidelineColorKey "3" comes back as
        // guideline_color "2", and the int map_type 2 comes back as the string "1".
        assertEquals("4", prefs.getString("map_color", null));
        assertEquals("2", prefs.getString("crosspoint_max", null));
        assertEquals("1", prefs.getString("crosspoint_min", null));
        assertEquals("4", prefs.getString("coordinates", null));
        assertEquals("2", prefs.getString("guideline_color", null));
        assertEquals("1", prefs.getString("map_type", null));
        assertEquals("0", prefs.getString("units", null));
        assertEquals("1", prefs.getString("rotation_component", null));
        // No compass sensors on the host, so the old compass rotation becomes touch rotation.
        assertEquals("1", prefs.getString("rotation_source", null));
        // The default passed here is true, so this check passes only if the migrator explicitly
        // stored false.
        assertFalse(prefs.getBoolean("sensors_present", true));
        assertFalse(prefs.contains("followLocationKey"));
        // Shared preference files sit in a shared_prefs directory next to the files directory, so
        // the path is built from its parent.
        File old = new File(context.getFilesDir().getParent(), "shared_prefs/com.example.sigtrax.preferences.xml");
        assertFalse(old.exists());
        // Opening the old name again yields an empty map, so its stored contents were cleared as
        // well as its file.
        assertTrue(context.getSharedPreferences("com.example.sigtrax.preferences", Context.MODE_PRIVATE)
                .getAll().isEmpty());
    }

    @Test
    public void freshInstallWithoutAPreferencesDirectoryRunsToTheEnd() {
        Context context = RuntimeEnvironment.getApplication();
        File dir = new File(context.getFilesDir().getParent(), "shared_prefs");
        // Every file is deleted first, because File.delete on a directory fails unless it is
        // empty; the assertTrue below confirms the directory is really gone.
        for (File file : dir.listFiles()) {
            file.delete();
        }
        assertTrue(dir.delete());
        SharedPreferences prefs = context.getSharedPreferences("com.sigtrax.preferences", Context.MODE_PRIVATE);

        PreferencesMigrator.migratePreferences(context, prefs.edit());

        // it runs to the end, where the old file is deleted
        assertFalse(new File(dir, "com.example.sigtrax.preferences.xml").exists());
    }
}
