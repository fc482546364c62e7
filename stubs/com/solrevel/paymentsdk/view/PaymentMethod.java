/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.Locale;

/** Payment method widget: shows the amount to pay and the methods on offer. */
public class PaymentMethod extends TextView {
    public PaymentMethod(Context context) {
        super(context);
    }

    public PaymentMethod(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void render(Rendering.Amount amount) {
        setText(amount + "\nNo payment method is available");
    }

    public static class Rendering {
        public enum Currency {
            KRW
        }

        /** Amount to pay, in currency, for a customer in country (ISO code, e.g. "KR"). */
        public static class Amount {
            private final double value;
            private final Currency currency;
            private final String country;

            public Amount(double value, Currency currency, String country) {
                this.value = value;
                this.currency = currency;
                this.country = country;
            }

            @Override
            public String toString() {
                return NumberFormat.getInstance(new Locale("", country)).format(value) + " " + currency;
            }
        }

        /** Which widget design to render, e.g. "baseUI". */
        public static class Options {
            private final String variantKey;

            public Options(String variantKey) {
                this.variantKey = variantKey;
            }
        }
    }

    /** Order and customer details of one payment request. */
    public static class PaymentInfo {
        private final String orderId;
        private final String orderName;
        private String customerName;
        private String customerEmail;
        private String customerMobilePhone;

        public PaymentInfo(String orderId, String orderName) {
            this.orderId = orderId;
            this.orderName = orderName;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setCustomerName(String customerName) {
            this.customerName = customerName;
        }

        public void setCustomerEmail(String customerEmail) {
            this.customerEmail = customerEmail;
        }

        public void setCustomerMobilePhone(String customerMobilePhone) {
            this.customerMobilePhone = customerMobilePhone;
        }
    }
}
