package kr.co.ralnodor.devil.camera;

import android.os.Bundle;
import android.widget.ImageView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Full-screen photo viewer for Jevil.photo, with pinch zoom. param "url" is an http(s) address,
 * loaded through the app's network image loader, or a local file path.
 */
public class DevilPhotoActivity extends DevilBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_photo_activity);

        try {
            String url = new JSONObject(getIntent().getStringExtra("param")).optString("url");
            ImageView imageView = findViewById(R.id.image);
            if (url.startsWith("http")) {
                WildCardConstructor.networkImageLoader.onLoad(null, imageView, url, true);
            } else {
                imageView.setImageBitmap(DevilUtil.resizeIfTooBig(DevilUtil.modifyOrientation(url)));
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
}
