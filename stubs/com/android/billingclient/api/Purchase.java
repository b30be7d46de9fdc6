/* Stand-in for Google Play Billing (not served here): answers unpaid; only BillingClient.setOwnedForTest, called by a test, marks a product owned. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
    public interface PurchaseState {
        int UNSPECIFIED_STATE = 0;
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String product;
    private final String token;
    boolean acknowledged = false;

    Purchase(String product, String token) {
        this.product = product;
        this.token = token;
    }

    public List<String> getProducts() {
        return Collections.singletonList(product);
    }

    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return token;
    }
}
