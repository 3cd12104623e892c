/*
 * Purchases live in private SharedPreferences with one entry per SKU holding its purchase JSON.
 * Recording a SKU again replaces the earlier purchase, and every instance built on the same
 * context sees the same purchases.
 */
package com.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands for Google Play's in-app billing service (the Play Store's InAppBillingService), which
 * exists only on a device with the Play Store. It knows the app's four products, reports the
 * purchases kept in its own store, and ends every purchase flow unpaid; only a test's call to
 * recordPurchase puts a purchase in that store.
 */
public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final SharedPreferences purchases;

    public InAppBillingService(Context context) {
        purchases = context.getSharedPreferences("com.android.vending.billing", Context.MODE_PRIVATE);
        product("com.sigtrax.datatrax.001", "inapp", "DataTrax (SigTrax)", "Bearings from a DataTrax receiver", "$9.99");
        product("com.sigtrax.sigshare.001", "inapp", "SigShare (SigTrax)", "Share bearings and archives as KML", "$2.99");
        product("com.sigtrax.traxteam.quarter.001", "subs", "TraxTeam (SigTrax)", "Share bearings in a team for three months", "$4.99");
        product("com.sigtrax.traxteam.year.001", "subs", "TraxTeam (SigTrax)", "Share bearings in a team for a year", "$14.99");
    }

    private void product(String sku, String type, String title, String description, String price) {
        try {
            products.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title)
                    .put("description", description).put("price", price));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The details (JSON) of the known products of this type among the given ones. */
    public List<String> getSkuDetails(String type, List<String> skus) {
        List<String> details = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = products.get(sku);
            if (product != null && product.optString("type").equals(type)) {
                details.add(product.toString());
            }
        }
        return details;
    }

    /** The purchases (JSON) of products of this type. */
    public List<String> getPurchases(String type) {
        List<String> owned = new ArrayList<>();
        for (Map.Entry<String, ?> entry : purchases.getAll().entrySet()) {
            if (products.get(entry.getKey()).optString("type").equals(type)) {
                owned.add((String) entry.getValue());
            }
        }
        return owned;
    }

    /**
     * The purchase (JSON) once paid, or null when the flow ends unpaid: here every flow ends so,
     * as if the user left the payment screen.
     */
    public String buy(String sku, String type, String developerPayload) {
        return null;
    }

    /** Records a paid purchase of a known product, as Play does once it is paid (tests only). */
    public void recordPurchase(String sku, String developerPayload, long purchaseTime) throws JSONException {
        if (!products.containsKey(sku)) {
            throw new IllegalArgumentException(sku);
        }
        purchases.edit().putString(sku, new JSONObject().put("productId", sku).put("purchaseTime", purchaseTime)
                .put("purchaseState", 0).put("developerPayload", developerPayload).toString()).commit();
    }
}
