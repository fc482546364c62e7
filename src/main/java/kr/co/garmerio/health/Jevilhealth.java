package kr.co.garmerio.health;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * Script-facing Health Connect functions, delegating to the DevilHealth singleton. Results reach
 * the script function on the main thread: a boolean for the permission check, and DevilHealth's
 * {r, list} object for the last seven days of data.
 */
public class Jevilhealth extends ScriptableObject {

    @Override
    public String getClassName() {
        return "Jevilhealth";
    }

    @JSStaticFunction
    public static boolean isHealthConnectAvailable() {
        return DevilHealth.isHealthConnectAvailable(JevilInstance.getCurrentInstance().getActivity());
    }

    @JSStaticFunction
    public static void checkAndRequestPermissions(final Function function) {
        RhinoUtil.registFunction(function);
        DevilHealth.getInstance().checkAndRequestPermissions(JevilInstance.getCurrentInstance().getActivity(), new DevilHealth.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean allPermissionsGranted) {
                RhinoUtil.callbackFunction(function, allPermissionsGranted);
            }
        });
    }

    @JSStaticFunction
    public static void requestHealthData(final Function function) {
        RhinoUtil.registFunction(function);
        DevilHealth.getInstance().requestHealthData(JevilInstance.getCurrentInstance().getActivity(), new DevilHealth.DevilHealthCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(function, result);
            }
        });
    }
}
