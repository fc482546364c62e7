/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
 * serves. There is no store behind it: the store lists the products of a small table, the user owns
 * nothing, and a purchase flow ends cancelled, never paid.
 */
package com.android.billingclient.api;

import java.util.List;

/** A product as the store lists it. */
public class ProductDetails {
    /** An in-app product at one price. */
    ProductDetails(String productId, String name, String description, OneTimePurchaseOfferDetails price) {
        this(productId, BillingClient.ProductType.INAPP, name, description);
        this.oneTimePurchaseOfferDetails = price;
    }

    /** A subscription with its offers. */
    ProductDetails(String productId, String name, String description, List<SubscriptionOfferDetails> offers) {
        this(productId, BillingClient.ProductType.SUBS, name, description);
        this.subscriptionOfferDetails = offers;
    }

    private ProductDetails(String productId, String productType, String name, String description) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        // In this stub the title is the same as the name, unlike Play Billing, where getTitle also
        // carries the name of the app that owns the product and getName leaves it out.
        this.title = name;
        this.description = description;
    }

    private String productId;
    private String productType;
    private String name;
    private String title;
    private String description;
    private OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private List<SubscriptionOfferDetails> subscriptionOfferDetails;

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    /** Price of an in-app product; null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Offers of a subscription; null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static class OneTimePurchaseOfferDetails {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }
    }

    public static class SubscriptionOfferDetails {
        private String offerId;
        private String offerToken;
        private PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerId, String offerToken, PricingPhases pricingPhases) {
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferId() {
            return offerId;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    /** One billing period of a subscription offer; billingPeriod is ISO 8601, e.g. P1M. */
    public static class PricingPhase {
        private String formattedPrice;
        private long priceAmountMicros;
        private String priceCurrencyCode;
        private String billingPeriod;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
