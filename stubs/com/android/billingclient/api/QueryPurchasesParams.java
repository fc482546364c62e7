/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
 * serves. There is no store behind it: the store lists the products of a small table, the user owns
 * nothing, and a purchase flow ends cancelled, never paid.
 */
package com.android.billingclient.api;

/** The product type (BillingClient.ProductType) whose owned purchases are asked for. */
public class QueryPurchasesParams {
    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }
}
