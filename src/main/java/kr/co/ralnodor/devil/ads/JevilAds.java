/*
 * Exposes DevilAds to Rhino scripts as static JevilAds functions. Each one converts the script's
 * option object to JSON and forwards it to the DevilAds singleton. On completion it logs the
 * result to DebugView under the ADS type and passes the result back to the script function.
 */
package kr.co.ralnodor.devil.ads;

import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilAds extends ScriptableObject {
    @Override
    public String getClassName() {
        return "JevilAds";
    }

    @JSStaticFunction
    public static void loadAds(NativeObject option, Function function){
        RhinoUtil.registFunction(function);

        JSONObject opt = RhinoUtil.toJsonObject(option);
        // The script function is called once the load succeeds or fails; an interstitial load
        // reports only "r" (plus "msg" on failure).
        DevilAds.getInstance().loadAds(opt, new DevilAds.DevilAdsCallback() {
            @Override
            public void onComplete(JSONObject res) {
                DebugView.log(DebugView.TYPE.ADS, "loadAds", res);
                RhinoUtil.callbackFunction(function, res);
            }
        });
    }

    @JSStaticFunction
    public static void showAds(NativeObject option, Function function){
        RhinoUtil.registFunction(function);

        JSONObject opt = RhinoUtil.toJsonObject(option);
        // For a rewarded ad, the script function runs only if the user earns the reward; for an
        // interstitial, it runs when the ad is dismissed or fails to show.
        DevilAds.getInstance().showAds(opt, new DevilAds.DevilAdsCallback() {
            @Override
            public void onComplete(JSONObject res) {
                DebugView.log(DebugView.TYPE.ADS, "showAds", res);
                RhinoUtil.callbackFunction(function, res);
            }
        });
    }
}
