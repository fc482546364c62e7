package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

/**
 * Singleton that registers the same lifecycle hooks as the other providers. It never consumes an
 * activity result.
 */
public class DevilLoginNaver {
    private static DevilLoginNaver instance = null;

    public static DevilLoginNaver getInstance()
    {
        if(instance == null)
        {
            instance = new DevilLoginNaver();
        }
        return instance;
    }

    public interface DevilLoginNaverCallback
    {
        void onComplete(boolean result, String msg, JSONObject data);
    }

    public static void init(Context app)
    {
        DevilSdk.addActivityDestoryCallback(new DevilSdk.OnActivityDestory() {
            @Override
            public void onDestory(Activity activity) {
                getInstance().onActivityDestory();
            }
        });
        DevilSdk.addActivityResultCallback(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return getInstance().onActivityResult(activity, requestCode, resultCode, data);
            }
        });

    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Always false, so every result passes on to the other handlers.
        return false;
    }

    public void onActivityDestory() {
    }

    public String getString(Activity activity, String name) throws Exception {
        // Looks the string resource up by name at runtime.
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        // getIdentifier returns 0 when no such resource exists
        if (id == 0 ) {
            // After reporting, getString(0) still throws Resources.NotFoundException, which
            // propagates to the caller.
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
        }
        return activity.getResources().getString(id);
    }

    public void login(Activity activity, DevilLoginNaverCallback callback) throws Exception {

    }

    public interface DevilLoginNaverLogoutCallback
    {
        void onComplete(boolean result);
    }

    DevilLoginNaverLogoutCallback callback;
    public void logout(Activity activity, DevilLoginNaverLogoutCallback _callback)
    {
        try{
            // Kept for MyWebViewClient. No WebView work is started here.
            callback = _callback;
            return ;
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Fires on every page finish while a callback is set, so one logout can report more
            // than once.
            if(callback != null)
            {
                callback.onComplete(true);
            }
        }
    }

    class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged( WebView view, int newProgress) {
        }
    }
}
