/*
 * Robolectric tests drive MapActivity from the package's launcher intent through the EULA screen
 * and into the map. launch() checks that the launcher resolves to MapActivity and runs the full
 * setup; acceptEula() follows the welcome intent that this launch starts and presses accept. The
 * tests share state only through the application object and what the accept button stores, so each
 * test that needs the map calls acceptEula() first.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MapActivityTest {
    /**
     * All helpers use this one application for the package manager, location service and
     * permission grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Every test depends on the manifest's launcher being MapActivity, so a different launcher
        // fails here first.
        assertEquals(MapActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(MapActivity.class, launch).setup().get();
    }

    private void acceptEula() {
        Activity map = launch();
        // Before the EULA is accepted the map starts the welcome screen, and that recorded intent
        // is replayed to build it.
        Intent welcome = shadowOf(map).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        activity.findViewById(R.id.button_accept).performClick();
    }

    @Test
    public void firstStartShowsEulaAcceptOpensMapAndDeclineCloses() {
        Activity map = launch();
        // On a first start the map finishes at once instead of showing itself.
        assertTrue(map.isFinishing());
        Intent welcome = shadowOf(map).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        Activity declined = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        declined.findViewById(R.id.button_decline).performClick();
        assertTrue(declined.isFinishing());
        // Declining stores nothing that lets the map open, so a fresh launch still finishes.
        assertTrue(launch().isFinishing());

        // Turned first: one step stays on the screen
        Activity accepted = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().recreate().get();
        // Draining the main looper runs the work posted by the recreate before the welcome
        // content's children are counted.
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ViewGroup) accepted.findViewById(R.id.welcome_content)).getChildCount());
        accepted.findViewById(R.id.button_accept).performClick();
        assertTrue(accepted.isFinishing());
        assertEquals(MapActivity.class.getName(),
                shadowOf(accepted).getNextStartedActivity().getComponent().getClassName());
        // Once accepted, the choice persists: a new launch no longer finishes.
        assertTrue(!launch().isFinishing());
    }

    @Test
    public void mapOpensWithControlsAndFollowsTheFirstFix() {
        acceptEula();
        // The permission and the enabled GPS provider are set before launch because the activity
        // reads them as it starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Activity activity = launch();
        for (int id : new int[] {R.id.menu_button, R.id.location_button, R.id.bearing_button,
                R.id.crosspoint_button, R.id.true_north_heading}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        gps.simulateLocation(MapScreens.fix(45.42, -75.69));
        // Idling one second lets the activity handle the simulated fix and move the camera before
        // it is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        GoogleMap map = MapScreens.map(activity);
        // Camera target matches the fix to within 1e-6 degrees.
        assertEquals(45.42, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(-75.69, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void invitationNotificationShowsTheInvitationDialog() {
        acceptEula();
        // These extras stand for a tapped invitation notification; with CLEAR_TOP and SINGLE_TOP
        // the intent reaches the running instance through newIntent instead of creating a new one.
        Intent tap = new Intent(app, MapActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra("notification_id", 7)
                .putExtra("member_invite", "invite")
                .putExtra("member_identifier", "m-1")
                .putExtra("creator_name", "alice")
                .putExtra("description", "Fox hunt");
        // The activity is built without the launcher intent, then receives the tap through
        // newIntent.
        Robolectric.buildActivity(MapActivity.class).setup().newIntent(tap);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        String message = shadowOf(dialog).getMessage().toString();
        // Only the start (creator name and a space) and the end (a space, the description and a
        // period) are checked, so the wording between them can change.
        assertTrue(message, message.startsWith("alice ") && message.endsWith(" Fox hunt."));
    }
}
