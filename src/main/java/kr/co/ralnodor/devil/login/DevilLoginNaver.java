/*
 * Runs Naver login through the Naver ID login SDK, and Naver logout through a web page. login
 * initializes the SDK with a client id and secret read from string resources and with the app
 * label, then authenticates. A LoginCallback object follows the OAuth result into a profile API
 * call and reports profile JSON. logout loads the Naver logout page in a WebView that is not shown
 * and reports when the page finishes. onActivityResult and onActivityDestory take no action of
 * their own.
 */
package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.oauth.NidOAuthLogin;
import com.navercorp.nid.oauth.OAuthLoginCallback;
import com.navercorp.nid.profile.NidProfileCallback;
import com.navercorp.nid.profile.data.NidProfile;
import com.navercorp.nid.profile.data.NidProfileResponse;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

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

    /**
     * Always false: no activity result is consumed here.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void onActivityDestory() {
    }

    /**
     * Looks up a string resource by name in the activity's package. When the name is missing, the
     * id is 0; after the handler call, getString(0) throws Resources.NotFoundException to the
     * caller.
     */
    public String getString(Activity activity, String name) throws Exception {
        int id = activity.getResources().getIdentifier(name, "string", activity.getPackageName());
        // getIdentifier returns 0 when no such resource exists
        if (id == 0 ) {
            DevilExceptionHandler.handle(new Exception("No google_place_api_key in string.xml"));
        }
        return activity.getResources().getString(id);
    }

    /**
     * Throws before authenticating when either string resource is missing. The SDK is initialized
     * again on every login, with the app's label as its client name.
     */
    public void login(Activity activity, DevilLoginNaverCallback callback) throws Exception {
        NaverIdLoginSDK.INSTANCE.initialize(activity, getString(activity, "NaverLoginClientId"), getString(activity, "NaverLoginClientSecret"),
                activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        // One callback object serves both the OAuth step and the profile step.
        NaverIdLoginSDK.INSTANCE.authenticate(activity, new LoginCallback(callback));
    }

    /** Follows one login from the sign-in to the profile; a refusal or error at either step ends it. */
    class LoginCallback implements OAuthLoginCallback, NidProfileCallback<NidProfileResponse> {
        /**
         * Both SDK interfaces share onFailure and onError, so a failure at either step reaches the
         * caller the same way.
         */
        final DevilLoginNaverCallback callback;

        LoginCallback(DevilLoginNaverCallback callback) {
            this.callback = callback;
        }

        @Override
        public void onSuccess() {
            // OAuth success only means a token is held. The profile call reports back to
            // onSuccess(NidProfileResponse) on this same object.
            new NidOAuthLogin().callProfileApi(this);
        }

        @Override
        public void onSuccess(NidProfileResponse result) {
            try {
                NidProfile profile = result.getProfile();
                // gender and age are empty strings. The token is the access token the SDK holds
                // after authentication.
                JSONObject newObj = new JSONObject()
                        .put("type", "naver")
                        .put("email", profile.getEmail())
                        .put("name", profile.getName())
                        .put("gender", "")
                        .put("age", "")
                        .put("identifier", profile.getId())
                        .put("token", NaverIdLoginSDK.INSTANCE.getAccessToken());
                // The image is added only when the profile has one.
                if(profile.getProfileImage() != null) newObj.put("profile", profile.getProfileImage());
                callback.onComplete(true, null, newObj);
            } catch (Exception e) {
                callback.onComplete(false, e.toString(), new JSONObject());
            }
        }

        @Override
        public void onFailure(int httpStatus, String message) {
            callback.onComplete(false, message, new JSONObject());
        }

        @Override
        public void onError(int errorCode, String message) {
            callback.onComplete(false, message, new JSONObject());
        }
    }

    public interface DevilLoginNaverLogoutCallback
    {
        void onComplete(boolean result);
    }

    /**
     * Read by MyWebViewClient and replaced on each logout.
     */
    DevilLoginNaverLogoutCallback callback;
    /** The page that ends the Naver web session; kept until the next logout. */
    WebView webView;
    public void logout(Activity activity, DevilLoginNaverLogoutCallback _callback)
    {
        try{
            // MyWebViewClient reports to this callback when the logout page has loaded.
            callback = _callback;
            // The WebView is never added to a layout; only its page load is used.
            webView = new WebView(activity);
            webView.setWebViewClient(new MyWebViewClient());
            webView.setWebChromeClient(new MyWebChromeClient());
            webView.loadUrl(DevilSdk.url("https://nid.naver.com/nidlogin.logout"));
            return ;
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    class MyWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            // Logout counts as done when the page finishes loading; the result is always true,
            // because the page content is not checked.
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
