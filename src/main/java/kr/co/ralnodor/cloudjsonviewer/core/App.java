/*
 * Singleton over the application context. init must run before getInstance or any token method,
 * because getInstance returns null until then. Member calls post to HOST without headers and
 * answer the listener with a JSON even when no response came. General requests attach the saved
 * token as a header and pick GET or POST from the parameters.
 */
package kr.co.ralnodor.cloudjsonviewer.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

import kr.co.ralnodor.devil.WildCardConstructor;

import org.json.JSONObject;

/**
 * The viewer's own server: member check, join and login, the saved login token, and requests to
 * the viewer's API (sent with the token). HTTP goes through the loader MobileApplication installs.
 */
public class App {
    /**
     * request prefixes paths with HOST, requestLearn with LEARN_HOST.
     */
    static final String HOST = "https://console-api.example";
    static final String LEARN_HOST = "https://learn-api.example";
    /** Same key Jevil.save("x-access-token") uses in the viewer's project, so both see one token. */
    static final String TOKEN_KEY = "x-access-token_1605234988599";

    static App instance;
    Context context;

    public interface Listener {
        public void onComplete(boolean success, JSONObject result);
    }

    public interface HttpCallback {
        public void onComplete(boolean success, JSONObject result);
    }

    public static void init(Context context) {
        instance = new App();
        // The application context is kept, so the singleton holds no screen.
        instance.context = context.getApplicationContext();
    }

    public static App getInstance() {
        return instance;
    }

    SharedPreferences pref() {
        return context.getSharedPreferences("pref", Context.MODE_PRIVATE);
    }

    public void saveLoginToken(String token) {
        // commit writes synchronously, so the token is stored before a screen started next reads
        // it.
        pref().edit().putString(TOKEN_KEY, token).commit();
    }

    public String getLoginToken() {
        return pref().getString(TOKEN_KEY, null);
    }

    /**
     * After removal getLoginToken returns null, so FirstActivity opens the login screen on the
     * next launch.
     */
    public void logout() {
        pref().edit().remove(TOKEN_KEY).commit();
    }

    public void checkMember(String type, String identifier, Listener listener) {
        member("/api/member/check", param("type", type, "identifier", identifier), listener);
    }

    public void login(String type, String email, String pass, Listener listener) {
        member("/api/member/login", param("type", type, "email", email, "pass", pass), listener);
    }

    public void joinMember(String type, String identifier, String email, String pass, String name, String profile, String sex, String age,
                           String check2, String check3, String check4, String check5, String check6, Listener listener) {
        member("/api/member/join", param("type", type, "identifier", identifier, "email", email, "pass", pass, "name", name,
                "profile", profile, "sex", sex, "age", age, "check2", check2, "check3", check3, "check4", check4, "check5", check5,
                "check6", check6), listener);
    }

    /**
     * Arguments alternate key, value; e.g. param("type", "a", "identifier", "b") gives
     * {"type":"a","identifier":"b"}. An odd count fails at the last key, and a repeated key keeps
     * its later value.
     */
    static JSONObject param(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return new JSONObject(map);
    }

    /**
     * Callers read "msg" even on failure, so a request that got no answer reports one.
     */
    void member(String path, JSONObject param, final Listener listener) {
        // The header map is empty, so these calls go without the login token.
        WildCardConstructor.networkImageLoader.onHttpPost(HOST + path, new HashMap<String, String>(), param, new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject json) {
                try {
                    // A null json means no answer arrived; a built {r:false, msg} stands in so
                    // callers still find "msg".
                    if (json != null) {
                        listener.onComplete(true, json);
                    } else {
                        listener.onComplete(false, new JSONObject().put("r", false).put("msg", "인터넷 연결을 확인해주세요"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void request(String url, Map<String, String> param, HttpCallback callback) {
        send(HOST + url, param, callback);
    }

    public void requestLearn(String url, Map<String, String> param, HttpCallback callback) {
        send(LEARN_HOST + url, param, callback);
    }

    /**
     * GET without parameters, POST of the parameters as JSON otherwise.
     */
    void send(String url, Map<String, String> param, final HttpCallback callback) {
        Map<String, String> headers = new HashMap<>();
        // The header is added only while a token is saved.
        if (getLoginToken() != null) {
            headers.put("x-access-token", getLoginToken());
        }
        WildCardConstructor.WildCardHttpResponse response = new WildCardConstructor.WildCardHttpResponse() {
            @Override
            public void onResponse(JSONObject json) {
                // Success only means a JSON body arrived; an "r" inside it is not checked here.
                callback.onComplete(json != null, json);
            }
        };
        // Only null selects GET; an empty map still sends a POST with {}.
        if (param == null) {
            WildCardConstructor.networkImageLoader.onHttpGet(url, headers, response);
        } else {
            WildCardConstructor.networkImageLoader.onHttpPost(url, headers, new JSONObject(param), response);
        }
    }
}
