/*
 * Runs IabManager with the product ids from MapConstants and checks what it reports and what it
 * writes to Keychain. start builds the Keychain before the manager, registers an inventory
 * listener and idles the main looper so that the startup inventory query has delivered. Tests then
 * record purchases with InAppBillingService and trigger a refresh, a purchases-updated broadcast
 * or a full inventory query. They idle the looper again before reading the Keychain values.
 */
package com.welmeto.sigtrax.iab;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.welmeto.sigtrax.classes.MapConstants;
import com.welmeto.sigtrax.iab.billing.BillingResult;
import com.welmeto.sigtrax.iab.billing.Inventory;
import com.welmeto.sigtrax.iab.billing.Purchase;
import com.welmeto.sigtrax.util.Keychain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Billing as SigTraxApplication sets it up: IabManager with the SKUs of MapConstants. */
@RunWith(RobolectricTestRunner.class)
public class IabManagerTest {
    /**
     * The four SKUs the tests expect, which must match the ones MapConstants passes to setSkus.
     */
    private static final String DATATRAX = "com.sigtrax.datatrax.001", SIGSHARE = "com.sigtrax.sigshare.001",
            QUARTER = "com.sigtrax.traxteam.quarter.001", YEAR = "com.sigtrax.traxteam.year.001";
    private Context context;
    private IabManager manager;
    /**
     * Every inventory delivered to the listener; start alone delivers exactly one.
     */
    private final List<Inventory> inventories = new ArrayList<>();

    @Before
    public void start() {
        context = RuntimeEnvironment.getApplication();
        // Built only for its side effect, because the tests read Keychain through static getters.
        new Keychain(context);
        manager = new IabManager(context);
        manager.setSkus(MapConstants.DATA_PRODUCT_IDS, MapConstants.TEAM_PRODUCT_IDS);
        manager.setInventoryListener(new IabManager.InventoryListener() {
            @Override
            public void onInventoryReceived(Inventory inventory) {
                inventories.add(inventory);
            }
        });
        // Lets the startup inventory query finish and reach the listener before any test runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * All three purchase values Keychain holds must still be unset: both flags false and the count
     * 0.
     */
    private void assertNoPurchaseFlag() {
        assertFalse(Keychain.getIabDtFlag());
        assertFalse(Keychain.getIabStFlag());
        assertEquals(0, Keychain.getIabTtCount());
    }

    @Test
    public void startListsTheFourProductsAndNoPurchase() {
        assertEquals(1, inventories.size());
        for (String sku : new String[] {DATATRAX, SIGSHARE, QUARTER, YEAR}) {
            assertFalse(manager.getProductInfo(sku).getTitle().isEmpty());
            assertTrue(manager.getProductInfo(sku).getPrice().startsWith("$"));
            assertFalse(inventories.get(0).getSkuDetails(sku).getDescription().isEmpty());
            // Nothing has been recorded, so every product has details but no purchase.
            assertNull(inventories.get(0).getPurchase(sku));
        }
        assertNoPurchaseFlag();
    }

    @Test
    public void purchaseFlowsEndUnpaid() {
        final List<BillingResult> results = new ArrayList<>();
        manager.setPurchaseListener(new IabManager.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase info) {
                assertNull(info);
                results.add(result);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // With nothing recorded, both flows finish as failures with a null Purchase.
        // refreshPurchases adds no third callback, so exactly two results arrive.
        manager.launchPurchaseFlow(activity, DATATRAX);
        manager.launchSubscriptionFlow(activity, YEAR);
        manager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.size());
        assertTrue(results.get(0).isFailure() && results.get(1).isFailure());
        assertNoPurchaseFlag();
    }

    @Test
    public void recordedPurchaseTurnsOnOnlyItsFlag() throws Exception {
        InAppBillingService play = new InAppBillingService(context);
        // Recording a purchase alone changes nothing in Keychain until the manager refreshes.
        play.recordPurchase(SIGSHARE, null, 0);
        assertNoPurchaseFlag();
        manager.refreshPurchases();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Keychain.getIabStFlag());
        assertFalse(Keychain.getIabDtFlag());

        play.recordPurchase(DATATRAX, null, 0);
        // The broadcast alone, with no call on the manager, is enough to pick up the second
        // purchase.
        context.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Keychain.getIabDtFlag());
        assertEquals(0, Keychain.getIabTtCount());

        play.recordPurchase(QUARTER, null, 1705276800000L); // 2024-01-15 UTC
        manager.queryAllInventory();
        shadowOf(Looper.getMainLooper()).idle();
        // The subscription counts once. Its expiry lies 31,622,400,000 ms, or 366 days, after the
        // recorded purchase time.
        assertEquals(1, Keychain.getIabTtCount());
        assertEquals(1736899200000L, Keychain.getIabTtExpiry()); // one year on
    }
}
