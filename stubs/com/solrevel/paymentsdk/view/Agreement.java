/*
 * Stand-in for the Toss payment widget SDK (com.solrevel.paymentsdk), which no registry here
 * serves. There is no payment service behind it: the widgets render locally, and a payment request
 * always ends as not paid.
 */
package com.solrevel.paymentsdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** Agreement widget: shows the terms the customer agrees to by paying. */
public class Agreement extends TextView {
    public Agreement(Context context) {
        super(context);
    }

    public Agreement(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void render() {
        setText("By paying you agree to the payment terms and to the handling of your payment details.");
    }
}
