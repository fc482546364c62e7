/*
 * Provides helpers used around script execution: a source rewrite applied before evaluation, HTTP
 * headers built from the project's header list and stored tokens, and typed getters over
 * NativeObject values that coerce Rhino's number and string forms.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;

import org.json.JSONArray;
import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;

public class JevilUtil {
    /**
     * Each pass prefixes the first "function" after a call to one of the six names with "''+". For
     * example, getThen(url, function(r){...}) becomes getThen(url, ''+function(r){...}), and in
     * JavaScript this concatenation passes the function's source text as a string instead of the
     * function object.
     */
    public static String transCode(String pCode) {
        pCode = transCodeCore(pCode, "getThen");
        pCode = transCodeCore(pCode, "postThen");
        pCode = transCodeCore(pCode, "confirm");
        pCode = transCodeCore(pCode, "alertThen");
        pCode = transCodeCore(pCode, "finishThen");
        pCode = transCodeCore(pCode, "popupSelect");
        return pCode;
    }

    private static String transCodeCore(String pCode, String pTransWord) {
        StringBuffer stringBuffer = new StringBuffer(pCode);
        String searchStr = pTransWord + "(";
        String prefix = "''+";
        String functionWord = "function";
        int foundPoint = stringBuffer.indexOf(searchStr, 0);
        while (foundPoint != -1) {
            // Steps past the match start so the next search cannot find the same place again.
            foundPoint = foundPoint + 1;
            // Searches from the call onward without stopping at the call's closing parenthesis, so
            // the first "function" anywhere after it is the one changed. With none after it, the
            // code is left as it is.
            foundPoint = stringBuffer.indexOf(functionWord, foundPoint);
            if (foundPoint == -1) break;
            stringBuffer.replace(foundPoint, foundPoint + functionWord.length(), prefix + functionWord);
            // Resumes at the inserted prefix; since "''+function" contains none of the call names,
            // the loop always moves forward.
            foundPoint = stringBuffer.indexOf(searchStr, foundPoint);
        }
        return stringBuffer.toString();
    }

    /**
     * Builds headers from "header_list" entries, each with "header" and "content". Content
     * starting with "{" is a variable reference: every brace is stripped and the rest is read with
     * Jevil.get, so "{token}" looks up "token", and the header is omitted when that value is null.
     * Other content is copied as it is.
     */
    public static Map<String, String> getHttpProjectHeader() {
        JSONArray headers = WildCardConstructor.getInstance().getProject().optJSONArray("header_list");
        Map<String, String> result = new HashMap<>();
        if (headers != null) {
            for (int i = 0 ; i < headers.length() ; i++) {
                String headerString = headers.optJSONObject(i).optString("header");
                String contentString = headers.optJSONObject(i).optString("content");
                if (contentString.startsWith("{")) {
                    String replaceContentString = contentString.replace("{", "");
                    replaceContentString = replaceContentString.replace("}", "");
                    String value = Jevil.get(replaceContentString);
                    if (value != null) result.put(headerString, value);
                } else {
                    result.put(headerString, contentString);
                }
            }
        }
        // Added after the list, so a stored access token overrides a listed header of the same
        // name.
        String token = Jevil.get("x-access-token");
        if (token != null) result.put("x-access-token", token);
        final String KEY_ACCESS_TOKEN_MASTER = "x-access-token-master";
        final String JDM_FILENAME = "pref";
        // Needs the current instance's activity, which JevilCtx.code sets.
        SharedPreferences sharedPreferences = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences(JDM_FILENAME, Context.MODE_PRIVATE);
        String masterToken = sharedPreferences.getString("x-access-token_1605234988599", null);
        if (masterToken != null) result.put(KEY_ACCESS_TOKEN_MASTER, masterToken);
        return result;
    }

    public static void put(NativeObject self, String pKey, Object pValue) {
        self.put(pKey, self, pValue);
    }

    public static boolean has(NativeObject self, String pKey) {
        return self.get(pKey) != null;
    }

    /**
     * True for a missing key or a zero-length string; a value that is neither a String nor a
     * ConsString throws ClassCastException.
     */
    public static boolean empty(NativeObject self, String pKey) {
        if (self.get(pKey) == null) return true;
        if (self.get(pKey) instanceof ConsString) {
            return ((ConsString) self.get(pKey)).length() == 0;
        } else {
            return ((String) self.get(pKey)).isEmpty();
        }
    }

    public static NativeObject getObject(NativeObject self, String pKey) {
        return (NativeObject) self.get(pKey);
    }

    /**
     * False when the key is absent; a present value that is not a Boolean throws
     * ClassCastException.
     */
    public static boolean getBoolean(NativeObject self, String pKey) {
        if (self.get(pKey) == null) {
            return false;
        }
        return (Boolean) self.get(pKey);
    }

    public static Boolean getBoolean(NativeObject self, String pKey, boolean pDefault) {
        if (has(self, pKey) == false) return pDefault;
        return (Boolean) self.get(pKey);
    }

    public static String getString(NativeObject self, String pKey) {
        if (self.get(pKey) == null) return null;
        return self.get(pKey).toString();
    }

    public static String getString(NativeObject self, String pKey, String pDefault) {
        if (has(self, pKey) == false) return pDefault;
        return self.get(pKey).toString();
    }

    public static int getInt(NativeObject self, String pKey) {
        return getInt(self, pKey, 0);
    }

    /**
     * Script numbers arrive as Double and are truncated toward zero, so 2.9 gives 2 and -2.9 gives
     * -2. Strings must be integer text, and "3.5" throws NumberFormatException. Any other non-null
     * type must be an Integer or the cast throws.
     */
    public static int getInt(NativeObject self, String pKey, int pDefault) {
        if (self.get(pKey) != null) {
            if (self.get(pKey) instanceof Double) {
                return ((Double) self.get(pKey)).intValue();
            } else if (self.get(pKey) instanceof String) {
                return Integer.parseInt((String) self.get(pKey));
            } else if (self.get(pKey) instanceof Long) {
                return ((Long) self.get(pKey)).intValue();
            } else {
                return (Integer) self.get(pKey);
            }
        } else {
            return pDefault;
        }
    }

    public static NativeArray getArray(NativeObject self, String pKey) {
        return (NativeArray) self.get(pKey);
    }

    public static Long getLong(NativeObject self, String pKey) {
        return getLong(self, pKey, 0);
    }

    /**
     * Applies the same coercion as getInt but to long, and accepts any Number besides Double.
     */
    public static Long getLong(NativeObject self, String pKey, long pDefault) {
        if (self.get(pKey) != null) {
            if (self.get(pKey) instanceof Double) {
                return ((Double) self.get(pKey)).longValue();
            } else if (self.get(pKey) instanceof String) {
                return Long.parseLong((String) self.get(pKey));
            } else {
                return ((Number) self.get(pKey)).longValue();
            }
        } else {
            return pDefault;
        }
    }
}
