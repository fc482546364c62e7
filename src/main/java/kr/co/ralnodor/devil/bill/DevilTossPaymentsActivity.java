/*
 * Runs a full-screen checkout screen. It reads order and customer fields from a JSON "param"
 * extra, renders the payment-method and agreement widgets, and requests payment through the SDK
 * when the payment button is tapped. Each reported outcome (bad order id, payment success, payment
 * failure) goes through the callback held by DevilTossPayments, which is cleared after one use
 * before the activity finishes. A loading indicator is shown before rendering and is hidden when a
 * widget reports load or failure. The ready flag keeps payment off until the agreement view has
 * loaded.
 */
package kr.co.ralnodor.devil.bill;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.solrevel.paymentsdk.PaymentWidget;
import com.solrevel.paymentsdk.model.PaymentCallback;
import com.solrevel.paymentsdk.model.PaymentWidgetOptions;
import com.solrevel.paymentsdk.model.PaymentWidgetStatusListener;
import com.solrevel.paymentsdk.model.TossPaymentResult;
import com.solrevel.paymentsdk.view.Agreement;
import com.solrevel.paymentsdk.view.PaymentMethod;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

import org.json.JSONObject;

public class DevilTossPaymentsActivity extends AppCompatActivity {

    PaymentWidget paymentWidget;

    PaymentMethod paymentMethod;
    Agreement agreement;

    /**
     * Read with optDouble, so a missing amount becomes NaN.
     */
    double amount;
    String orderId, orderName, customerId, name, phone, email;

    DevilLoadingDialog dialog;

    boolean ready = false;

