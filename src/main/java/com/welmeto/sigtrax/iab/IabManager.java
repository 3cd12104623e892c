/*
 * Wraps BillingHelper to set up in-app billing, query owned items and subscriptions, cache product
 * details and launch purchases. The constructor records itself as the static instance, creates the
 * helper with the key from Keychain and starts setup asynchronously. Once setup succeeds, it
 * registers an IabBroadcastReceiver for purchase updates and runs a first inventory query. Every
 * inventory result passes through queryInventoryListener, which rebuilds skuBundle and sets the
 * purchase flags and TraxTeam count and expiry in Keychain before it notifies the
 * InventoryListener. The first query reads the SKU lists when setup completes, so setSkus affects
 * it only if it is called before then.
 */
package com.welmeto.sigtrax.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.welmeto.sigtrax.iab.billing.BillingHelper;
import com.welmeto.sigtrax.iab.billing.BillingResult;
import com.welmeto.sigtrax.iab.billing.Inventory;
import com.welmeto.sigtrax.iab.billing.ProductInfo;
import com.welmeto.sigtrax.iab.billing.Purchase;
import com.welmeto.sigtrax.iab.billing.SkuDetails;
import com.welmeto.sigtrax.util.Keychain;
import com.welmeto.sigtrax.util.SigTraxLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class IabManager implements IabBroadcastReceiver.Listener {

    private static final String TAG = SigTraxLog.makeTag(IabManager.class);
    /**
     * Holds the most recently constructed manager. It is null until the public constructor runs,
     * and getInstance returns it without creating one.
     */
    private static IabManager instance = null;
    private Context context;
    private BillingHelper billingHelper;
    private List<String> inAppSkus;
    private List<String> subsSkus;
    private InventoryListener inventoryListener;
    private PurchaseListener purchaseListener;
    /**
     * Caches each SKU's title, price, desc and type as a nested Bundle keyed by SKU. It is rebuilt
     * on each successful inventory query and read by getProductInfo.
     */
    private Bundle skuBundle = new Bundle();

    // Listener that's called when we finish querying the items and subscriptions we own
    BillingHelper.QueryInventoryListener queryInventoryListener = new BillingHelper.QueryInventoryListener() {
        @Override
        public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
            SigTraxLog.logDebug(TAG, "Query inventory finished.");

            // No helper, nothing to do
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                SigTraxLog.logDebug(TAG, "Failed to query inventory: " + result);
                return;
            }

            SigTraxLog.logDebug(TAG, "Query inventory was successful.");

            // Cleared first, so SKUs that are missing from the newest inventory stop being
            // returned by getProductInfo.
            skuBundle.clear();
            for (String str : inventory.getSkuList()){
                Bundle skuDetailBundle = new Bundle();
                SkuDetails skuDetail = inventory.getSkuDetails(str);
                skuDetailBundle.putString("title", skuDetail.getTitle());
                skuDetailBundle.putString("price", skuDetail.getPrice());
                skuDetailBundle.putString("desc", skuDetail.getDescription());
                skuDetailBundle.putString("type", skuDetail.getType());
                skuBundle.putBundle(str, skuDetailBundle);

                SigTraxLog.logDebug(TAG, "SKU Detail: " + skuDetail.getTitle() + " " + skuDetail.getPrice());
            }

            Purchase sigShareDtPurchase = inventory.getPurchase("com.sigtrax.datatrax.001");
            // Purchase state 0 counts as an owned purchase. The flag is only ever set to true here
            // and is never cleared when the purchase is absent.
            if (sigShareDtPurchase != null && sigShareDtPurchase.getPurchaseState() == 0) {
                Keychain.setIabDtFlag(Boolean.valueOf(true));
            }

            Purchase sigShareStPurchase = inventory.getPurchase("com.sigtrax.sigshare.001");
            if (sigShareStPurchase != null && sigShareStPurchase.getPurchaseState() == 0) {
                Keychain.setIabStFlag(Boolean.valueOf(true));
            }

            // The quarter plan stores count 1 and an expiry one calendar year after the purchase
            // time, computed in UTC. For example, a purchase time T in milliseconds becomes T plus
            // one year, in milliseconds.
            Purchase traxTeamQuarterPurchase = inventory.getPurchase("com.sigtrax.traxteam.quarter.001");
            if (traxTeamQuarterPurchase != null && traxTeamQuarterPurchase.getPurchaseState() == 0) {
                Keychain.setIabTtCount(1);
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTime(new Date(traxTeamQuarterPurchase.getPurchaseTime()));
                cal.add(Calendar.YEAR, 1);
                Keychain.setIabTtExpiry(cal.getTime().getTime());
            }

            // This check runs after the quarter check, so when both plans are owned, the year
            // plan's count 2 and expiry overwrite the quarter plan's values.
            Purchase traxTeamYearPurchase = inventory.getPurchase("com.sigtrax.traxteam.year.001");
            if (traxTeamYearPurchase != null && traxTeamYearPurchase.getPurchaseState() == 0) {
                Keychain.setIabTtCount(2);
                Calendar cal = Calendar.getInstance();
                cal.setTimeZone(TimeZone.getTimeZone("UTC"));
                cal.setTime(new Date(traxTeamYearPurchase.getPurchaseTime()));
                cal.add(Calendar.YEAR, 1);
                Keychain.setIabTtExpiry(cal.getTime().getTime());
            }

            // Reached only on success; a failed query returns earlier without notifying the
            // listener.
            if (inventoryListener != null) {
                inventoryListener.onInventoryReceived(inventory);
            }
        }
    };

    // Callback for when a purchase is finished
    BillingHelper.PurchaseFinishedListener purchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(BillingResult result, Purchase purchase) {
            SigTraxLog.logDebug(TAG, "IabManager: Purchase finished: " + result + ", purchase: " + purchase);

            // Purchase results are forwarded as they are, including failures, and are dropped if
            // no PurchaseListener is set.
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFinished(result, purchase);
            }
        }
    };

    private IabBroadcastReceiver broadcastReceiver;

    private IabManager() {}

    /**
     * Construction starts billing setup straight away; everything after the helper is created
     * happens later, in the setup callback.
     */
    public IabManager(Context context) {
        this.context = context;
        // Each new instance replaces the one returned by getInstance.
        instance = this;

        // Create the helper
        SigTraxLog.logDebug(TAG, "Creating IAB helper.");
        billingHelper = new BillingHelper(context, Keychain.decodeKey());

        // Start setup; the listener is called once setup completes.
        SigTraxLog.logDebug(TAG, "Starting setup.");
        billingHelper.startSetup(new BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                SigTraxLog.logDebug(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh no, there was a problem.
                    SigTraxLog.logDebug(TAG, "Problem setting up in-app billing: " + result);
                    return;
                }

                // No helper, nothing to do
                if (billingHelper == null) return;

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                broadcastReceiver = new IabBroadcastReceiver(IabManager.this);
                // The receiver is registered only after setup succeeds, so from then on
                // PURCHASES_UPDATED broadcasts lead to onReceived refreshes.
                context.registerReceiver(broadcastReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));
                SigTraxLog.logDebug(TAG, "Setup successful. Querying inventory.");
                try {
                    // Uses the SKU lists held at this moment; they are null if setSkus has not
                    // been called yet.
                    billingHelper.queryInventoryAsync(true, inAppSkus, subsSkus, queryInventoryListener);
                } catch (BillingHelper.AsyncInProgressException e) {
                    // The query is skipped rather than retried when another helper operation is
                    // already running.
                    SigTraxLog.logDebug(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Returns null until an IabManager has been constructed.
     */
    public static synchronized IabManager getInstance() {
        return instance;
    }

    /**
     * Returns null for any SKU that was not in the latest successful inventory, including before
     * the first query completes.
     */
    public ProductInfo getProductInfo(String sku) {
        ProductInfo result = null;
        if (skuBundle.containsKey(sku)) {
            Bundle skuBundle = this.skuBundle.getBundle(sku);
            result = new ProductInfo(skuBundle.getString("title"),skuBundle.getString("desc"),skuBundle.getString("price"),skuBundle.getString("type"));
        }

        return result;
    }

    @Override
    public void onReceived() {

        SigTraxLog.logDebug(TAG, "Received broadcast notification. Querying inventory.");
        try {
            // Refreshes the inventory without the SKU lists, using the same listener so that the
            // cache and Keychain flags are updated.
            billingHelper.refreshInventoryAsync(queryInventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            SigTraxLog.logDebug(TAG, "Error querying inventory. Another async operation in progress.");
        }

    }

    public void queryAllInventory() {
        try {
            // Unlike refreshPurchases, this passes the SKU lists from setSkus.
            billingHelper.queryInventoryAsync(true, inAppSkus, subsSkus, queryInventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            SigTraxLog.logDebug(TAG, "QueryAll Failed: " + e.getMessage());
        }
    }
    public void refreshPurchases() {
        SigTraxLog.logDebug(TAG, "Refresh Purchases");
        try {
            billingHelper.refreshInventoryAsync(queryInventoryListener);
        } catch (BillingHelper.AsyncInProgressException e) {
            SigTraxLog.logDebug(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }

    public void launchPurchaseFlow(Activity activity, String sku){
        SigTraxLog.logDebug(TAG, "Purchase Item : " + sku);
        List<String> oldSkus = new ArrayList<>();
        // For either TraxTeam SKU, the plan recorded in Keychain is passed as the SKU being
        // replaced. Count 1 adds the quarter SKU and count 2 adds the year SKU, even when that is
        // the SKU being bought; any other count, or any other SKU, passes an empty list.
        if (sku.equals("com.sigtrax.traxteam.quarter.001") || sku.equals("com.sigtrax.traxteam.year.001")) {
            switch (Keychain.getIabTtCount()) {
                case 1:
                    oldSkus.add("com.sigtrax.traxteam.quarter.001");
                    break;
                case 2:
                    oldSkus.add("com.sigtrax.traxteam.year.001");
                    break;
            }
        }
        try {
            // Bought as type "inapp" with the same request code, 10001, that
            // launchSubscriptionFlow uses; the Keychain identifier goes in the last argument.
            billingHelper.launchPurchaseFlow(activity, sku, "inapp",oldSkus, 10001, purchaseFinishedListener, Keychain.getIdentifier());
        } catch (BillingHelper.AsyncInProgressException e) {
            SigTraxLog.logDebug(TAG, "Purchase Item Failed: " + e.getMessage());
        }
    }

    public void launchSubscriptionFlow(Activity activity, String sku){
        SigTraxLog.logDebug(TAG, "Purchase Subscription: " + sku);
        try {
            // Subscriptions pass null instead of an empty list of replaced SKUs.
            billingHelper.launchPurchaseFlow(activity, sku, "subs",null, 10001, purchaseFinishedListener, Keychain.getIdentifier());
        } catch (BillingHelper.AsyncInProgressException e) {
            SigTraxLog.logDebug(TAG, "Purchase Subscription Failed: " + e.getMessage());
        }
    }

    public void setInventoryListener(InventoryListener inventoryListener) {
        this.inventoryListener = inventoryListener;
    }
    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    /**
     * Keeps references to the caller's lists, not copies; the setup query and queryAllInventory
     * read them.
     */
    public void setSkus(List<String> inAppSkus, List<String> subsSkus) {
        this.inAppSkus = inAppSkus;
        this.subsSkus = subsSkus;
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the activity result to the helper and returns whatever it answers.
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result, Purchase info);
    }
    public interface InventoryListener {
        void onInventoryReceived(Inventory inventory);
    }
}
