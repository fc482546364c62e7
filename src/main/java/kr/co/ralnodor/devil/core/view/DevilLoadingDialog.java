package kr.co.ralnodor.devil.core.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;

import kr.co.ralnodor.devil.R;

/**
 * Loading indicator shown by showIndicator while work is in progress. It can't be cancelled by
 * the user; the screen dismisses it with hideIndicator.
 */
public class DevilLoadingDialog extends Dialog {

    public DevilLoadingDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.devil_progress_dialog);
    }
}
