/* Stand-in for Google Play Billing (not served here): answers unpaid; only BillingClient.setOwnedForTest, called by a test, marks a product owned. */
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
