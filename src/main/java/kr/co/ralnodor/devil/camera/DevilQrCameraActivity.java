package kr.co.ralnodor.devil.camera;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.google.zxing.client.android.BeepManager;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * QR scanner used by DevilCamera.cameraQr when param has "blockName": the camera fills the
 * screen and the named block is laid over it, bound to the current script data. Each newly read
 * code goes to DevilCamera's callback as {code, r:true} while the screen stays open; scripts close
 * it with cameraQrClose. While it exists, scripts keep working on the parent screen.
 */
public class DevilQrCameraActivity extends DevilBaseActivity {

    public static DevilQrCameraActivity instance;
    private static DevilActivity parent;

    DecoratedBarcodeView barcodeView;
    BeepManager beepManager;
    WildCardFrameLayout wildCardLayout;
    String lastCode;

    public static void setParent(DevilActivity activity) {
        parent = activity;
    }

    public DevilActivity getDevilParent() {
        return parent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.devil_qr_activity);

        barcodeView = findViewById(R.id.zxing_barcode_scanner);
        // Takes the camera id and the other scan options IntentIntegrator put in the intent.
        barcodeView.initializeFromIntent(getIntent());
        beepManager = new BeepManager(this);

        try {
            String blockName = new JSONObject(getIntent().getStringExtra("param")).optString("blockName");
            String blockId = WildCardConstructor.getInstance().getBlockIdByName(blockName);
            if (blockId != null) {
                JSONObject block = WildCardConstructor.getInstance().getBlockJson(blockId);
                FrameLayout contentLayout = findViewById(R.id.content);
                wildCardLayout = (WildCardFrameLayout) WildCardConstructor.constructLayer(this, contentLayout, block, parent);
                WildCardMeta wcMeta = (WildCardMeta) wildCardLayout.getTag(R.id.wcMeta);
                WildCardConstructor.applyRule(this, wildCardLayout, JevilInstance.getCurrentInstance().getData());
                wcMeta.jevil = JevilInstance.getCurrentInstance().getJevilCtx();
                wcMeta.created();
                wcMeta.update(this);
            } else {
                DevilExceptionHandler.handle(new Exception("Block not found: " + blockName));
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

        barcodeView.decodeContinuous(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // The camera reads the same code many times a second; only a change is reported.
                String code = result.getText();
                if (code == null || code.equals(lastCode)) {
                    return;
                }
                lastCode = code;
                beepManager.playBeepSoundAndVibrate();
                try {
                    DevilCamera.getInstance().getDevilCameraCallback().onComplete(true, "", new JSONObject().put("code", code).put("r", true));
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Binds the overlay block to data again.
     */
    public void updateMeta(NativeObject data) {
        if (wildCardLayout != null) {
            WildCardConstructor.applyRule(this, wildCardLayout, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (instance == this) {
            instance = null;
        }
    }
}
