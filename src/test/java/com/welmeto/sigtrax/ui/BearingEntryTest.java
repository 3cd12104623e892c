package com.welmeto.sigtrax.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.classes.CrosspointManager;
import com.welmeto.sigtrax.classes.NavigationPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BearingEntryTest {

    private static void format(int coordinates) {
        MapScreens.app().getSharedPreferences("com.sigtrax.preferences", 0).edit()
                .putString("coordinates", String.valueOf(coordinates)).commit();
    }

    static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    @Test
    public void newBearingIsTypedInEachFormatAndAddedToTheMap() {
        Activity map = MapScreens.startMap(45.42, -75.69);
        map.findViewById(R.id.bearing_button).performLongClick();
        BearingEntryActivity entry = MapScreens.next(map, BearingEntryActivity.class);
        assertTrue(text(entry, R.id.latitude), text(entry, R.id.latitude).startsWith("45.42"));
        entry.findViewById(R.id.cancelButton).performClick();

        NavigationPoint p = MapScreens.add(map, "12.5L", "7.25R", false, "45");
        assertEquals(12.5, p.getStartPoint().latitude, 1e-5);
        assertEquals(-7.25, p.getStartPoint().longitude, 1e-5);
        assertEquals(45f, p.getHeading(), 1e-4);

        // degrees and minutes, the hemisphere pressed after the minutes; a magnetic heading
        format(2);
        p = MapScreens.add(map, "12 30L", "7 15L", true, "100");
        assertEquals(12.5, p.getStartPoint().latitude, 1e-4);
        assertEquals(7.25, p.getStartPoint().longitude, 1e-4);
        assertEquals(100f, p.getHeading() - p.getDeclination(), 1e-3);

        format(1);
        p = MapScreens.add(map, "12 30 36L", "7 15 0L", false, "10");
        assertEquals(12.51, p.getStartPoint().latitude, 1e-4);
        assertEquals(3, CrosspointManager.getInstance().getBearingCount());
    }

    @Test
    public void editShowsTheStoredBearingInvertsSavesAndCancels() {
        Activity map = MapScreens.startMap(45.42, -75.69);
        NavigationPoint p = MapScreens.add(map, "45.4L", "75.7R", false, "100");
        float declination = p.getDeclination();
        BearingListActivity list = MapScreens.startList(map);
        BearingEntryActivity edit = MapScreens.edit(list, 0);
        assertTrue(text(edit, R.id.true_north_bearing), text(edit, R.id.true_north_bearing).startsWith("100.0"));
        String magnetic = String.format(java.util.Locale.US, "%3.1f", 100 - declination);
        assertTrue(text(edit, R.id.magnetic_bearing), text(edit, R.id.magnetic_bearing).startsWith(magnetic));

        edit.findViewById(R.id.cancelButton).performClick();
        assertEquals(100f, CrosspointManager.getInstance().getBearing(0).getHeading(), 1e-4);

        edit = MapScreens.edit(list, 0);
        edit.findViewById(R.id.invertHeadingButton).performClick();
        edit.findViewById(R.id.addButton).performClick();
        assertEquals(1, CrosspointManager.getInstance().getBearingCount());
        assertEquals(280f, CrosspointManager.getInstance().getBearing(0).getHeading(), 1e-4);
    }
}
