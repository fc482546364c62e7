/*
 * Gives scripts an order function that opens DevilTossPaymentsActivity for checkout and relays its
 * result. The script parameters reach the activity as a JSON string extra named "param". The
 * script function is wrapped in a callback stored on the DevilTossPayments singleton, which the
 * activity calls once and then clears.
 */
package kr.co.ralnodor.devil.bill;

import android.content.Intent;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilToss extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilToss";
    }


    @JSStaticFunction
    public static void order(NativeObject param, final Function function) {
        RhinoUtil.registFunction( function );

        JSONObject jsonObject = RhinoUtil.toJsonObject(param);

        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        Intent intent = new Intent(activity, DevilTossPaymentsActivity.class);
        intent.putExtra("param", jsonObject.toString());
        activity.startActivity( intent );

        // Replaces any callback still held from an earlier order.
        DevilTossPayments.getInstance().setCallback(new DevilTossPayments.DevilTossPaymentsCallback() {
            @Override
            public void onComplete(JSONObject r) {
                RhinoUtil.callbackFunction(true, function, new Object[]{r});
            }
        });
    }
}
