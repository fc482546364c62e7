/*
 * Keeps one shared WebRTC callback and delivers fixed "ready" and "play" events to it on the
 * Android main thread. A script registers the callback through JevilWebRtc.callback. Each
 * callbackXIf method then builds a small JSON payload and hands it to that callback. If no
 * callback is set, nothing is sent.
 */
package kr.co.ralnodor.devil.webrtc;

import android.os.Handler;
import android.os.Looper;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

public class DevilWebRtcInstance {

    /**
     * Created lazily on the first getInstance call, and all later callers share it and its
     * callback.
     */
    private static DevilWebRtcInstance instance;

    /**
     * Replaced on each setDevilWebRtcCallback call; while it is null, both callbackXIf methods
     * send nothing.
     */
    private DevilWebRtcCallback devilWebRtcCallback;

    public static DevilWebRtcInstance getInstance() {
        if (instance == null) {
            instance = new DevilWebRtcInstance();
        }
        return instance;
    }

    public void setDevilWebRtcCallback(DevilWebRtcCallback devilWebRtcCallback) {
        this.devilWebRtcCallback = devilWebRtcCallback;
    }

    public DevilWebRtcCallback getDevilWebRtcCallback() {
        return devilWebRtcCallback;
    }

    /**
     * The work is posted instead of run directly, so the callback runs on the main looper from any
     * calling thread. The null check runs inside the runnable, so a callback set after posting but
     * before it runs still gets the event.
     */
    public void callbackReadyIf() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (devilWebRtcCallback != null) {
                        JSONObject callbackData = new JSONObject();

                        // The payload delivered is {"r": true, "event": "ready"}.
                        callbackData.put("r", true);
                        callbackData.put("event", "ready");

                        devilWebRtcCallback.onCallback(callbackData);

                        return;
                    }

                } catch (Exception e) {

                    // Exceptions from building the JSON or from the callback go to the core
                    // handler, not up through the main looper.
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Works like callbackReadyIf, but the payload's event is "play".
     */
    public void callbackPlayIf() {
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (devilWebRtcCallback != null) {
                        JSONObject callbackData = new JSONObject();

                        callbackData.put("r", true);
                        callbackData.put("event", "play");

                        devilWebRtcCallback.onCallback(callbackData);

                        return;
                    }

                } catch (Exception e) {

                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }
}
