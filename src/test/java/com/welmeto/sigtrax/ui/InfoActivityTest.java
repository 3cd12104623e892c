/*
 * Tests the info screen and the EULA viewer. Each info button is clicked and its result is
 * checked: the activity it starts, the intent it sends, or the dialog it shows. The user guide
 * page is matched against the loadDataWithBaseURL call made on the WebView. Help and EULA dialog
 * messages are compared with their HTML assets after those are turned into plain text. The EULA
 * test depends on the accepted flag in SettingsStore, which decides whether Decline is shown.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.settings.SettingsStore;
import com.welmeto.sigtrax.util.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Clicks, idles, and returns the next intent the activity started, or null if it started none.
     */
    private Intent click(Activity activity, int button) {
        activity.findViewById(button).performClick();
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Renders the asset through Html.fromHtml, so its markup is stripped the same way the dialog
     * message's is.
     */
    private static String text(String asset) {
        return android.text.Html.fromHtml(AppUtils.readAsset(RuntimeEnvironment.getApplication(), asset)).toString();
    }

    @Test
    public void infoButtonsOpenTheirPages() {
        ActivityController<InfoActivity> controller = Robolectric.buildActivity(InfoActivity.class).setup();
        Activity info = controller.get();
        assertEquals("1.0", ((TextView) info.findViewById(R.id.version_text)).getText().toString());

        Intent guide = click(info, R.id.user_guide_button);
        Activity guideActivity = Robolectric.buildActivity(UserGuideActivity.class, guide).setup().get();
        WebView web = guideActivity.findViewById(R.id.webview);
        assertEquals("file:///android_asset/www/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
        // The page is loaded as data from the asset, with a base URL inside the www asset folder
        // so that relative links resolve there.
        assertEquals(AppUtils.readAsset(app, "www/userguide.html"), shadowOf(web).getLastLoadDataWithBaseURL().data);

        info.findViewById(R.id.compass_button).performClick();
        idle();
        assertEquals(text("www/compass_help.html"), message());
        // Turned with the help open: the framework builds the dialog again
        info = controller.recreate().get();
        idle();
        assertEquals(text("www/compass_help.html"), message());

        assertEquals(IabStoreActivity.class.getName(), click(info, R.id.store_button).getComponent().getClassName());
        Intent support = click(info, R.id.support_button);
        assertEquals(Intent.ACTION_VIEW, support.getAction());
        // The support button sends a VIEW intent for the vendor's support page.
        assertEquals("http://www.vendor.example#support", support.getDataString());
        assertEquals(EulaActivity.class.getName(), click(info, R.id.eula_button).getComponent().getClassName());

        info.findViewById(R.id.license_button).performClick();
        AlertDialog legal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Legal Notices", shadowOf(legal).getTitle().toString());
        assertTrue(message().contains("licences"));
        legal.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Legal Notices closes on its positive button and leaves the info screen running.
        assertFalse(legal.isShowing());
        assertFalse(info.isFinishing());
    }

    @Test
    public void eulaViewerOffersOnlyOkOnceAccepted() {
        Activity first = Robolectric.buildActivity(EulaActivity.class).setup().get();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("www/eula.html"), message());
        assertEquals(app.getString(R.string.decline), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // Declining closes the viewer and leaves the EULA unaccepted.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(first.isFinishing());
        assertFalse(SettingsStore.isEulaAccepted(app));

        // Once the flag is set, the viewer has no Decline button, and OK just closes it.
        SettingsStore.setEulaAccepted(app, true);
        Activity viewer = Robolectric.buildActivity(EulaActivity.class).setup().get();
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("www/eula.html"), message());
        assertFalse(dialog.getButton(AlertDialog.BUTTON_NEGATIVE).isShown());
        assertEquals(app.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(viewer.isFinishing());
    }
}
