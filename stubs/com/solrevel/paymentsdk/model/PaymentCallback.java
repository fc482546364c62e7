/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk.model;

/** Told how a payment request ended. */
public interface PaymentCallback {
    void onPaymentSuccess(TossPaymentResult.Success success);

    void onPaymentFailed(TossPaymentResult.Fail fail);
}
