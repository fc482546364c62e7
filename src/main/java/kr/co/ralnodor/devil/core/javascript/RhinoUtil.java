/*
 * Converts between org.json values and Rhino objects and calls script functions from Java.
 * JSON-to-Rhino conversion parses JSON text in the current JevilCtx's scope, and Rhino-to-JSON
 * conversion walks objects and arrays recursively. registFunction records script callbacks per
 * JevilCtx, and callbackFunction invokes only functions recorded under the context current at call
 * time, so releaseFunction, called from JevilCtx.release, silences every callback of a released
 * context.
 */
package kr.co.ralnodor.devil.core.javascript;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Callable;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;

public class RhinoUtil {

    public static final String TAG = "RhinoUtil";

    /**
     * Each inner map is used as a set of functions; its "" values carry no meaning.
     */
    static Map<JevilCtx, Map<Function, String>> registeredFunctions = new HashMap<>();

    public static NativeObject toNativeObject(JSONObject pJSONObject) {
        // Serialises and reparses so the result is a plain script object of the current scope; the
        // reviver returns each value unchanged. Requires the current JevilCtx to be set, as
        // JevilCtx.code does.
        return (NativeObject) NativeJSON.parse(JevilInstance.getCurrentInstance().getJevilCtx().context, JevilInstance.getCurrentInstance().getJevilCtx().scope, pJSONObject.toString(), new Callable() {
            @Override
            public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args[1];
            }
        });
    }

    public static NativeArray toNativeArray(JSONArray pJSONArray) {
        return (NativeArray) NativeJSON.parse(JevilInstance.getCurrentInstance().getJevilCtx().context, JevilInstance.getCurrentInstance().getJevilCtx().scope, pJSONArray.toString(), new Callable() {
            @Override
            public Object call(Context context, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args[1];
            }
        });
    }

    /**
     * Works like the String map overload but takes arbitrary values, each put into the JSONObject
     * as it is before parsing.
     */
    public static NativeObject toNativeObject2(Map<String, Object> pData) throws Exception {
        JSONObject jsonObject = new JSONObject();
        for (Object key : pData.keySet().toArray()) {
            jsonObject.put(key.toString(), pData.get(key));
        }
        return toNativeObject(jsonObject);
    }

    public static NativeObject toNativeObject(Map<String, String> pData) throws Exception {
        JSONObject jsonObject = new JSONObject();
        for (Object key : pData.keySet().toArray()) {
            jsonObject.put(key.toString(), pData.get(key));
        }
        return toNativeObject(jsonObject);
    }

    /**
     * Returns null for null input. Entries with null values are left out, and whole doubles become
     * ints, so 3.0 is stored as 3 while 2.5 stays 2.5.
     */
    public static JSONObject toJsonObject(NativeObject pNativeObject) {
        if (pNativeObject == null) return null;
        JSONObject jsonObject = new JSONObject();
        Iterator<Map.Entry<Object, Object>> iterator = pNativeObject.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Object, Object> entry = iterator.next();
            try {
                if (entry.getValue() instanceof Boolean) {
                    jsonObject.put(entry.getKey().toString(), entry.getValue());
                } else if (entry.getValue() instanceof String) {
                    jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
                } else if (entry.getValue() instanceof ConsString) {
                    jsonObject.put(entry.getKey().toString(), ((ConsString)entry.getValue()).toString());
                } else if (entry.getValue() instanceof NativeArray) {
                    jsonObject.put(entry.getKey().toString(), toJsonArray((NativeArray) entry.getValue()));
                } else if (entry.getValue() instanceof NativeObject) {
                    jsonObject.put(entry.getKey().toString(), toJsonObject((NativeObject) entry.getValue()));
                } else if (entry.getValue() instanceof Double) {
                    Double dValue = (Double) entry.getValue();
                    // intValue saturates, so 3e10 becomes 2147483647, and the non-zero difference
                    // keeps the value as a double rather than a wrong int.
                    double aValue = dValue - dValue.intValue();
                    if (aValue == 0) {
                        jsonObject.put(entry.getKey().toString(), dValue.intValue());
                    } else {
                        jsonObject.put(entry.getKey().toString(), entry.getValue());
                    }
                } else if (entry.getValue() instanceof Integer) {
                    jsonObject.put(entry.getKey().toString(), entry.getValue());
                } else {
                    if (entry.getValue() != null) jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
                }
            } catch (JSONException e) {
                // A value that put rejects, such as NaN, is stored as its string form; if that
                // also fails, the entry is dropped.
                try {
                    jsonObject.put(entry.getKey().toString(), entry.getValue().toString());
                } catch (JSONException e2) {
                }
            }
        }
        return jsonObject;
    }

    public static JSONArray toJsonArray(NativeArray pNativeArray) {
        if (pNativeArray == null) return null;
        JSONArray jsonArray = new JSONArray();
        for (Object value : pNativeArray) {
            if (value instanceof NativeObject) {
                jsonArray.put(toJsonObject((NativeObject)value));
            } else if (value instanceof NativeArray) {
                jsonArray.put(toJsonArray((NativeArray) value));
            } else if (value == null) {
                // Null and undefined elements keep their place as JSON null.
                jsonArray.put(JSONObject.NULL);
            } else if (value instanceof Integer || value instanceof Boolean) {
                jsonArray.put(value);
            } else if (value instanceof Double) {
                // As in toJsonObject: 3.0 → 3, 2.5 stays a double, and NaN, rejected by put, is
                // stored as "NaN".
                Double dValue = (Double) value;
                try {
                    if (dValue - dValue.intValue() == 0) jsonArray.put(dValue.intValue()); else jsonArray.put((double) dValue);
                } catch (JSONException e) {
                    jsonArray.put(value.toString());
                }
            } else if (value instanceof String) {
                jsonArray.put(value);
            } else {
                // A ConsString holding object text becomes a nested object.
                try {
                    jsonArray.put(new JSONObject(value.toString()));
                } catch (JSONException e) {
                    jsonArray.put(value.toString());
                }
            }
        }
        return jsonArray;
    }

    public static void releaseFunction(JevilCtx pJevilCtx) {
        registeredFunctions.remove(pJevilCtx);
    }

    /**
     * A null function is ignored. The function is recorded under the current JevilCtx, so it must
     * later be called while that same context is current.
     */
    public static void registFunction(Function pFunction) {
        if (pFunction == null) return;
        JevilCtx currentJevilCtx = JevilInstance.getCurrentInstance().getJevilCtx();
        if (registeredFunctions.get(currentJevilCtx) == null) {
            registeredFunctions.put(currentJevilCtx, new HashMap<Function, String>());
        }
        registeredFunctions.get(currentJevilCtx).put(pFunction, "");
    }

    public static Object callbackFunction(Function pFunction, Object... pData) {
        return callbackFunction(false, pFunction, pData);
    }

    /**
     * A true pHold skips the registration check. JSONObject arguments become script objects
     * through toNativeObject, and the others go through Context.javaToJS. The function is passed
     * as its own this object and its raw result is returned; a null function or a failed check
     * gives null.
     */
    public static Object callbackFunction(boolean pHold, Function pFunction, Object... pData) {
        if (pFunction == null) {
            return null;
        }
        JevilCtx currentJevilCtx = JevilInstance.getCurrentInstance().getJevilCtx();
        if (pHold == false && (registeredFunctions.get(currentJevilCtx) == null || registeredFunctions.get(currentJevilCtx).get(pFunction) == null)) {
            return null;
        }
        Context ctx = JevilInstance.getCurrentInstance().getJevilCtx().context;
        Scriptable scope = JevilInstance.getCurrentInstance().getJevilCtx().scope;
        List<Object> argList = new ArrayList<>();
        for (Object obj : pData) {
            if (obj instanceof JSONObject) {
                argList.add(Context.javaToJS(toNativeObject((JSONObject) obj), scope));
            } else {
                argList.add(Context.javaToJS(obj, scope));
            }
        }
        return pFunction.call(ctx, scope, pFunction, argList.toArray());
    }
}
