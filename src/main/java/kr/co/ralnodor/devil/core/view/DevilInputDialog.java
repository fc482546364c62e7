/*
 * Shows a titleless dialog built from the devil_input_dialog layout. The listener passed to the
 * constructor is called only from OK, with the field's current text, and the dialog then closes
 * itself.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import kr.co.ralnodor.devil.R;

/**
 * Dialog with one text field. OK hands the entered text to the listener, Cancel just closes.
 */
public class DevilInputDialog extends Dialog {

    public interface CompleteListener {
        public void onComplete(String string);
    }

    /**
     * Kept from construction and called only on OK; Cancel and the back key never reach it.
     */
    CompleteListener listener;

    public DevilInputDialog(Activity activity, CompleteListener listener) {
        super(activity);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.devil_input_dialog);

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at the moment OK is pressed, so an empty field yields "".
                listener.onComplete(((EditText) findViewById(R.id.et)).getText().toString());
                dismiss();
            }
        });
        findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
