package kr.co.ralnodor.devil.camera;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Full-screen player for Jevil.video. param "url" is an http(s) or content URI or a file path;
 * playback starts at once with the standard media controls, and back closes the screen.
 */
public class DevilPlayerActivity extends DevilBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_player_activity);

        try {
            JSONObject param = new JSONObject(getIntent().getStringExtra("param"));
            VideoView videoView = findViewById(R.id.video);
            MediaController controller = new MediaController(this);
            controller.setAnchorView(videoView);
            videoView.setMediaController(controller);
            // A path without a scheme is played as a file.
            videoView.setVideoURI(Uri.parse(param.optString("url")));
            videoView.start();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
}
