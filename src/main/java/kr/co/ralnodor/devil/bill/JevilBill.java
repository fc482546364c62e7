/*
 * Exposes three static functions to Rhino scripts under the class name JevilBill, and each one
 * forwards a script request to the DevilBill singleton. Each function registers the script
 * function with RhinoUtil and converts the script's parameter object to a JSONObject. When
 * DevilBill completes, the result JSONObject is handed back to the script function.
 */
package kr.co.ralnodor.devil.bill;

import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilBill extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilBill";
    }


    @JSStaticFunction
    public static void requestProduct(NativeObject param, final Function function) {
        RhinoUtil.registFunction( function );

        JSONObject jsonObject = RhinoUtil.toJsonObject(param);

        DevilBill.getInstance().requestProduct(jsonObject, new DevilBill.DevilBillCallback() {
            @Override
            public void onComplete(JSONObject r) {
                // Only requestProduct logs its result to the debug view, under the BILL type,
                // before returning it to the script.
                DebugView.log( DebugView.TYPE.BILL, "requestProduct", r);
                RhinoUtil.callbackFunction(function, r);
            }
        });
    }

    @JSStaticFunction
    public static void consume(NativeObject param, final Function function) {
        RhinoUtil.registFunction( function );

        JSONObject jsonObject = RhinoUtil.toJsonObject(param);

        DevilBill.getInstance().consume(jsonObject, new DevilBill.DevilBillCallback() {
            @Override
            public void onComplete(JSONObject r) {
                RhinoUtil.callbackFunction(function, r);
            }
        });
    }

    @JSStaticFunction
    public static void purchase(NativeObject param, final Function function) {
        RhinoUtil.registFunction( function );

        JSONObject jsonObject = RhinoUtil.toJsonObject(param);

        DevilBill.getInstance().purchase(jsonObject, new DevilBill.DevilBillCallback() {
            @Override
            public void onComplete(JSONObject r) {
                RhinoUtil.callbackFunction(function, r);
            }
        });
    }
}
