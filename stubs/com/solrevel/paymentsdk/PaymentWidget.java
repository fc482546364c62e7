/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.solrevel.paymentsdk.model.PaymentCallback;
import com.solrevel.paymentsdk.model.PaymentWidgetOptions;
import com.solrevel.paymentsdk.model.PaymentWidgetStatusListener;
import com.solrevel.paymentsdk.model.TossPaymentResult;
import com.solrevel.paymentsdk.view.Agreement;
import com.solrevel.paymentsdk.view.PaymentMethod;

/**
 * Renders the payment method and agreement widgets for one customer and requests payments. Every
 * answer is delivered on the main thread.
 */
public class PaymentWidget {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Activity activity;
    private final String clientKey;
    private final String customerKey;
    private final PaymentWidgetOptions options;
    private PaymentMethod.Rendering.Amount amount;

    public PaymentWidget(Activity activity, String clientKey, String customerKey, PaymentWidgetOptions options) {
        this.activity = activity;
        this.clientKey = clientKey;
        this.customerKey = customerKey;
        this.options = options;
    }

    public void renderPaymentMethods(PaymentMethod method, PaymentMethod.Rendering.Amount amount) {
        renderPaymentMethods(method, amount, null, null);
    }

    /** Shows the amount in the method widget; no payment method can be offered without a service. */
    public void renderPaymentMethods(PaymentMethod method, PaymentMethod.Rendering.Amount amount, PaymentMethod.Rendering.Options options, final PaymentWidgetStatusListener listener) {
        this.amount = amount;
        method.render(amount);
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoad();
                }
            });
        }
    }

    public void renderAgreement(Agreement agreement) {
        renderAgreement(agreement, null);
    }

    public void renderAgreement(Agreement agreement, final PaymentWidgetStatusListener listener) {
        agreement.render();
        if (listener != null) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoad();
                }
            });
        }
    }

    /**
     * The payment cannot be made without a payment service, so the callback is told the payment
     * was cancelled. Throws when the payment methods were never rendered.
     */
    public void requestPayment(final PaymentMethod.PaymentInfo info, final PaymentCallback callback) throws IllegalAccessException {
        if (amount == null) {
            throw new IllegalAccessException("renderPaymentMethods must be called before requestPayment");
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onPaymentFailed(new TossPaymentResult.Fail("PAY_PROCESS_CANCELED",
                        "Payment for order " + info.getOrderId() + " (" + amount + ") was not completed: no payment service is available"));
            }
        });
    }
}
