/*
 * Shows the payment widget's method picker and agreement view as a panel anchored to the bottom of
 * the given activity. The constructor creates the PaymentWidget with a client key read from the
 * app's "TossPaymentsClientKey" string resource. onCreate inflates the layout and finds the two
 * widget views, and show then sizes the window and renders both widgets into those views. The two
 * click listeners pass null to the callback, dismiss the dialog when autoDismiss is set, and
 * request full screen again when the app runs full screen.
 */
package kr.co.ralnodor.devil.bill;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.solrevel.paymentsdk.PaymentWidget;
import com.solrevel.paymentsdk.model.PaymentWidgetOptions;
import com.solrevel.paymentsdk.view.Agreement;
import com.solrevel.paymentsdk.view.PaymentMethod;

import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilTossPaymentDialog extends Dialog {

    public interface DevilTossPaymentDialogCallback {
        void onComplete(JSONObject r);
    }

    AppCompatActivity activity;
    WildCardFrameLayout wildCardFrameLayout;

    PaymentWidget paymentWidget;
    PaymentMethod paymentMethod;
    Agreement agreement;

    DevilTossPaymentDialogCallback callback;
    JSONObject data;

    /**
     * When true, either listener dismisses the dialog right after notifying the callback.
     */
    boolean autoDismiss = true;
    String customerId;
    String yesNodeNameInBlock, noNodeNameInBlock;

    View.OnClickListener yesCallback = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if ( callback != null ) {
                    // Both listeners pass null, so a receiver cannot tell the yes path from the no
                    // path by its argument.
                    callback.onComplete(null);
                }
                if ( autoDismiss ) {
                    dismiss();
                }
                // Full screen is requested again on the host activity after the dialog goes away,
                // when the app setting asks for it.
                if ( DevilSdk.getAppFullScreen() ) {
                    DevilUtil.requestFullScreen(activity);
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle( e );
            }
        }
    };

    View.OnClickListener noCallback = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {
                if ( callback != null ) {
                    callback.onComplete(null);
                }
                if ( autoDismiss ) {
                    dismiss();
                }
                if ( DevilSdk.getAppFullScreen() ) {
                    DevilUtil.requestFullScreen(activity);
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle( e );
            }
        }
    };

    public DevilTossPaymentDialog(AppCompatActivity activity, String customerId, DevilTossPaymentDialogCallback callback) {
        super(activity);
        this.activity = activity;
        this.customerId = customerId;
        this.callback = callback;

        Context appContext = this.activity.getApplicationContext();
        Resources appResources = appContext.getResources();
        // The key is looked up by resource name at runtime. If no such string exists,
        // getIdentifier yields 0 and getString throws Resources.NotFoundException, so construction
        // fails.
        String clientKey = appResources.getString(appResources.getIdentifier("TossPaymentsClientKey", "string", appContext.getPackageName()));

        PaymentWidgetOptions widgetOptions = new PaymentWidgetOptions.Builder().build();
        // The widget is created before the dialog has a window. Rendering into views waits until
        // show, after onCreate has inflated them.
        paymentWidget = new PaymentWidget(this.activity, clientKey, customerId, widgetOptions);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In a full-screen app the dialog goes full screen too; otherwise only the title bar is
        // dropped, which Android requires before setContentView.
        if ( DevilSdk.getAppFullScreen() == true ) {
            DevilUtil.requestFullScreen(this);
        } else { this.requestWindowFeature( Window.FEATURE_NO_TITLE ); }
        // Replaces the default dialog background so only the inflated layout is drawn.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.setContentView( R.layout.devil_toass_payments_dialog );

        // These lookups work only after setContentView, and show relies on both fields being
        // non-null.
        paymentMethod = findViewById(R.id.payment_widget);
        agreement = findViewById(R.id.agreement_widget);
    }

    @Override
    public void show() {
        // Dialog.show runs onCreate on the first show, so the widget views exist before the
        // overload below renders into them.
        super.show();
        this.show( (DevilActivity) JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Sizes and anchors the window, then renders both widgets. It must run after onCreate so that
     * paymentMethod and agreement are set.
     */
    public void show(WildCardMeta.WildCardConstructorInstanceCallback wildCardConstructorInstanceCallback) {
        Window window = this.getWindow();
        // With bottom gravity, this pins a full-width panel to the screen bottom.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        WindowManager.LayoutParams param = window.getAttributes();
        // The slide animation style comes from the core library's resources, not from this
        // module's R.
        param.windowAnimations = kr.co.ralnodor.devil.R.style.devil_block_dialog_show_bottom;
        window.setAttributes(param);
        window.setGravity(Gravity.BOTTOM);

        View content = this.findViewById(R.id.content);
        // Registering a listener makes the content view clickable, so taps on the panel are
        // consumed by it.
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                view.getTag();
            }
        });
        // The methods widget is rendered for a fixed amount of 1 in KRW, with country code KR.
        int price = 1;
        PaymentMethod.Rendering.Amount amount = new PaymentMethod.Rendering.Amount(price, PaymentMethod.Rendering.Currency.KRW, "KR");
        paymentWidget.renderPaymentMethods(paymentMethod, amount);
        paymentWidget.renderAgreement(agreement);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }
}
