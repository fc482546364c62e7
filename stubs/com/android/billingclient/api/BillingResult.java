/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
 * serves. There is no store behind it: the store lists the products of a small table, the user owns
 * nothing, and a purchase flow ends cancelled, never paid.
 */
package com.android.billingclient.api;

/** Response code and debug message of one billing call. */
public class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }

    @Override
    public String toString() {
        return "Response Code: " + responseCode + ", Debug Message: " + debugMessage;
    }
}
