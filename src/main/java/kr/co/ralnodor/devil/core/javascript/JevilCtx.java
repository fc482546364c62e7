/*
 * Wraps one Rhino context and scope in which page scripts run. The constructor enters the context
 * and registers the host classes. code() then points the current JevilInstance at this context,
 * seeds "data" once and "thisData" on each call, evaluates the script and reports success or
 * failure to a callback. find() and findCore() build a path expression that locates one JSON node
 * inside another, and release() ends the context's use.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JevilCtx {

    Context context;
    Scriptable scope;
    boolean dataInitialized = false;
    /**
     * Callback of the latest code() call, replaced on every call.
     */
    CodeComplete reserveCallback;
    Jevil jevil = null;

    public interface CodeComplete {
        void complete(boolean isSuccess, String message);
    }

    public JevilCtx(android.content.Context pContext) {
        jevil = new Jevil();
        // Context.enter binds the context to the calling thread, so release, which calls
        // Context.exit, belongs on that same thread.
        context = Context.enter();
        context.setLanguageVersion(Context.VERSION_ES6);
        // Level -1 makes Rhino interpret scripts instead of generating bytecode.
        context.setOptimizationLevel(-1);
        scope = context.initStandardObjects();
        try {
            ScriptableObject.defineClass(scope, Jevil.class);
            ScriptableObject.defineClass(scope, JevilAnimation.class);
            // A failure while defining any class is only printed, so classes after it in the list
            // are not registered.
            for (Class cls : DevilSdk.getCustomJevil()) {
                ScriptableObject.defineClass(scope, cls);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void putData(NativeObject data) {
        scope.put("data", scope, data);
    }

    /**
     * Sets the shared current instance before evaluating, so host functions called by the script,
     * and RhinoUtil conversions, use this context, activity and meta. Returns the script's result,
     * or null after a failure; a failure goes to the callback with false and then to
     * DevilExceptionHandler instead of being thrown.
     */
    public Object code(Activity pActivity,  String pCode, NativeObject pData, WildCardMeta pMeta, CodeComplete pCallback) throws Exception {
        JevilInstance.getCurrentInstance().setActivity(pActivity);
        JevilInstance.getCurrentInstance().setMeta(pMeta);
        JevilInstance.getCurrentInstance().setData(pData);
        JevilInstance.getCurrentInstance().setJevilCtx(this);
        reserveCallback = pCallback;
        DebugView.timeStamp("JevilCtx putData thisData Start");
        JSONArray configList = WildCardConstructor.getInstance().getProject().optJSONArray("config_list");
        // Only the first call seeds the scope's "data"; later pData values reach JevilInstance but
        // not the script unless putData replaces it.
        if (dataInitialized == false) {
            scope.put("data", scope, pData);
            dataInitialized = true;
        }
        DebugView.timeStamp("JevilCtx putData thisData End");
        try {
            if (pMeta != null) {
                DebugView.timeStamp("JevilCtx Find thisData Start");
                // A null meta leaves the previous call's thisData in the scope.
                scope.put("thisData", scope, pMeta.correspondData);
                DebugView.timeStamp("JevilCtx Find thisData End");
            }
            DebugView.timeStamp("JevilCtx evaluateString Start");
            final Object result = context.evaluateString(scope, "" + pCode, "js", 1, null);
            DebugView.timeStamp("JevilCtx evaluateString End");
            reserveCallback.complete(true, null);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            reserveCallback.complete(false, null);
            DevilExceptionHandler.handle(pActivity, pData, e);
        }
        return null;
    }

    public void release() {
        Context.exit();
        context = null;
        RhinoUtil.releaseFunction(this);
    }

    /**
     * Joins the path segments from findCore into one string, for example ".a[1]"; throws when
     * pFindData cannot be reached from pData.
     */
    public String find(JSONObject pData, JSONObject pFindData) throws Exception {
        List<String> list = new ArrayList<>();
        if (findCore(pData, pFindData, list) == false) throw new Exception("thisData not exists");
        Iterator<String> it = list.iterator();
        String str = "";
        while (it.hasNext()) {
            str = str + it.next();
        }
        return str;
    }

    /**
     * Matches by identity, not equality, and searches depth first. Segments are inserted at the
     * front while the recursion unwinds, so for pData {"a":[x, target]} the innermost "[1]" is
     * added first and ".a" is then put before it, giving [".a", "[1]"].
     */
    public boolean findCore(Object pData, JSONObject pFindData, List<String> pList) {
        if (pData == pFindData) {
            return true;
        } else
        if (pData instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) pData;
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (findCore(jsonObject.opt(key), pFindData, pList) == true) {
                    pList.add(0, "." + key);
                    return true;
                }
            }
        } else if (pData instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) pData;
            for (int i = 0 ; i < jsonArray.length() ; i++) {
                if (findCore(jsonArray.opt(i), pFindData, pList) == true) {
                    pList.add(0, "[" + i + "]");
                    return true;
                }
            }
        }
        return false;
    }

    public NativeObject getData() {
        return (NativeObject) scope.get("data", scope);
    }
}
