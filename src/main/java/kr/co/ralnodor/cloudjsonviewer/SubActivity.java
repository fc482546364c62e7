package kr.co.ralnodor.cloudjsonviewer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Iterator;
import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;

import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Viewer screen made of one block of the viewer's project under a header (back button and title)
 * with an optional bottom button. The block's custom actions come to onInstanceCustomAction.
 */
public class SubActivity extends BaseActivity implements WildCardMeta.WildCardConstructorInstanceCallback {
    public NativeObject data = new NativeObject();
    public View mainWc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Its blocks are the viewer's own, also when it opens from a user's project (logout).
        WildCardConstructor.setDefaultProjectId(FirstActivity.PROJECT_ID);
        setContentView(R.layout.activity_sub);
        // A screen started by Jevil.go (a name registered with DevilSdk.registScreenActivity)
        // gets its data as one JSON extra; its values become the extras the screen reads.
        try {
            JSONObject values = new JSONObject(getIntent().getStringExtra("data") != null ? getIntent().getStringExtra("data") : "{}");
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!values.isNull(key)) {
                    getIntent().putExtra(key, values.optString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        ((TextView) findViewById(R.id.text)).setText(title);
    }

    public void blankHeader() {
        findViewById(R.id.header).setVisibility(View.GONE);
    }

    public void constructContent(String blockId) {
        mainWc = WildCardConstructor.constructLayer(this, (ViewGroup) findViewById(R.id.content), WildCardConstructor.getInstance().getBlockJson(blockId), this);
        WildCardConstructor.applyRule(this, mainWc, data);
    }

    public void bottomButton(String text, View.OnClickListener listener) {
        TextView bottomText = findViewById(R.id.bottomText);
        bottomText.setText(text);
        bottomText.setOnClickListener(listener);
        findViewById(R.id.contentBottom).setVisibility(View.VISIBLE);
    }

    public void showAlert(String text) {
        new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, null).setCancelable(false).show();
    }

    @Override
    public boolean onInstanceCustomAction(Context context, WildCardMeta meta, String action, List<String> params, View view) {
        return false;
    }
}
