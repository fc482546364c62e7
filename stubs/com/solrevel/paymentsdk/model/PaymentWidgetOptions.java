/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk.model;

/** Options of a payment widget; there are none to set. */
public class PaymentWidgetOptions {
    public static class Builder {
        public PaymentWidgetOptions build() {
            return new PaymentWidgetOptions();
        }
    }
}
