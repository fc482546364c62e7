/*
 * Single-method listener that receives each WebRTC event as a JSON object.
 */
package kr.co.ralnodor.devil.webrtc;

import org.json.JSONObject;

public interface DevilWebRtcCallback {
    void onCallback(JSONObject response);
}
