/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk.model;

/** Outcome of a payment request or of a widget rendering. */
public class TossPaymentResult {
    /** A paid order; the payment key is what the merchant confirms the payment with. */
    public static class Success {
        private final String paymentKey;

        public Success(String paymentKey) {
            this.paymentKey = paymentKey;
        }

        public String getPaymentKey() {
            return paymentKey;
        }
    }

    public static class Fail {
        private final String errorCode;
        private final String errorMessage;

        public Fail(String errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
