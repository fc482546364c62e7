/*
 * Shows alert and confirm dialogs whose content is a WildCard block found by name and filled from
 * a NativeObject of strings. The static helpers pass the message and button texts through
 * Lang.trans, create a dialog only when the named block exists, and return whether one was shown.
 * On show, the block is built into the dialog's content frame and bound to the current Jevil
 * context. Block actions "yes" and "no" arrive through onInstanceCustomAction and end the dialog
 * via dismissWithCallback. setMessage and update re-apply the data to the built layout.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatDialog;

import java.util.List;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilAlertDialog extends AppCompatDialog implements WildCardMeta.WildCardConstructorInstanceCallback {
    SelectListener callback;

    public interface SelectListener {
        public void onSelect(boolean yes);
    }

    Activity activity;
    String blockName;
    NativeObject data;
    WildCardFrameLayout wildCardLayout;

    /**
     * Uses the platform OK text and a cancelable dialog.
     */
    public static boolean showAlertTemplate(final Activity activity, final String msg, SelectListener cb) {
        return showAlertTemplate(activity, msg, activity.getString(android.R.string.ok), true, cb);
    }

    /**
     * Returns false when the "alert-devil-template" block is absent or building the data throws,
     * so the caller can fall back to another alert. Only the alert dialog is registered with a
     * DevilActivity as its active alert, not the confirm dialog.
     */
    public static boolean showAlertTemplate(final Activity activity, final String msg, final String yes, boolean cancelable, SelectListener cb) {
        try {
            String blockId = WildCardConstructor.getInstance().getBlockIdByName("alert-devil-template");
            JSONObject data = new JSONObject().put("alert_msg", Lang.trans(msg)).put("alert_yes_text", Lang.trans(yes));

            if (blockId != null) {
                DevilAlertDialog dialog = new DevilAlertDialog(activity, "alert-devil-template", RhinoUtil.toNativeObject(data), cb);
                dialog.setCancelable(cancelable);
                dialog.show();

                if (activity instanceof DevilActivity) {
                    ((DevilActivity) activity).setActiveAlert(dialog);
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Same as the alert helper plus a no-button text. Cancelable is left at the dialog's default.
     */
    public static boolean showConfirmTemplate(final Activity activity, final String msg, final String yes, final String no, SelectListener cb) {
        try {
            String blockId = WildCardConstructor.getInstance().getBlockIdByName("confirm-devil-template");
            JSONObject data = new JSONObject().put("alert_msg", Lang.trans(msg)).put("alert_yes_text", Lang.trans(yes)).put("alert_no_text", Lang.trans(no));

            if (blockId != null) {
                DevilAlertDialog dialog = new DevilAlertDialog(activity, "confirm-devil-template", RhinoUtil.toNativeObject(data), cb);
                dialog.show();

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public DevilAlertDialog(Activity activity, String blockName, NativeObject data, SelectListener cb) {
        super(activity);

        this.activity = activity;
        this.data = data;
        this.blockName = blockName;
        this.callback = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, so this comes first.
        if( DevilSdk.getAppFullScreen() ) {
            DevilUtil.requestFullScreen(this);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        // The transparent window background lets only the block's own drawing show, not a default
        // dialog frame.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.devil_alert_dialog);
    }

    @Override
    public void show() {
        super.show();
        Window window = getWindow();
        // Full width and content height, set after super.show so the size applies to the shown
        // window.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);

        if( blockId != null ) {
            JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
            FrameLayout contentLayout = findViewById(R.id.content);
            wildCardLayout = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, contentLayout, block, this);
            WildCardMeta wcMeta = (WildCardMeta) wildCardLayout.getTag(R.id.wcMeta);
            WildCardConstructor.applyRule(getContext(), wildCardLayout, data);
            wcMeta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();
            wcMeta.created();
            wcMeta.update(getContext());
        }

        // An empty listener makes the content frame clickable, so taps on the dialog body are
        // consumed there.
        findViewById(R.id.content).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * The listener runs before the field is cleared and before dismiss. Closing by back or outside
     * tap calls only dismiss, so the listener is not told.
     */
    public void dismissWithCallback(boolean yes){
        if ( callback != null ) {
            callback.onSelect(yes);
            callback = null;
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Any other action name is ignored but still reported as handled.
     */
    @Override
    public boolean onInstanceCustomAction(Context ctx, WildCardMeta wcmeta, String wcAction, List<String> tokens, View view) {
        if ( wcAction.equals("yes") ) {
            dismissWithCallback(true);
        } else if ( wcAction.equals("no") ) {
            dismissWithCallback(false);
        }

        return true;
    }

    /**
     * Writes into the shared data object, so getData callers see the new message. Errors go to the
     * exception handler.
     */
    public void setMessage(String message) {
        try {
            JevilUtil.put(data, "alert_msg", message);
            update();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    public NativeObject getData() {
        return data;
    }

    /**
     * Needs wildCardLayout from show; before the first show it is null.
     */
    public void update() {
        WildCardConstructor.applyRule(getContext(), wildCardLayout, data);
    }
}
