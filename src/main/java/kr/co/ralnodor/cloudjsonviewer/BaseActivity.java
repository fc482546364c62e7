package kr.co.ralnodor.cloudjsonviewer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

/**
 * Base of the viewer's own screens: a loading indicator, and instance, the screen created last,
 * for starting screens from code that has none at hand.
 */
public class BaseActivity extends AppCompatActivity {
    public static BaseActivity instance;
    DevilLoadingDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    public void showIndicator() {
        if (dialog == null && !isFinishing()) {
            dialog = new DevilLoadingDialog(this);
            dialog.show();
        }
    }

    public void hideIndicator() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
