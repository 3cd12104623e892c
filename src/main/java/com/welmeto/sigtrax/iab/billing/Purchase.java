/*
 * Parses the purchase JSON once in the constructor and keeps the raw text for toString.
 */
package com.welmeto.sigtrax.iab.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it (JSON); purchase state 0 = purchased.
 */
public class Purchase {
    private final String json;
    private final String sku;
    private final long purchaseTime;
    private final int purchaseState;
    private final String developerPayload;

    /**
     * productId is required and its absence throws JSONException; the other fields fall back to 0
     * or an empty string, so a missing purchaseState reads as 0, purchased.
     */
    public Purchase(String json) throws JSONException {
        JSONObject purchase = new JSONObject(json);
        this.json = json;
        sku = purchase.getString("productId");
        purchaseTime = purchase.optLong("purchaseTime");
        purchaseState = purchase.optInt("purchaseState");
        developerPayload = purchase.optString("developerPayload");
    }

    public String getSku() { return sku; }
    public long getPurchaseTime() { return purchaseTime; }
    public int getPurchaseState() { return purchaseState; }
    public String getDeveloperPayload() { return developerPayload; }

    @Override
    public String toString() { return "Purchase: " + json; }
}
