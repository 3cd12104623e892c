/*
 * Drives the bearing entry screen through the keypads and picker dialogs that a user would touch,
 * then checks what the shared CrosspointManager holds afterwards. Each test starts from
 * MapScreens.startMap, and MapScreens.add, touch and keys send typed strings to the entry fields:
 * a space starts the next part of a position, B steps back, and a trailing L or R picks the
 * hemisphere. That last rule is read off the results here: 12.5L gives 12.5 and 7.25R gives -7.25.
 * The coordinates preference is written before an entry screen opens, so it decides how later
 * positions are typed. Bearings pile up in one store, so the counts asserted here are running
 * totals across each test.
 */
package com.welmeto.sigtrax.ui;

import static com.welmeto.sigtrax.ui.MapScreens.keys;
import static com.welmeto.sigtrax.ui.MapScreens.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.NavigationPoint;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BearingEntryTest {

    /**
     * Stores the format code as a string, as the preference holds it. The codes as this test uses
     * them are 2 for degrees and minutes, 1 for degrees, minutes and seconds, 3 for UTM and 4 for
     * MGRS. commit() writes synchronously, so the next entry screen already sees the new value.
     */
    private static void format(int coordinates) {
        MapScreens.app().getSharedPreferences("com.sigtrax.preferences", 0).edit()
                .putString("coordinates", String.valueOf(coordinates)).commit();
    }

    /**
     * Reads the shown text of an EditText; the entry screen writes its formatted values into these
     * fields, including degree signs and hemisphere letters.
     */
    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newBearingIsTypedInEachFormatAndAddedToTheMap() {
        Activity map = MapScreens.startMap(45.42, -75.69);
        // A long click on the bearing button opens an empty entry screen, and the screen fills in
        // the latitude from the map's fix at 45.42.
        map.findViewById(R.id.bearing_button).performLongClick();
        BearingEntryActivity entry = MapScreens.next(map, BearingEntryActivity.class);
        assertTrue(text(entry, R.id.latitude), text(entry, R.id.latitude).startsWith("45.42"));
        entry.findViewById(R.id.cancelButton).performClick();

        // With no format written yet, positions are typed as decimal degrees.
        NavigationPoint p = MapScreens.add(map, "12.5L", "7.25R", false, "45");
        assertEquals(12.5, p.getStartPoint().latitude, 1e-5);
        assertEquals(-7.25, p.getStartPoint().longitude, 1e-5);
        assertEquals(45f, p.getHeading(), 1e-4);

        // degrees and minutes, the hemisphere pressed after the minutes; a magnetic heading
        format(2);
        // Here 30 minutes are 0.5 degrees and 15 minutes are 0.25 degrees, so the longitude is
        // 7.25, and the trailing L makes it positive.
        p = MapScreens.add(map, "12 30L", "7 15L", true, "100");
        assertEquals(12.5, p.getStartPoint().latitude, 1e-4);
        assertEquals(7.25, p.getStartPoint().longitude, 1e-4);
        // The typed 100 is magnetic, so the stored heading is 100 plus the declination, and taking
        // the declination away gives back 100.
        assertEquals(100f, p.getHeading() - p.getDeclination(), 1e-3);

        format(1);
        // 36 seconds are 0.01 degrees, so 12 + 30/60 + 36/3600 gives 12.51.
        p = MapScreens.add(map, "12 30 36L", "7 15 0L", false, "10");
        assertEquals(12.51, p.getStartPoint().latitude, 1e-4);
        assertEquals(3, CrosspointManager.getInstance().getBearingCount());

        format(3);
        addGrid(map, false, false);
        addGrid(map, false, true);
        format(4);
        addGrid(map, true, false);
        addGrid(map, true, true);
        // The four grid entries raise the total from 3 to 7.
        assertEquals(7, CrosspointManager.getInstance().getBearingCount());
    }

    /** Turns the picker wheels on top to the given values (a number or a displayed letter), then Done. */
    private static void pick(String... values) {
        // Reads the dialog that the last touch opened, so it must be called right after touching a
        // zone, band or square field.
        Dialog d = ShadowDialog.getLatestDialog();
        NumberPicker[] pickers = {(NumberPicker) d.findViewById(R.id.numberPicker),
                (NumberPicker) d.findViewById(R.id.numberPicker1), (NumberPicker) d.findViewById(R.id.numberPicker2)};
        int i = 0;
        for (NumberPicker picker : pickers) {
            if (picker != null) {
                String[] shown = picker.getDisplayedValues();
                // A wheel that has displayed values is set by the position of the letter in that
                // list, and any other wheel is set by the number itself. values is used only for
                // wheels that are present, so pick("18") fills a dialog that has one wheel.
                picker.setValue(shown == null ? Integer.parseInt(values[i]) : Arrays.asList(shown).indexOf(values[i]));
                i++;
            }
        }
        d.findViewById(R.id.doneButton).performClick();
    }

    private static void gridNumbers(Activity entry, boolean mgrs) {
        // Writes the easting and then the northing. MGRS takes 1 in each, while UTM takes the full
        // metre values, with the zone and band set by the pickers.
        touch(entry.findViewById(mgrs ? R.id.mgrsEasting : R.id.utmEasting));
        keys(mgrs ? "1" : "500000");
        touch(entry.findViewById(mgrs ? R.id.mgrsNorthing : R.id.utmNorthing));
        keys(mgrs ? "1" : "5100000");
    }

    /** UTM 18T 500000 5100000 lies at 46.05357, -75.0; MGRS 18T WR 00001 00001 at 45.15349, -75.0. */
    private static void addGrid(Activity map, boolean mgrs, boolean numbersFirst) {
        map.findViewById(R.id.bearing_button).performLongClick();
        BearingEntryActivity entry = MapScreens.next(map, BearingEntryActivity.class);
        if (numbersFirst) {
            gridNumbers(entry, mgrs);
        }
        touch(entry.findViewById(mgrs ? R.id.mgrsZone : R.id.utmZone));
        pick("18");
        touch(entry.findViewById(mgrs ? R.id.mgrsBand : R.id.utmBand));
        pick("T");
        if (mgrs) {
            touch(entry.findViewById(R.id.mgrsSquare));
            pick("W", "R");
        }
        if (!numbersFirst) {
            gridNumbers(entry, mgrs);
        }
        touch(entry.findViewById(R.id.true_north_bearing));
        // Each order and format gets its own heading: 70 when the numbers come first, otherwise 80
        // for MGRS and 90 for UTM. That lets the check below tie the newest bearing to this entry.
        String heading = numbersFirst ? "70" : mgrs ? "80" : "90";
        keys(heading);
        entry.findViewById(R.id.addButton).performClick();
        assertTrue(entry.isFinishing());
        // The store is read only after pending main-looper work has run, and the new bearing is
        // taken from the last index.
        ShadowLooper.idleMainLooper();
        CrosspointManager store = CrosspointManager.getInstance();
        NavigationPoint p = store.getBearing(store.getBearingCount() - 1);
        assertEquals(mgrs ? 45.15349 : 46.05357, p.getStartPoint().latitude, 1e-4);
        assertEquals(-75.0, p.getStartPoint().longitude, 1e-4);
        assertEquals(Float.parseFloat(heading), p.getHeading(), 1e-4);
    }

    @Test
    public void editShowsTheStoredBearingInvertsSavesAndCancels() {
        Activity map = MapScreens.startMap(45.42, -75.69);
        // The first bearing crosses neither of the others, so the single crosspoint comes from the
        // second and third.
        NavigationPoint p = MapScreens.add(map, "45.4L", "75.7R", false, "100");
        float declination = p.getDeclination();
        MapScreens.add(map, "45.45L", "75.75R", false, "45"); // these two cross each other, not the first
        MapScreens.add(map, "45.45L", "75.65R", false, "315");
        assertEquals(1, CrosspointManager.getInstance().getCrosspointCount());
        BearingListActivity list = MapScreens.startList(map);
        BearingEntryActivity edit = MapScreens.edit(list, 0);
        assertTrue(text(edit, R.id.true_north_bearing), text(edit, R.id.true_north_bearing).startsWith("100.0"));
        // The US locale keeps a decimal point in the expected magnetic text, so it matches the
        // field whatever the default locale is.
        String magnetic = String.format(java.util.Locale.US, "%3.1f", 100 - declination);
        assertTrue(text(edit, R.id.magnetic_bearing), text(edit, R.id.magnetic_bearing).startsWith(magnetic));
        // re-editing a heading with a decimal: a second point and a second decimal are refused
        touch(edit.findViewById(R.id.true_north_bearing));
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.decimalPointButton).performClick();
        keypad.findViewById(R.id.fiveButton).performClick();
        keypad.findViewById(R.id.doneButton).performClick();
        // The field still starts with 100.0 after the keypad, so the extra point and the digit
        // after it changed nothing.
        assertTrue(text(edit, R.id.true_north_bearing), text(edit, R.id.true_north_bearing).startsWith("100.0"));

        edit.findViewById(R.id.cancelButton).performClick();
        // Cancel leaves the stored heading at 100.
        assertEquals(100f, CrosspointManager.getInstance().getBearing(0).getHeading(), 1e-4);

        edit = MapScreens.edit(list, 0);
        edit.findViewById(R.id.invertHeadingButton).performClick();
        edit.findViewById(R.id.addButton).performClick();
        // Adding from an edit screen replaces the bearing, so the count stays at 3. Inverting 100
        // gives 100 + 180 = 280.
        assertEquals(3, CrosspointManager.getInstance().getBearingCount());
        assertEquals(280f, CrosspointManager.getInstance().getBearing(0).getHeading(), 1e-4);
        // The inverted first bearing still crosses nothing, so there is one crosspoint as before.
        assertEquals(1, CrosspointManager.getInstance().getCrosspointCount());
    }

    /**
     * Touches a field to open its keypad, types the keys, and returns the text the field shows
     * afterwards.
     */
    private static String typed(Activity entry, int field, String keys) {
        touch(entry.findViewById(field));
        keys(keys);
        return text(entry, field);
    }

    @Test
    public void keypadsKeepPointsZerosAndSeparatorsAsTyped() {
        MapScreens.startMap(45.42, -75.69);
        Activity entry = Robolectric.buildActivity(BearingEntryActivity.class).setup().get();
        // A point typed on its own gives 0.
        assertEquals("0\u00b0 N", typed(entry, R.id.latitude, "."));
        // 12 + 5/60 gives 12.08333.
        assertEquals("12.08333\u00b0 N", typed(entry, R.id.latitude, "12 .5")); // the point cannot start the minutes
        assertEquals("0.5\u00b0 N", typed(entry, R.id.latitude, "0 30"));
        // back over the point, and back over a digit after a space: the seconds still fit, no fourth part
        assertEquals("12.50417\u00b0 N", typed(entry, R.id.latitude, "12 30.5BB 1 5"));
        // Backing over the 3 clears the digit after the space, and the minutes are typed again as
        // 30. 15 seconds add 15/3600 to 12.5.
        assertEquals("12.50417\u00b0 N", typed(entry, R.id.latitude, "12 3B 30 15"));

        // The bearing keypad shows a lone point as 0.0 and .5 as 0.5.
        assertEquals("0.0", typed(entry, R.id.true_north_bearing, "."));
        assertEquals("0.5", typed(entry, R.id.true_north_bearing, ".5"));
        touch(entry.findViewById(R.id.true_north_bearing));
        Dialog keypad = ShadowDialog.getLatestDialog();
        keypad.findViewById(R.id.backButton).performClick(); // "0.5" becomes "0.", which takes no second point
        // The point is still in the text after back, so the point key stays disabled.
        assertFalse(keypad.findViewById(R.id.decimalPointButton).isEnabled());
        keypad.findViewById(R.id.cancelButton).performClick();

        // a degrees-minutes-seconds position typed on again keeps its parts
        format(1);
        entry = Robolectric.buildActivity(BearingEntryActivity.class).setup().get();
        typed(entry, R.id.latitude, "12 30");
        touch(entry.findViewById(R.id.latitude));
        Dialog pad = ShadowDialog.getLatestDialog();
        // The point key is off for a degrees-minutes-seconds value that already has two parts.
        assertFalse(pad.findViewById(R.id.decimalPointButton).isEnabled());
        pad.findViewById(R.id.fiveButton).performClick();
        pad.findViewById(R.id.doneButton).performClick();
        ShadowLooper.idleMainLooper();
        // Typing on adds a digit after the existing parts, so 12 degrees and 30 minutes stay at
        // the front.
        assertTrue(text(entry, R.id.latitude), text(entry, R.id.latitude).startsWith("12\u00b0 30\u2019"));
    }

    @Test
    public void typedBearingCanStillBeAddedAfterRotation() {
        MapScreens.startMap(45.42, -75.69);
        ActivityController<BearingEntryActivity> screen = Robolectric.buildActivity(BearingEntryActivity.class).setup();
        typed(screen.get(), R.id.latitude, "12.5L");
        typed(screen.get(), R.id.longitude, "7.25R");
        typed(screen.get(), R.id.true_north_bearing, "45");
        // recreate() destroys the activity and builds a new one, so the rest of the test checks
        // that the typed values and the enabled Add button carry over.
        screen.recreate();
        assertTrue(screen.get().findViewById(R.id.addButton).isEnabled());
        screen.get().findViewById(R.id.addButton).performClick();
        ShadowLooper.idleMainLooper();
        CrosspointManager store = CrosspointManager.getInstance();
        NavigationPoint p = store.getBearing(store.getBearingCount() - 1);
        assertEquals(-7.25, p.getStartPoint().longitude, 1e-5);
        assertEquals(45f, p.getHeading(), 1e-4);
    }
}
