/*
 * Lets scripts start, pause and stop NFC reading through DevilNfc, sending each read and the
 * completion back into one script function.
 */
package kr.co.ralnodor.devil.core.javascript;

import kr.co.ralnodor.devil.ble.DevilNfc;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilNfc extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilNfc";
    }

    @JSStaticFunction
    public static void start(final NativeObject data, final Function callback) {
        // Registration is needed because RhinoUtil.callbackFunction returns null without calling
        // functions not registered under the current JevilCtx.
        RhinoUtil.registFunction(callback);
        DevilNfc.DevilNfcReadCallback readCallback = new DevilNfc.DevilNfcReadCallback() {
            @Override
            public JSONObject onRead(JSONObject data) {
                Object ret = RhinoUtil.callbackFunction(callback, data);
                // A script result that is an object is handed back to DevilNfc as JSON; anything
                // else, including no return value, yields null.
                if (ret != null && ret instanceof NativeObject) return RhinoUtil.toJsonObject((NativeObject) ret);
                return null;
            }

            @Override
            public void onComplete(JSONObject data) {
                // The same script function receives the completion data, and its return value is
                // ignored.
                RhinoUtil.callbackFunction(callback, data);
            }
        };
        DevilNfc.getInstance().start(RhinoUtil.toJsonObject(data), readCallback);
    }

    @JSStaticFunction
    public static void pause() {
        DevilNfc.getInstance().pause();
    }

    @JSStaticFunction
    public static void stop() {
        DevilNfc.getInstance().stop();
    }
}
