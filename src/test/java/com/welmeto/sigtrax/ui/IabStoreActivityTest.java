/*
 * Tests the in-app store screen: the prices and button labels of the products, the confirm dialog
 * before a buy, and what purchases do to the Keychain flags. Buys that end unpaid leave the flags
 * clear. A purchase recorded directly with InAppBillingService shows as Owned only after the
 * restore menu item runs. The menu items that open the settings and user guide screens are checked
 * too. The main looper is idled after each step so that pending work reaches the views.
 */
package com.welmeto.sigtrax.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.welmeto.sigtrax.R;
import com.welmeto.sigtrax.settings.SettingsActivity;
import com.welmeto.sigtrax.util.Keychain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IabStoreActivityTest {
    /**
     * Runs all pending main-looper tasks, which is where the store's work and its view updates are
     * done.
     */
    private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void storeListsProductsBuysUnpaidAndRestores() throws Exception {
        Activity store = Robolectric.buildActivity(IabStoreActivity.class).setup().get();
        idle();
        View datatrax = store.findViewById(R.id.datatrax_layout), sigshare = store.findViewById(R.id.sigshare_layout);
        assertEquals(View.VISIBLE, datatrax.getVisibility());
        // The names end in a space, and the test matches them exactly.
        assertEquals("DataTrax ", text(datatrax, R.id.name));
        assertEquals("$9.99", text(datatrax, R.id.price));
        assertEquals("Buy", text(datatrax, R.id.purchase_button));
        assertEquals("SigShare ", text(sigshare, R.id.name));
        assertEquals("$2.99", text(sigshare, R.id.price));
        assertEquals("$4.99", text(store.findViewById(R.id.quarter_layout), R.id.quarter_price));
        assertEquals("$14.99", text(store.findViewById(R.id.year_layout), R.id.year_price));
        assertEquals("Buy", text(store.findViewById(R.id.year_layout), R.id.year_purchase_button));

        // Buy asks first; the stand-in's purchase flow ends unpaid
        datatrax.findViewById(R.id.purchase_button).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Only DataTrax shows a confirm dialog here, and its positive button starts the purchase.
        assertEquals(store.getString(R.string.iab_datatrax_dialog_title), shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        sigshare.findViewById(R.id.purchase_button).performClick();
        store.findViewById(R.id.year_purchase_button).performClick();
        idle();
        // None of the three buys sets a flag or adds to the count.
        assertFalse(Keychain.getIabDtFlag() || Keychain.getIabStFlag());
        assertEquals(0, Keychain.getIabTtCount());
        assertEquals("Buy", text(datatrax, R.id.purchase_button));

        // Records the DataTrax purchase directly with the billing service; the label moves to
        // Owned only after Restore.
        new InAppBillingService(store).recordPurchase("com.sigtrax.datatrax.001", null, 0);
        shadowOf(store).clickMenuItem(R.id.menu_restore);
        idle();
        assertEquals("Owned", text(datatrax, R.id.purchase_button));
        assertEquals("Buy", text(sigshare, R.id.purchase_button));

        shadowOf(store).clickMenuItem(R.id.menu_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
        shadowOf(store).clickMenuItem(R.id.menu_info);
        assertEquals(UserGuideActivity.class.getName(), shadowOf(store).getNextStartedActivity().getComponent().getClassName());
    }
}
