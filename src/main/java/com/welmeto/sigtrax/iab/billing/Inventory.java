/*
 * Collects the SKU details and purchases BillingHelper adds while querying, keyed by SKU in
 * insertion order; a later entry for the same SKU replaces the earlier one but keeps its place.
 */
package com.welmeto.sigtrax.iab.billing;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The details of the queried products and the purchases owned, by SKU.
 */
public class Inventory {
    private final Map<String, SkuDetails> skuDetails = new LinkedHashMap<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();

    /**
     * Package-private, so only the billing package fills the inventory.
     */
    void addSkuDetails(SkuDetails details) { skuDetails.put(details.getSku(), details); }
    void addPurchase(Purchase purchase) { purchases.put(purchase.getSku(), purchase); }

    /** The SKUs that have details. */
    public Iterable<String> getSkuList() { return skuDetails.keySet(); }
    public SkuDetails getSkuDetails(String sku) { return skuDetails.get(sku); }
    /** Null when the product is not owned. */
    public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
