/*
 * Stand-in for Google Play Billing (the store cannot be reached here).
 * A purchase made by the stand-in store, with an order id and a token of its own.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase {

    private final String orderId = "GPA." + UUID.randomUUID();
    private final String purchaseToken = UUID.randomUUID().toString();
    private final String productId;
    private final int purchaseState;

    Purchase(String productId, int purchaseState) {
        this.productId = productId;
        this.purchaseState = purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getDeveloperPayload() {
        // This is always empty here, while the Play library returns the payload stored with the
        // purchase.
        return "";
    }

    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    // Consumed purchases leave the store, so an owned one is never acknowledged here.
    public boolean isAcknowledged() {
        return false;
    }

    @Override
    public String toString() {
        return "Purchase{orderId=" + orderId + ", productId=" + productId + ", state=" + purchaseState + "}";
    }
}
