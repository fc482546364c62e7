/*
 * Shows a WildCard block by name inside a dialog with an optional title and yes/no buttons, full
 * width and placed at the center, top or bottom. The no-argument show displays the window, then
 * builds the content with the current Jevil instance's activity as the block's action handler.
 * show(callback) takes another handler and does the layout, buttons and block build, but does not
 * display the window itself. Built-in buttons and block nodes named through the setters route taps
 * to yesCallback or noCallback. The dialog registers with the current JevilInstance when its block
 * is built and unregisters in dismiss.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class DevilBlockDialog extends Dialog {
    SelectListener callback;

    public interface SelectListener {
        public void onSelect(boolean yes);
    }

    Activity activity;
    String blockName;
    NativeObject data;
    WildCardFrameLayout wildCardLayout;
    String title, yes, no, show;
    /**
     * When false, yes/no taps reach the listener but leave the dialog open, and the caller must
     * dismiss it.
     */
    boolean autoDismiss = true;
    /**
     * Names of nodes inside the block that act as extra yes/no buttons. Set them before show,
     * since they are read only while the block is built.
     */
    String yesNodeNameInBlock, noNodeNameInBlock;

    /**
     * show is "top" or "bottom"; any other value, null included, keeps the window's default center
     * placement. A null title, yes or no hides that part.
     */
    public DevilBlockDialog(Activity activity, String blockName, NativeObject data, String title, String yes, String no, String show, SelectListener cb) {
        super(activity);

        this.activity = activity;
        this.data = data;
        this.blockName = blockName;
        this.title = title;
        this.yes = yes;
        this.no = no;
        this.show = show;
        this.callback = cb;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if( DevilSdk.getAppFullScreen() ) {
            DevilUtil.requestFullScreen(this);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.devil_block_dialog);
    }

    @Override
    public void show() {
        super.show();

        // Block actions go to the current Jevil instance's activity, not to the activity given to
        // the constructor.
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        show(activity);
    }

    public void show(WildCardMeta.WildCardConstructorInstanceCallback callback) {
        Window window = getWindow();
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Top and bottom placement each pair a window animation style with matching gravity.
        if ( "bottom".equals(show) ) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.devil_block_dialog_show_bottom;
            window.setAttributes(wlp);
            window.setGravity(Gravity.BOTTOM);
        } else if ( "top".equals(show) ) {
            WindowManager.LayoutParams wlp = window.getAttributes();
            wlp.windowAnimations = R.style.devil_block_dialog_show_top;
            window.setAttributes(wlp);
            window.setGravity(Gravity.TOP);
        }

        TextView t; t = findViewById(R.id.title);
        if ( title != null ) {
            t.setText(title);
            t.setVisibility(View.VISIBLE);
        } else {
            t.setVisibility(View.GONE);
        }

        TextView yesOne = findViewById(R.id.yes);
        TextView noOne = findViewById(R.id.no);

        // The divider line follows the yes button's visibility only.
        if ( yes != null ) {
            findViewById(R.id.line).setVisibility(View.VISIBLE);
            yesOne.setText(yes);
            yesOne.setVisibility(View.VISIBLE);
        } else {
            yesOne.setVisibility(View.GONE);
            findViewById(R.id.line).setVisibility(View.GONE);
        }

        // Listeners are attached even to hidden buttons, and hidden views receive no taps.
        yesOne.setOnClickListener(yesCallback);

        if ( no != null ) {
            noOne.setText(no);
            noOne.setVisibility(View.VISIBLE);
        } else {
            noOne.setVisibility(View.GONE);
        }

        noOne.setOnClickListener(noCallback);

        String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);

        if( blockId != null ) {
            JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
            FrameLayout contentLayout = findViewById(R.id.content);
            wildCardLayout = (WildCardFrameLayout) WildCardConstructor.constructLayer(activity, contentLayout, block, callback);
            WildCardMeta wcMeta = (WildCardMeta) wildCardLayout.getTag(R.id.wcMeta);

            // The name must match a node in the block for getView to return a view.
            if ( yesNodeNameInBlock != null ) {
                View yesView = wcMeta.getView(yesNodeNameInBlock);
                yesView.setOnClickListener(yesCallback);
            }

            if ( noNodeNameInBlock != null ) {
                View noView = wcMeta.getView(noNodeNameInBlock);
                noView.setOnClickListener(noCallback);
            }

            // For top placement the block is pushed down by DevilUtil's adjust offset for the
            // activity.
            if ( "top".equals(show) ) {
                FrameLayout.LayoutParams layoutParams;
                layoutParams = (FrameLayout.LayoutParams) wildCardLayout.getLayoutParams();
                layoutParams.topMargin = DevilUtil.getAndroidAdjustY(activity);
            }

            WildCardConstructor.applyRule(getContext(), wildCardLayout, data);
            wcMeta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();
            wcMeta.created();
            wcMeta.update(getContext());
            // Registration happens only when the block exists, while dismiss unregisters in every
            // case.
            JevilInstance.getCurrentInstance().addDialog(this);

            findViewById(R.id.content).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } else {
            // Without the block the dialog stays up with just its title and buttons, and the name
            // goes to the exception handler.
            DevilExceptionHandler.handle(new Exception("Block not found: " + blockName));
        }
    }

    /**
     * The listener is not cleared here, so with autoDismiss off each tap calls it again. In
     * full-screen apps, full screen is requested again on the activity after the tap.
     */
    View.OnClickListener yesCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(callback != null) {
                    callback.onSelect(true);
                }

                if(autoDismiss) {
                    dismiss();
                }

                if( DevilSdk.getAppFullScreen() ) {
                    DevilUtil.requestFullScreen(activity);
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }

        }
    };

    View.OnClickListener noCallback = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if(callback != null) {
                    callback.onSelect(false);
                }

                if(autoDismiss) {
                    dismiss();
                }

                if( DevilSdk.getAppFullScreen() ) {
                    DevilUtil.requestFullScreen(activity);
                }
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }

        }
    };

    /**
     * Clears the field before calling the listener, so a listener that comes back here calls
     * dismiss without a second report. Dismisses regardless of autoDismiss.
     */
    public void dismissWithCallback(boolean yes){
        if ( callback != null ) {
            SelectListener listener = callback;
            callback = null;
            listener.onSelect(yes);
        }

        dismiss();
    }

    @Override
    public void dismiss() {
        // Cancelling by back or an outside tap also ends here, so the dialog leaves the instance's
        // list without calling the listener.
        super.dismiss();
        JevilInstance.getCurrentInstance().removeDialog(this);
    }

    /**
     * Re-applies data after it changes, and needs a block already built by show.
     */
    public void update() {
        WildCardConstructor.applyRule(getContext(), wildCardLayout, data);
    }

    public void setNoNodeNameInBlock(String noNodeNameInBlock) {
        this.noNodeNameInBlock = noNodeNameInBlock;
    }

    public void setYesNodeNameInBlock(String yesNodeNameInBlock) {
        this.yesNodeNameInBlock = yesNodeNameInBlock;
    }

    public void setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
    }
}
