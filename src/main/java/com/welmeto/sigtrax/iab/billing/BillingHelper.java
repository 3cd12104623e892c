/*
 * Gives callback-style access to InAppBillingService: startSetup creates the service, and queries
 * and purchases then read from it, so setup must come first. A single asyncOperation string keeps
 * operations from overlapping: startAsync sets it and throws when one is already running, and each
 * operation clears it when done. Setup and inventory results are posted to the main looper and so
 * arrive after the calling method returns; a purchase result is delivered before
 * launchPurchaseFlow returns.
 */
package com.welmeto.sigtrax.iab.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import org.json.JSONException;

import java.util.List;

/**
 * Google Play in-app billing: setup, the inventory (product details and purchases owned) and the
 * purchase flow. Setup and queries report on the main thread, later; one operation at a time.
 */
public class BillingHelper {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private InAppBillingService service;
    /**
     * Name of the running operation, or null when none is running.
     */
    private String asyncOperation;
    /**
     * The SKU lists of the last query, which refreshInventoryAsync reuses.
     */
    private List<String> inAppSkus;
    private List<String> subsSkus;

    /** The key would check purchase signatures; the billing service's stand-in signs nothing. */
    public BillingHelper(Context context, String base64PublicKey) {
        // The key is not stored.
        this.context = context.getApplicationContext();
    }

    public void startSetup(final SetupFinishedListener listener) {
        service = new InAppBillingService(context);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Always reports success, after startSetup has returned.
                listener.onSetupFinished(new BillingResult(InAppBillingService.RESULT_OK, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final boolean querySkuDetails, List<String> inAppSkus, List<String> subsSkus,
                                    final QueryInventoryListener listener) throws AsyncInProgressException {
        // Throws before anything is stored when another operation is running.
        startAsync("refresh inventory");
        this.inAppSkus = inAppSkus;
        this.subsSkus = subsSkus;
        handler.post(new Runnable() {
            @Override
            public void run() {
                Inventory inventory = new Inventory();
                BillingResult result = new BillingResult(InAppBillingService.RESULT_OK, "Inventory refresh successful.");
                try {
                    // Purchases of both types are always read; details only when querySkuDetails
                    // is true.
                    query(inventory, "inapp", querySkuDetails ? BillingHelper.this.inAppSkus : null);
                    query(inventory, "subs", querySkuDetails ? BillingHelper.this.subsSkus : null);
                } catch (JSONException e) {
                    // -1002 marks unreadable JSON; the inventory keeps whatever was added before
                    // the failure.
                    result = new BillingResult(-1002, "Bad response while refreshing inventory.");
                }
                // Cleared before the listener runs, so the listener may start a new operation.
                asyncOperation = null;
                listener.onQueryInventoryFinished(result, inventory);
            }
        });
    }

    /** Queries again, with the details of the SKUs of the last query. */
    public void refreshInventoryAsync(QueryInventoryListener listener) throws AsyncInProgressException {
        // Before any query both lists are null, and then only purchases are read.
        queryInventoryAsync(true, inAppSkus, subsSkus, listener);
    }

    /**
     * A purchase or detail with the same SKU replaces the earlier one in the inventory.
     */
    private void query(Inventory inventory, String type, List<String> skus) throws JSONException {
        for (String json : service.getPurchases(type)) {
            inventory.addPurchase(new Purchase(json));
        }
        if (skus != null) {
            for (String json : service.getSkuDetails(type, skus)) {
                inventory.addSkuDetails(new SkuDetails(type, json));
            }
        }
    }

    /** Google Play answers the purchase; a flow that ends unpaid reports its code and no purchase. */
    public void launchPurchaseFlow(Activity activity, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   PurchaseFinishedListener listener, String developerPayload) throws AsyncInProgressException {
        startAsync("launchPurchaseFlow");
        // A null answer is reported as RESULT_USER_CANCELED with no purchase.
        String json = service.buy(sku, itemType, developerPayload);
        // Cleared before the listener is called, so it can start another operation from its
        // callback.
        asyncOperation = null;
        try {
            Purchase purchase = json == null ? null : new Purchase(json);
            listener.onIabPurchaseFinished(new BillingResult(purchase == null ? InAppBillingService.RESULT_USER_CANCELED
                    : InAppBillingService.RESULT_OK, "Purchase of " + sku), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new BillingResult(-1002, "Bad purchase data for " + sku), null);
        }
    }

    /** The purchase flow opens no screen of its own, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void startAsync(String operation) throws AsyncInProgressException {
        // E.g. calling queryInventoryAsync twice before the first posted runnable runs makes the
        // second call throw, naming "refresh inventory".
        if (asyncOperation != null) {
            throw new AsyncInProgressException("Can't start " + operation + " because " + asyncOperation + " is in progress.");
        }
        asyncOperation = operation;
    }

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onIabPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public static class AsyncInProgressException extends Exception {
        public AsyncInProgressException(String message) {
            super(message);
        }
    }
}
