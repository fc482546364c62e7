/*
 * Static functions that Rhino scripts can call to inspect and drive the current screen: read a
 * view's text, image tag, geometry and visibility, click it, type into it, wait for an alert, and
 * report success to the server. Each one finds its views through
 * JevilInstance.getCurrentInstance(). waitAlert and sendInput register the script function, then
 * call it back on the main looper after a delay. They keep their Handler and Runnable on the
 * instance under their own keys, so a later waitAlert can cancel a pending one.
 */
package kr.co.ralnodor.cloudjsonviewer.learning;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.view.WildCardEditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilLearning extends ScriptableObject {

    @Override
    public String getClassName() {
        return "JevilLearning";
    }

    @JSStaticFunction
    public static String getCurrentScreenId(){
        // The current instance's activity must be a DevilActivity, or the cast fails.
        return ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).getScreenId();
    }

    @JSStaticFunction
    public static String getText(String viewId){
        // The found container's first child must be the TextView; non-breaking spaces (U+00A0)
        // become plain spaces so scripts can compare against ordinary text.
        return ((TextView)JevilInstance.getCurrentInstance().findView(viewId).getChildAt(0)).getText().toString().replace("\u00A0", " ");
    }

    @JSStaticFunction
    public static String getImage(String viewId){
        // The value comes from the tag stored under wcVpPosition on the container's first child,
        // not from the drawable.
        return (String)((ImageView)JevilInstance.getCurrentInstance().findView(viewId).getChildAt(0)).getTag(R.id.wcVpPosition);
    }

    /**
     * Left and top are relative to the parent, because getLeft and getTop are; all four values are
     * converted from pixels to sketch units, and the script gets null if building the Rhino object
     * throws.
     */
    @JSStaticFunction
    public static NativeObject getRect(String viewId){
        Map<String,Object> map = new HashMap<>();
        Context context = JevilInstance.getCurrentInstance().getActivity().getApplicationContext();
        WildCardFrameLayout vp = JevilInstance.getCurrentInstance().findView(viewId);
        map.put("x", WildCardUtil.convertPixelToSketch(context, vp.getLeft()));
        map.put("y", WildCardUtil.convertPixelToSketch(context, vp.getTop()));
        map.put("w", WildCardUtil.convertPixelToSketch(context, vp.getWidth()));
        map.put("h", WildCardUtil.convertPixelToSketch(context, vp.getHeight()));
        try {
            return RhinoUtil.toNativeObject2(map);
        }catch (Exception e){
            return null;
        }
    }

    @JSStaticFunction
    public static void click(String viewId){
        // callOnClick runs the container's click listener directly, with no touch event.
        JevilInstance.getCurrentInstance().findView(viewId).callOnClick();
    }

    @JSStaticFunction
    public static void waitAlert(final String alertText, int wait, final Function function){
        try{
            // Only one alert wait stays pending per instance: an earlier timer is cancelled first,
            // so its callback never fires.
            if(JevilInstance.getCurrentInstance().getObject("htimer_waitAlert") != null){
                ((Handler)JevilInstance.getCurrentInstance().getObject("htimer_waitAlert")).removeCallbacks(
                        (Runnable)JevilInstance.getCurrentInstance().getObject("rtimer_waitAlert")
                );
            }
            RhinoUtil.registFunction(function);

            Handler h = new Handler(Looper.getMainLooper());
            Runnable r = new Runnable(){
                @Override
                public void run() {
                    // The callback gets true only when the active alert's message text equals
                    // alertText exactly.
                    TextView messageTv = ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).getActiveAlert().findViewById(android.R.id.message);
                    RhinoUtil.callbackFunction(function, new Object[]{
                            alertText.equals(messageTv.getText().toString())
                    });
                }
            };
            // wait is in seconds, so 3 becomes a 3000 ms delay.
            h.postDelayed(r, wait * 1000);
            JevilInstance.getCurrentInstance().putObject("htimer_waitAlert",h);
            JevilInstance.getCurrentInstance().putObject("rtimer_waitAlert",r);
        }catch(Exception e){
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Each path step {listNode, index} finds the RecyclerView named listNode in the current meta
     * and moves to the meta of its index-th attached child view, starting from the main wildcard.
     * index counts laid-out children, not adapter positions: [{listNode:'list', index:2}] reads
     * row 2 when three rows are attached, but returns null when only two are.
     */
    @JSStaticFunction
    public static String getTextInVisibleInList(NativeArray path, String nodeId){
        DevilActivity a = (DevilActivity)JevilInstance.getCurrentInstance().getActivity();
        JSONArray jaPath = RhinoUtil.toJsonArray(path);
        RecyclerView lv;
        int index;
        JSONObject jPathItem;
        WildCardMeta meta = (WildCardMeta)a.getMainWc().getTag(R.id.wcMeta);
        for(int i = 0 ; i < jaPath.length(); i++){
            jPathItem = jaPath.optJSONObject(i);
            lv = meta.getListView(jPathItem.optString("listNode"));
            index = jPathItem.optInt("index");
            if(index < lv.getChildCount()){
                meta = (WildCardMeta) lv.getChildAt(index).getTag(R.id.wcMeta);
            }else{
                return null;
            }
        }
        return meta.getTextView(nodeId).getText().toString();
    }

    @JSStaticFunction
    public static boolean isVisible(String id){
        // Only View.VISIBLE counts; INVISIBLE and GONE both give false.
        return JevilInstance.getCurrentInstance().findView(id).getVisibility() == View.VISIBLE ? true : false;
    }

    @JSStaticFunction
    public static void sendInput(String viewId, final String text, final Function function){
        final WildCardEditText wcEt = (WildCardEditText)JevilInstance.getCurrentInstance().findView(viewId).getChildAt(0);
        wcEt.setText(text);
        wcEt.updateText(text);

        RhinoUtil.registFunction(function);
        Handler h = new Handler(Looper.getMainLooper());
        Runnable r = new Runnable(){
            @Override
            public void run() {
                RhinoUtil.callbackFunction(function);
            }
        };
        // The script function is called with no arguments one second after the text is set.
        h.postDelayed(r, 1000);
        JevilInstance.getCurrentInstance().putObject("htimer_sendInput",h);
        JevilInstance.getCurrentInstance().putObject("rtimer_sendInput",r);
    }

    @JSStaticFunction
    public static void success(){
        String screenId = ((DevilActivity)JevilInstance.getCurrentInstance().getActivity()).getScreenId();
        App.getInstance().requestLearn("/api/step/success/" + screenId, null, new App.HttpCallback() {
            @Override
            public void onComplete(boolean result, JSONObject json) {
                // A finish alert appears only when the request succeeded and r is true; any other
                // outcome shows a retry alert.
                if(result && json.optBoolean("r")){
                    Jevil.alertFinish("성공하셨습니다");
                }else{
                    Jevil.alert("일시적 오류가 발생하였습니다. 다시 시도해주세요");
                }
            }
        });
    }

}
