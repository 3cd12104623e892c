/*
 * Holds a product's title and price for display; the description and type given to the constructor
 * are not kept.
 */
package com.welmeto.sigtrax.iab.billing;

/**
 * What the store screen shows of a product.
 */
public class ProductInfo {
    private final String title;
    private final String price;

    public ProductInfo(String title, String description, String price, String type) {
        this.title = title;
        this.price = price;
    }

    public String getTitle() { return title; }
    public String getPrice() { return price; }
}
