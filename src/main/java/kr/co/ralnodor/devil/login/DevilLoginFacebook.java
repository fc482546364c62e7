/*
 * Runs a Facebook login through the Facebook SDK and hands the user's profile to a caller as JSON.
 * init hooks the single instance into DevilSdk's activity-result and activity-destroy callbacks.
 * login registers a fresh CallbackManager with LoginManager and starts a read-permission login;
 * the activity result is passed to that manager, and on success a Graph "me" request fetches id,
 * name and email. The callback manager is the state shared by login, result forwarding and
 * destroy.
 */
package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import kr.co.ralnodor.devil.core.DevilSdk;

import org.json.JSONObject;

public class DevilLoginFacebook {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DevilLoginFacebook instance = null;

    public static DevilLoginFacebook getInstance()
    {
        if(instance == null)
        {
            instance = new DevilLoginFacebook();
        }
        return instance;
    }

    /**
     * On success, result is true and data holds the profile. On cancel or error, result is false,
     * data is an empty object, and msg is null on cancel or the exception text on error.
     */
    public interface DevilLoginFacebookCallback
    {
        void onComplete(boolean result, String msg, JSONObject data);
    }

    /**
     * Each destroyed activity clears the pending login, and each activity result is offered to
     * this instance.
     */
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
     * True only while a login is pending and the Facebook callback manager consumes the result.
     * Before any login, or after a destroy, this returns false.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return (facebookCallbackManager != null && facebookCallbackManager.onActivityResult(requestCode, resultCode, data));
    }

    /**
     * Detaches the pending login from LoginManager, so a later result no longer reaches the old
     * callback.
     */
    public void onActivityDestory()
    {
        if (facebookCallbackManager != null) {
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
            facebookCallbackManager = null;
        }
    }

    /**
     * Non-null from login until the next activity destroy.
     */
    CallbackManager facebookCallbackManager;
    public void login(Activity activity, DevilLoginFacebookCallback callback)
    {
        // Detaches the earlier login's callback before a new one is attached to the shared
        // LoginManager.
        if(facebookCallbackManager != null)
        {
            LoginManager.getInstance().unregisterCallback(facebookCallbackManager);
        }
        facebookCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(facebookCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Login success only gives an access token; the profile fields come from the Graph
                // request made next.
                facebookGetMeAndLogin(callback);
            }

            @Override
            public void onCancel() {
                callback.onComplete(false, null, new JSONObject());
            }

            @Override
            public void onError(FacebookException exception) {
                callback.onComplete(false, exception.toString(), new JSONObject());
            }
        });
        // Asks for profile and email read permissions. The outcome arrives through the activity
        // result forwarded in onActivityResult.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile","email"));
    }

    /**
     * Fetches the current token's user asynchronously and reports JSON of type "fb" with name,
     * email, id, a square picture URL and the token. It relies on a current access token existing,
     * as it does right after a successful login.
     */
    public void facebookGetMeAndLogin(DevilLoginFacebookCallback callback)
    {
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        try {
                            // Reads the response's own JSON rather than the object parameter. A
                            // null body (the request failed) is reported as a failure, and
                            // exceptions here are only printed.
                            JSONObject ret = response.getJSONObject();
                            if (ret != null) {
                                // optString gives an empty string for a missing field, so a user
                                // who grants no email gets "email": "".
                                String name = ret.optString("name");
                                String email = ret.optString("email");
                                String identifier = ret.optString("id");
                                // Built from the id alone, so no extra request is needed for the
                                // picture.
                                String profile = "http://graph.facebook.com/" + identifier + "/picture?type=square";

                                JSONObject newObj = new JSONObject()
                                        .put("type", "fb")
                                        .put("name", name)
                                        .put("email", email)
                                        .put("identifier", identifier)
                                        .put("profile", profile)
                                        .put("token", AccessToken.getCurrentAccessToken().getToken());
                                callback.onComplete(true, null, newObj);
                            } else {
                                // The failure message is the response error as text.
                                callback.onComplete(false, String.valueOf(response.getError()), new JSONObject());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

        // Limits the me request to these three fields.
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }
}
