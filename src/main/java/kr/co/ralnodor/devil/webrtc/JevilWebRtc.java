/*
 * Exposes WebRTC to Rhino scripts through static functions. start opens DevilWebRtcActivity,
 * passing the script options as a JSON string extra named "param". startView places a
 * DevilWebRtcView inside an existing FrameLayout and starts it with the options. callback stores a
 * script function in DevilWebRtcInstance, so later events reach script code on the main thread.
 */
package kr.co.ralnodor.devil.webrtc;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilWebRtc extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilWebRtc";
    }

    @JSStaticFunction
    public static void start(NativeObject options, Function function) {

        try {

            RhinoUtil.registFunction(function);

            // Assumes the current instance's activity is a DevilActivity; a failed cast lands in
            // the catch below.
            DevilActivity devilCoreActivity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();

            JSONObject jsonObject = RhinoUtil.toJsonObject(options);

            Intent intent = new Intent(devilCoreActivity, DevilWebRtcActivity.class);
            // The options travel as a JSON string, so the receiving activity must parse "param"
            // back into JSON.
            intent.putExtra("param", jsonObject.toString());

            devilCoreActivity.startActivity(intent);

            return;

        } catch (Exception e) {

            DevilExceptionHandler.handle(e);
        }
    }

    @JSStaticFunction
    public static void startView(String id, NativeObject options, Function function) {

        try {

            RhinoUtil.registFunction(function);

            // The view with this id must be a FrameLayout. Its old children are cleared, so a
            // repeated call replaces the WebRTC view instead of stacking a second one.
            FrameLayout frameLayout = JevilInstance.getCurrentInstance().findView(id);
            frameLayout.removeAllViews();

            DevilWebRtcView devilWebRtcView = new DevilWebRtcView(frameLayout.getContext());
            // The new view fills the whole container.
            frameLayout.addView(devilWebRtcView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            JSONObject openOptions = RhinoUtil.toJsonObject(options);

            // start is called only after the view is attached to the container.
            devilWebRtcView.start(openOptions);

        } catch (Exception e) {

            DevilExceptionHandler.handle(e);
        }
    }

    @JSStaticFunction
    public static void callback(Function function) {

        // This method has no try block, so exceptions here reach the calling script.
        RhinoUtil.registFunction(function);

        // The callback is held process-wide, so only the most recently registered script function
        // receives events.
        DevilWebRtcInstance.getInstance().setDevilWebRtcCallback(new DevilWebRtcCallback() {

            @Override
            public void onCallback(JSONObject res) {

                Handler handler = new Handler(Looper.getMainLooper());

                // The event is posted to the main looper again, so the script function runs on a
                // later main-loop pass, even when DevilWebRtcInstance already posted from the main
                // thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        RhinoUtil.callbackFunction(function, res);
                    }
                });
            }
        });

    }

}
