/*
 * Tests the bearing, crosspoint and archive lists that open from the map. Each test builds the
 * same two crossing bearings through MapScreens and then works their rows. These lists read from
 * and write to the shared CrosspointManager, so selections, deletes and recalls show up in the
 * store right away. Sharing writes a KML file into the external cache and passes it through a
 * chooser. The file is read back only after the chooser returns, and the toast appears only once
 * the result arrives.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.util.Keychain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /** The map with two bearings that cross about 4 km north of the user's fix. */
    private static Activity mapWithCrossingBearings() {
        // The fix is at -75.65 and the two bearings start 0.05 degrees either side of it, aimed at
        // 45 and 315. They meet due north of the fix, about 0.05 × 111.3 km × cos 45.4°, or
        // roughly 3.9 km away.
        Activity map = MapScreens.startMap(45.40, -75.65);
        MapScreens.add(map, "45.4L", "75.7R", false, "45");
        MapScreens.add(map, "45.4L", "75.6R", false, "315");
        assertEquals(1, CrosspointManager.getInstance().getCrosspointCount());
        return map;
    }

    private static String rowText(Activity a, int row, int id) {
        return ((TextView) MapScreens.list(a).getChildAt(row).findViewById(id)).getText().toString();
    }

    /** The KML file handed to the share chooser, read after the chooser returns. */
    private static String sharedKml(Activity owner) throws Exception {
        // Gets the chooser intent started for a result, then the send intent it wraps, and then
        // the path of the stream Uri.
        Intent chooser = shadowOf(owner).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(MapScreens.app().getExternalCacheDir().getCanonicalPath(), file.getParentFile().getCanonicalPath());
        // Returns a cancelled result to the owner so the screen finishes its share step. The file
        // is read only after that.
        shadowOf(owner).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void press(int button) {
        ((AlertDialog) dialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void bearingListShowsSelectsSharesDeletesAndSendsTheStoreIndex() throws Exception {
        Activity map = mapWithCrossingBearings();
        CrosspointManager store = CrosspointManager.getInstance();
        float declination = store.getBearing(1).getDeclination();
        BearingListActivity list = MapScreens.startList(map);
        assertEquals(2, MapScreens.list(list).getCount());
        // Longitudes show without a sign, followed by W.
        assertEquals("45.4000° N,  75.6000° W", rowText(list, 1, R.id.latlong));
        assertEquals("315.0\u00b0", rowText(list, 1, R.id.true_north_bearing));
        assertEquals(String.format(java.util.Locale.US, "%2.1f\u00b0", 315 - declination),
                rowText(list, 1, R.id.magnetic_bearing));

        list.findViewById(R.id.deselect_all_button).performClick();
        assertFalse(store.getBearing(0).isActive() || store.getBearing(1).isActive());
        list.findViewById(R.id.select_all_button).performClick();
        assertTrue(store.getBearing(0).isActive() && store.getBearing(1).isActive());

        // Share the selected bearings: behind the SigShare flag
        MapScreens.tapRow(list, 0, false);
        // Share stays disabled until the SigShare flag is set, so the row is tapped again after
        // the flag changes.
        assertFalse(dialog().findViewById(R.id.shareButton).isEnabled());
        Keychain.setIabStFlag(true);
        MapScreens.tapRow(list, 0, false);
        // a decimal-comma locale: KML still writes points, and every <when> is an ISO 8601 time
        Locale locale = Locale.getDefault();
        // Shares under the German locale, which uses a decimal comma. The finally block puts the
        // default locale back so later tests are not affected.
        Locale.setDefault(Locale.GERMANY);
        try {
            dialog().findViewById(R.id.shareButton).performClick();
        } finally {
            Locale.setDefault(locale);
        }
        String kml = sharedKml(list);
        // Splitting on the marker gives one more piece than the number of markers, which means two
        // bearing placemarks.
        assertEquals(2, kml.split("<!-- Placemark describes a single Bearing. -->").length - 1);
        // KML gives coordinates in the order longitude, latitude, altitude.
        assertTrue(kml, kml.contains("<coordinates>-75.60000,45.40000,0</coordinates>"));
        // Removes every <when> that fits the UTC ISO 8601 pattern, so any leftover <when> would be
        // in another form.
        assertTrue(kml, kml.contains("<when>") && !kml.replaceAll(
                "<when>\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ</when>", "").contains("<when>"));
        assertEquals(list.getString(R.string.send_bearing_successful), ShadowToast.getTextOfLatestToast());

        // a hidden first bearing: the list's first row is bearing 1, and Show selects bearing 1 on the map
        store.getBearing(0).setHighlighted(true);
        // The list is opened again so that it leaves out the highlighted bearing 0.
        list = MapScreens.startList(map);
        assertEquals(1, MapScreens.list(list).getCount());
        MapScreens.tapRow(list, 0, false);
        dialog().findViewById(R.id.showButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(list.isFinishing());
        assertEquals(0xFFFFFF00, store.getBearing(1).getColor());
        LatLng target = MapScreens.map(map).getCameraPosition().target;
        // The camera moves to the start of bearing 1 at -75.6.
        assertEquals(-75.6, target.longitude, 1e-4);
        store.getBearing(0).setHighlighted(false);

        // the map opens the list with its selected bearing marked; edit mode deletes the marked bearings
        list = MapScreens.startList(map);
        // Row 1 has a background because Show left bearing 1 selected on the map.
        assertNotNull(MapScreens.list(list).getChildAt(1).getBackground());
        list.getActionBar().getCustomView().findViewById(R.id.editButton).performClick();
        list.findViewById(R.id.select_all_button).performClick();
        // Delete is enabled only while at least one row is marked.
        assertTrue(list.findViewById(R.id.delete_button).isEnabled());
        list.findViewById(R.id.deselect_all_button).performClick();
        assertFalse(list.findViewById(R.id.delete_button).isEnabled());
        MapScreens.tapRow(list, 0, true);
        list.findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        assertEquals(1, store.getBearingCount());
        // Deleting row 0 removes the 45° bearing, so the 315° one moves to index 0.
        assertEquals(315f, store.getBearing(0).getHeading(), 1e-4);
        assertFalse(list.isFinishing());
        MapScreens.tapRow(list, 0, true);
        list.findViewById(R.id.delete_button).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, store.getBearingCount());
        // Deleting the last bearing empties the store and closes the list.
        assertTrue(list.isFinishing());
    }

    @Test
    public void crosspointListGivesDistanceInKmOrMilesAndCentresTheMap() {
        Activity map = mapWithCrossingBearings();
        map.findViewById(R.id.crosspoint_button).performClick();
        CrosspointListActivity list = MapScreens.next(map, CrosspointListActivity.class);
        String km = rowText(list, 0, R.id.description);
        // The description gives distance, true bearing and the magnetic value. The crosspoint is
        // due north, so it reads 0.0°.
        assertTrue(km, km.matches("3\\.[0-9] km at 0\\.0\u00b0 \\(.* MN\\)"));
        // Keeps the first three characters, for example 3.9.
        float distance = Float.parseFloat(km.substring(0, 3));

        // A units value of 1 switches the list to miles, so 3.9 km reads as about 2.4 mi. The 0.1
        // tolerance covers both values being cut to three characters.
        MapScreens.app().getSharedPreferences("com.sigtrax.preferences", 0).edit().putString("units", "1").commit();
        map.findViewById(R.id.crosspoint_button).performClick();
        list = MapScreens.next(map, CrosspointListActivity.class);
        String mi = rowText(list, 0, R.id.description);
        assertEquals(distance * 0.6213712, Float.parseFloat(mi.substring(0, 3)), 0.1);
        assertTrue(mi, mi.contains(" mi at "));

        MapScreens.tapRow(list, 0, false);
        assertTrue(list.isFinishing());
        LatLng crosspoint = CrosspointManager.getInstance().getCrosspoints().get(0).getPosition();
        // Tapping a crosspoint row closes the list and centres the map on that crosspoint.
        assertEquals(crosspoint.latitude, MapScreens.map(map).getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void archivesRecallRenameShareAsKmlAndDelete() throws Exception {
        Activity map = mapWithCrossingBearings();
        map.findViewById(R.id.save_button).performClick();
        ((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("F\u00e4he");
        press(DialogInterface.BUTTON_POSITIVE);
        // Clears the store so that the recall below is what brings the two bearings back.
        CrosspointManager.getInstance().clear();

        map.findViewById(R.id.save_button).performLongClick();
        ArchiveActivity archives = MapScreens.next(map, ArchiveActivity.class);
        ShadowLooper.idleMainLooper();
        ListView rows = MapScreens.list(archives);
        assertEquals(2, rows.getCount());
        // Row 0 is not enabled, so the saved archive is at row 1.
        assertFalse(rows.getAdapter().isEnabled(0));
        assertEquals("F\u00e4he", rowText(archives, 1, R.id.block_title));

        // Share: an archive's KML holds both bearings and their crosspoint; the toast follows the chooser
        Keychain.setIabStFlag(true);
        // A long click on an archive row shares that archive.
        rows.getChildAt(1).findViewById(R.id.list_item_middle_container).performLongClick();
        String kml = sharedKml(archives);
        assertEquals(2, kml.split("<!-- Placemark describes a single Bearing. -->").length - 1);
        assertEquals(1, kml.split("<!-- Placemark describes a single Crosspoint. -->").length - 1);
        assertTrue(kml, kml.contains("<description>F\u00e4he</description>"));
        assertEquals(archives.getString(R.string.send_archive_successful), ShadowToast.getTextOfLatestToast());

        // Recall loads the archive on the map
        rows.getChildAt(1).findViewById(R.id.list_item_middle_container).performClick();
        dialog().findViewById(R.id.recallButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(archives.isFinishing());
        assertEquals(2, CrosspointManager.getInstance().getBearingCount());

        // edit mode: Rename, then Delete closes the screen
        map.findViewById(R.id.save_button).performLongClick();
        archives = MapScreens.next(map, ArchiveActivity.class);
        ShadowLooper.idleMainLooper();
        shadowOf(archives).clickMenuItem(R.id.menu_edit);
        MapScreens.list(archives).getChildAt(1).findViewById(R.id.list_item_middle_container).performClick();
        // In edit mode, the positive button of the row dialog opens a name dialog, and its
        // positive button saves the new name.
        press(DialogInterface.BUTTON_POSITIVE);
        ((EditText) shadowOf((AlertDialog) dialog()).getView()).setText("Hunt");
        press(DialogInterface.BUTTON_POSITIVE);
        // the list's loader re-reads the table off the main thread
        for (int i = 0; i < 100 && !"Hunt".equals(rowText(archives, 1, R.id.block_title)); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Hunt", rowText(archives, 1, R.id.block_title));
        MapScreens.list(archives).getChildAt(1).findViewById(R.id.list_item_middle_container).performClick();
        // The negative button starts Delete, and the positive button of the next dialog confirms
        // it. The screen then finishes.
        press(DialogInterface.BUTTON_NEGATIVE);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(archives.isFinishing());
    }
}
