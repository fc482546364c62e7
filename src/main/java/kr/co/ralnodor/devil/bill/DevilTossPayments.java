/*
 * Process-wide holder for the single callback that DevilTossPaymentsActivity reports to.
 * JevilToss.order sets it, and the activity clears it after each report. getInstance creates the
 * instance lazily on first use.
 */
package kr.co.ralnodor.devil.bill;

import org.json.JSONObject;

public class DevilTossPayments {
    private static DevilTossPayments instance;
    DevilTossPaymentsCallback callback;

    public interface DevilTossPaymentsCallback {
        void onComplete(JSONObject r);
    }

    public void setCallback(DevilTossPaymentsCallback callback) {
        this.callback = callback;
    }

    public DevilTossPaymentsCallback getCallback() {
        return this.callback;
    }

    public static DevilTossPayments getInstance() {
        if ( instance == null ) {
            instance = new DevilTossPayments();
        }
        return instance;
    }
}
