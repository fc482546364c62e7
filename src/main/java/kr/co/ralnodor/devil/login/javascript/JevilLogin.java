/*
 * Exposes the social logins to Rhino scripts as static functions of JevilLogin. Each login
 * function registers the script function with RhinoUtil, starts the provider's login on the
 * current JevilInstance activity, and calls the script back with one JSON object. That object
 * holds the provider data plus "r" for success and "msg" when a message exists. isLogin and logout
 * act only on the "x-access-token" value kept by Jevil, not on any provider session.
 */
package kr.co.ralnodor.devil.login.javascript;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.login.DevilLoginFacebook;
import kr.co.ralnodor.devil.login.DevilLoginGoogle;
import kr.co.ralnodor.devil.login.DevilLoginNaver;
import kr.co.ralnodor.devil.login.kakao.DevilLoginKakao;

import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSStaticFunction;

public class JevilLogin extends ScriptableObject {
    /**
     * The name under which Rhino exposes this class to scripts.
     */
    @Override
    public String getClassName() { return "JevilLogin"; }

    @JSStaticFunction
    public static void loginGoogle(final Function function) {

        // Registers the script function before the asynchronous login begins; the same function
        // object is later passed to callbackFunction.
        RhinoUtil.registFunction(function);
        DevilLoginGoogle.getInstance().login(JevilInstance.getCurrentInstance().getActivity(), new DevilLoginGoogle.DevilLoginGoogleCallback() {
            public void onComplete(boolean result, String msg, JSONObject data) {
                try{
                    // For example, a Facebook cancel gives {"r": false}, while a Google error
                    // gives {"msg": "<exception text>", "r": false}. On success, "r": true is
                    // added to the provider's profile fields.
                    if(msg != null) data.put("msg", msg);
                    if(result) {
                        data.put("r", true);
                    } else {
                        data.put("r", false);
                    }
                    RhinoUtil.callbackFunction(function, data);
                }catch(final Exception e){
                    // A failure while adding keys or calling the script goes to the exception
                    // handler with the current activity.
                    DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, e);
                }
            }
        });
    }

    @JSStaticFunction
    public static void loginKakao(final Function function) {

        RhinoUtil.registFunction(function);
        // Same result shape as the Google login, with data from DevilLoginKakao.
        DevilLoginKakao.getInstance().loginKakao(JevilInstance.getCurrentInstance().getActivity(), new DevilLoginKakao.DevilLoginKakaoCallback() {
            public void onComplete(boolean result, String msg, JSONObject data) {
                try{
                    if(msg != null) data.put("msg", msg);
                    if(result) {
                        data.put("r", true);
                    } else {
                        data.put("r", false);
                    }
                    RhinoUtil.callbackFunction(function, data);
                }catch(final Exception e){
                    DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, e);
                }
            }
        });
    }

    @JSStaticFunction
    public static void loginFacebook(final Function function) {
        RhinoUtil.registFunction(function);
        // Returns as soon as the Facebook login UI starts; the script is called later from the
        // Graph request's result.
        DevilLoginFacebook.getInstance().login(JevilInstance.getCurrentInstance().getActivity(),  new DevilLoginFacebook.DevilLoginFacebookCallback() {
            public void onComplete(boolean result, String msg, JSONObject data) {
                try{
                    if(msg != null) data.put("msg", msg);
                    if(result) {
                        data.put("r", true);
                    } else {
                        data.put("r", false);
                    }
                    RhinoUtil.callbackFunction(function, data);
                }catch(final Exception e){
                    DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, e);
                }
            }
        });
    }

    @JSStaticFunction
    public static void loginNaver(final Function function) {
        // Only the Naver login is wrapped here, because its login throws when the client id or
        // secret resource is missing. In that case the handler gets the error and the script
        // function is never called.
        try{
            RhinoUtil.registFunction(function);
            DevilLoginNaver.getInstance().login(JevilInstance.getCurrentInstance().getActivity(), new DevilLoginNaver.DevilLoginNaverCallback() {
                public void onComplete(boolean result, String msg, JSONObject data) {
                    try{
                        if(msg != null) data.put("msg", msg);
                        if(result) {
                            data.put("r", true);
                        } else {
                            data.put("r", false);
                        }
                        RhinoUtil.callbackFunction(function, data);
                    }catch(final Exception e){
                        DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, e);
                    }
                }
            });
        }catch(Exception e){
            DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, e);
        }
    }

    @JSStaticFunction
    public static boolean isLogin() {
        // Logged in means only that Jevil holds an "x-access-token"; no provider session is
        // consulted.
        if (Jevil.get("x-access-token") != null) {
            return true;
        }
        return false;
    }

    @JSStaticFunction
    public static void logout() {
        // Removing the token makes isLogin return false. Provider sessions are not touched.
        Jevil.remove("x-access-token");
    }

    @JSStaticFunction
    public static void logoutNaver(final Function function) {

        RhinoUtil.registFunction(function);
        // Calls the script function with no arguments once the Naver logout page has finished
        // loading.
        DevilLoginNaver.getInstance().logout(JevilInstance.getCurrentInstance().getActivity(), new DevilLoginNaver.DevilLoginNaverLogoutCallback() {
            public void onComplete(boolean result) {
                RhinoUtil.callbackFunction(function);
            }
        });
    }

}
