package kr.co.ralnodor.devil.webrtc;

import android.os.Bundle;

import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Full-screen WebRTC screen opened by JevilWebRtc.start with the options as the "param" extra.
 * It runs the local camera like DevilWebRtcView, with the same events and options.
 */
public class DevilWebRtcActivity extends DevilBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.devil_activity_webrtc_main);

        try {
            JSONObject param = new JSONObject(getIntent().getStringExtra("param"));
            new DevilWebRtcView.LocalCamera(findViewById(R.id.local_view), param.optBoolean("startFront", true));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
}
