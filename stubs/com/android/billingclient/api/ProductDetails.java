/*
 * Stand-in for Google Play Billing (the store cannot be reached here).
 */
package com.android.billingclient.api;

public class ProductDetails {

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + "}";
    }

    /**
     * This is public in the Play library but only package-visible here.
     */
    String getProductId() {
        return productId;
    }
}
