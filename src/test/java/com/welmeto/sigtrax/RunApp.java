/*
 * Runs the app end to end inside Robolectric as a single test. It starts local directions and
 * TraxTeam servers before any activity is created, then launches the launcher activity. Each time
 * the current activity finishes itself and starts another, the test follows to the new one.
 * Finally it draws the last screen to a PNG and prints the texts that are visible.
 */
package com.welmeto.sigtrax;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.maps.api.directions.DirectionsServer;
import com.welmeto.sigtrax.directions.DirectionsParser;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs the app in Robolectric, its host here: starts the manifest's launcher activity (following
 * where it sends the user), saves a screenshot to target/screenshot.png and prints the screen's
 * texts, with the directions and TraxTeam server stand-ins running. README: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void run() throws Exception {
        // Port 0 lets the system pick a free port, and the directions parser is pointed at
        // whatever URL the started server reports.
        System.setProperty(DirectionsParser.BASE_URL_SETTING, DirectionsServer.url(DirectionsServer.start(0)));
        // The TraxTeam server stand-in on the default server_url's port (unless one already runs).
        traxteam.server.TraxTeamServer server = null;
        try {
            server = new traxteam.server.TraxTeamServer(3479, "stubs/traxteam.p12");
        } catch (java.net.BindException e) {
            System.out.println("TraxTeam server: port 3479 is in use, using that one");
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        Intent next;
        // Follows hand-overs such as MapActivity's switch to WelcomeActivity. An activity is left
        // behind only when it is finishing and has started another.
        while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
            activity = start(next);
        }
        // Runs pending main-thread work so the screen has settled before it is drawn.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView().getRootView();
        // createBitmap rejects a zero dimension, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getName() + " (target/screenshot.png)");
        printTexts(root);
        if (server != null) {
            server.stop();
        }
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() takes the activity through creation, start and resume, and makes it visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
