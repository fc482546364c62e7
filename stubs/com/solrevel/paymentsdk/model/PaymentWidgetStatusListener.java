/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk.model;

/** Told whether a widget finished rendering. */
public interface PaymentWidgetStatusListener {
    void onLoad();

    void onFail(TossPaymentResult.Fail fail);
}
