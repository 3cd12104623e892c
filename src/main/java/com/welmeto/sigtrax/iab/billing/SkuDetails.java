/*
 * Parses a product's details JSON; the type does not come from the JSON but is passed by
 * BillingHelper as "inapp" or "subs".
 */
package com.welmeto.sigtrax.iab.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as Google Play gives them (JSON).
 */
public class SkuDetails {
    private final String sku;
    private final String type;
    private final String title;
    private final String description;
    private final String price;

    /**
     * Only productId is required; a missing title, description or price becomes an empty string.
     */
    public SkuDetails(String type, String json) throws JSONException {
        JSONObject details = new JSONObject(json);
        sku = details.getString("productId");
        this.type = type;
        title = details.optString("title");
        description = details.optString("description");
        price = details.optString("price");
    }

    /**
     * Package-private: Inventory keys the details by it.
     */
    String getSku() { return sku; }
    public String getType() { return type; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getPrice() { return price; }
}