    JSONObject param;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Gives dark status-bar icons on a white status bar. FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // is required for setStatusBarColor to take effect.
            this.getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR );
            this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS );
            this.getWindow().setStatusBarColor( Color.WHITE );

            this.setContentView( R.layout.devil_toass_payments_activity );

            this.paymentMethod = this.findViewById(R.id.payment_widget);
            this.agreement = this.findViewById(R.id.agreement_widget);

            String sParam = this.getIntent().getStringExtra("param");
            // A missing extra or malformed JSON throws here and lands in the outer catch, which
            // leaves the activity open with nothing rendered.
            this.param = new JSONObject( sParam );

            // optString returns an empty string for an absent key, so these fields are non-null.
            // The isEmpty checks in the click handler are what skip unset customer details.
            this.customerId = param.optString("customer_id");

            this.orderId = param.optString("order_id");
            this.orderName = param.optString("order_name");
            this.amount = param.optDouble("amount");
            this.name = param.optString("name");
            this.phone = param.optString("phone");
            this.email = param.optString("email");

            // Order ids shorter than six characters are rejected before any widget work. "AB123"
            // (5 characters) fails and reports through the callback, while "ORD-0001" (8) passes.
            // An absent key gives "" (length 0) and also fails.
            if ( !(this.orderId != null && this.orderId.length() >= 6) ) {
                this.callbackFailWithFinish("Toss order_id가 올바르지 않습니다(6자리 이상)");
                return;
            }

            this.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing finishes without calling the stored callback, so the script gets no
                    // result on this path.
                    finish();
                }
            });

            // Shown before rendering starts; the widget listeners below hide it.
            this.showIndicator();

            Context appContext = this.getApplicationContext();
            Resources appResources = appContext.getResources();
            // Resolved by resource name; a missing string throws Resources.NotFoundException into
            // the outer catch.
            String clientKey = appResources.getString(appResources.getIdentifier("TossPaymentsClientKey", "string", appContext.getPackageName()));

            PaymentWidgetOptions widgetOptions = new PaymentWidgetOptions.Builder().build();
            this.paymentWidget = new PaymentWidget(this, clientKey, customerId, widgetOptions);

            // Currency KRW and country KR are fixed; only the numeric amount comes from the param.
            PaymentMethod.Rendering.Amount amount = new PaymentMethod.Rendering.Amount( this.amount, PaymentMethod.Rendering.Currency.KRW, "KR" );
            // Either outcome of the methods widget hides the indicator. hideIndicator does nothing
            // once the dialog reference is null, so a second hide from the agreement listener has
            // no effect.
            paymentWidget.renderPaymentMethods(paymentMethod, amount, new PaymentMethod.Rendering.Options("baseUI"), new PaymentWidgetStatusListener() {
                @Override
                public void onLoad() {
                    hideIndicator();
                }

                @Override
                public void onFail(TossPaymentResult.Fail fail) {
                    hideIndicator();
                }
            });
            // payment is allowed only after the agreement widget has loaded
            paymentWidget.renderAgreement(agreement, new PaymentWidgetStatusListener() {
                @Override
                public void onLoad() {
                    hideIndicator();
                    ready = true;
                }

                // A failed agreement load leaves ready false, so the payment button stays inert.
                // The indicator is then hidden only by the methods widget listener.
                @Override
                public void onFail(TossPaymentResult.Fail fail) {

                }
            });

            this.findViewById(R.id.payment).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // Customer name, email and phone are attached only when they are
                        // non-empty.
                        PaymentMethod.PaymentInfo info = new PaymentMethod.PaymentInfo(orderId, orderName);
                        if ( name != null && name.isEmpty() != true ) {
                            info.setCustomerName(name);
                        }
                        if ( email != null && email.isEmpty() != true ) {
                            info.setCustomerEmail(email);
                        }
                        if ( phone != null && phone.isEmpty() != true ) {
                            info.setCustomerMobilePhone( phone );
                        }


                        // A tap before the agreement loads does nothing and shows no message.
                        if ( ready == true ) {
                            paymentWidget.requestPayment(info, new PaymentCallback() {
                                @Override
                                public void onPaymentSuccess(TossPaymentResult.Success result) {
                                    try {
                                        // The success payload holds r true, type "toss", the
                                        // payment key, the app package, and the customer, order
                                        // and amount values read in onCreate.
                                        // DevilTossPaymentsActivity.this.amount is needed because
                                        // a plain amount would resolve to the local
                                        // Rendering.Amount captured from onCreate.
                                        JSONObject r = new JSONObject().put("r", true).put("type", "toss").put("payment_key", result.getPaymentKey()).put("package", getApplicationContext().getPackageName()).put("customer_id", customerId).put("order_id", orderId).put("order_name", orderName).put("amount", DevilTossPaymentsActivity.this.amount);
                                        // name, phone and email are included even when empty,
                                        // because optString set them to "" rather than null.
                                        if ( name != null ) {
                                            r.put("name", name);
                                        }
                                        if ( phone != null ) {
                                            r.put("phone", phone);
                                        }
                                        if ( email != null ) {
                                            r.put("email", email);
                                        }
                                        // The callback is called first and then cleared, leaving
                                        // DevilTossPayments empty until the next order sets one.
                                        // If none is registered, this call throws, the catch
                                        // handles it, and finish is skipped.
                                        DevilTossPayments.getInstance().getCallback().onComplete(r);
                                        DevilTossPayments.getInstance().setCallback(null);
                                        finish();
                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle( e );
                                    }
                                }

                                @Override
                                public void onPaymentFailed(TossPaymentResult.Fail fail) {
                                    try {
                                        // The failure payload holds r false plus the SDK's error
                                        // code and message.
                                        JSONObject r = new JSONObject().put("r", false).put("error_code", fail.getErrorCode()).put("msg", fail.getErrorMessage());
                                        DevilTossPayments.getInstance().getCallback().onComplete(r);
                                        DevilTossPayments.getInstance().setCallback(null);
                                        finish();
                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle( e );
                                    }
                                }
                            });
                        }
                    } catch (IllegalAccessException e) {
                        DevilExceptionHandler.handle( e );
                    }
                }
            });
        } catch ( Exception e ) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Reports a failure carrying only r false and msg, with no error_code, then clears the
     * callback and finishes. A callback must be registered on DevilTossPayments; otherwise the
     * call throws, the catch handles it, and finish is not reached.
     */
    public void callbackFailWithFinish(String msg) {
        try {
            JSONObject r = new JSONObject().put("r", false).put("msg", msg);
            DevilTossPayments.getInstance().getCallback().onComplete(r);
            DevilTossPayments.getInstance().setCallback(null);
            finish();
        } catch (Exception e) {
            DevilExceptionHandler.handle( e );
        }
    }

    @Override
    public void finish() {
        super.finish();
    }


    /**
     * If the SDK supplies a loading factory, a fresh dialog is fetched and shown on every call,
     * replacing the field. Otherwise a default DevilLoadingDialog is created only when none is
     * held and the activity is not finishing. Its dismiss listener clears the field if the dialog
     * is dismissed some other way.
     */
    public void showIndicator() {
        try {
            if (DevilSdk.getDevilLoadingDialogCallback() != null) {
                dialog = DevilSdk.getDevilLoadingDialogCallback().getLoading(this);
                if (dialog != null) {
                    dialog.show();
                }
            } else {
                if (dialog == null) {
                    if (this.isFinishing() != true) {
                        dialog = new DevilLoadingDialog(this);
                        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialogInterface) {
                                dialog = null;
                            }
                        });
                        dialog.show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dismiss listener is removed first so it does not run, and the field is cleared here
     * instead; later calls find null and do nothing.
     */
    public void hideIndicator() {
        try {
            if (dialog != null) {
                dialog.setOnDismissListener(null);
                dialog.dismiss();
                dialog = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
