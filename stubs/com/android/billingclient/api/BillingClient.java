/*
 * Stand-in for Google Play Billing (com.android.billingclient:billing), which no registry here
 * serves. There is no store behind it: the store lists the products of a small table, the user owns
 * nothing, and a purchase flow ends cancelled, never paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Client for the store. Every answer is delivered on the main thread, as the real client does.
 */
public class BillingClient {
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String SUBS = "subs";
        public static final String INAPP = "inapp";
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public void startConnection(final BillingClientStateListener listener) {
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
            }
        });
    }

    /**
     * The store's products: an in-app coin pack and a monthly subscription with a free first week.
     * Prices are in micros of KRW.
     */
    private static final List<ProductDetails> STORE = Arrays.asList(
            new ProductDetails("coin_100", "100 coins", "A pack of 100 coins",
                    new ProductDetails.OneTimePurchaseOfferDetails("₩1,200", 1200000000L, "KRW")),
            new ProductDetails("premium_monthly", "Premium", "Every feature, billed monthly",
                    Arrays.asList(new ProductDetails.SubscriptionOfferDetails("trial", "premium_monthly:trial",
                            new ProductDetails.PricingPhases(Arrays.asList(
                                    new ProductDetails.PricingPhase("Free", 0L, "KRW", "P1W"),
                                    new ProductDetails.PricingPhase("₩4,900", 4900000000L, "KRW", "P1M")))))));

    /** Answers OK with the store's products whose id and type are among the queried ones. */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            for (ProductDetails details : STORE) {
                if (details.getProductId().equals(product.productId) && details.getProductType().equals(product.productType)) {
                    found.add(details);
                }
            }
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found);
            }
        });
    }

    /** The user owns nothing of any product type. */
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> owned = new ArrayList<>();
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
            }
        });
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final BillingResult result = notOwned(params.getPurchaseToken());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final BillingResult result = notOwned(params.getPurchaseToken());
        main.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result, params.getPurchaseToken());
            }
        });
    }

    /** The purchase screen opens; the user leaves it without paying, so the update is a cancel. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        main.post(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase."), null);
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult notOwned(String purchaseToken) {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + purchaseToken + " is owned.");
    }
}
