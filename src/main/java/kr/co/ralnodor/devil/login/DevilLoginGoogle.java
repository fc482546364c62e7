/*
 * Runs Google sign-in through Play services and hands the account's details to a caller as JSON.
 * init hooks into DevilSdk and reads the OAuth client id from the app's manifest meta-data. login
 * stores the callback, signs out any previous account, then launches the sign-in intent under
 * request code 8352. onActivityResult picks up that code, reads the account, reports once and
 * clears the callback. The callback field is shared between login and the result, so only the
 * latest login has a place to report.
 */
package kr.co.ralnodor.devil.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONObject;

public class DevilLoginGoogle {
    /**
     * Created on the first getInstance call.
     */
    private static DevilLoginGoogle instance = null;

    public static DevilLoginGoogle getInstance()
    {
        if(instance == null)
        {
            instance = new DevilLoginGoogle();
        }
        return instance;
    }

    public interface DevilLoginGoogleCallback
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
        // A failure here goes to DevilExceptionHandler and leaves the client id null, so login
        // refuses to start. A failure can be a missing meta-data bundle (which throws on access)
        // or a lookup error. A bundle without the key returns null and has the same effect.
        try{
            Bundle bundle = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData;
            getInstance().googleAuthClientId = bundle.getString("devil.login.google.key");
        }catch(Exception e){
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Marks the sign-in activity's result; results with any other code are left alone.
     */
    final int GOOGLE_SIGN_IN_REQUEST = 8352;
    /**
     * Null until init finds the meta-data value.
     */
    String googleAuthClientId = null;
    /**
     * Set by login and cleared after its one report.
     */
    DevilLoginGoogleCallback callback;
    /**
     * Returns true for code 8352 after reporting success or failure, and false for any other code.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_SIGN_IN_REQUEST) {

            // The Task returned from this call is always completed, no need to attach a listener.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // Sign in success, collect the signed-in user's information
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String email = null;
                String name = null;
                String identifier = null;
                String token = null;
                String profile = null;
                identifier = account.getId();
                // The photo URL is optional, so the "profile" key is added only when it exists.
                if(account.getPhotoUrl()!=null) profile = account.getPhotoUrl().toString();
                // An id token is returned because login requested one with the client id.
                token = account.getIdToken();
                email = account.getEmail();
                name = account.getDisplayName();

                try {
                    // gender and age are empty strings, giving the same keys as the Naver result.
                    JSONObject newObj = new JSONObject()
                            .put("type", "google")
                            .put("email", email)
                            .put("name", name)
                            .put("gender", "")
                            .put("age", "")
                            .put("identifier", identifier)
                            .put("token", token);
                    if(profile != null) newObj.put("profile", profile);
                    callback.onComplete(true, null, newObj);
                    // Cleared so each login is reported once.
                    callback = null;
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onComplete(false, e.toString(), new JSONObject());
                    callback = null;
                    return true;
                }

            } catch (ApiException e) {
                callback.onComplete(false, e.toString(), new JSONObject());
                callback = null;
                return true;
            }
        }
        // A result for any other request code leaves the pending callback for the sign-in result.
        return false;
    }

    public void onActivityDestory() {

    }

    /**
     * Stores the callback first, then checks the client id. When the id is null, this returns
     * without calling cb.
     */
    public void login(Activity activity, DevilLoginGoogleCallback cb) {

        callback = cb;

        if(googleAuthClientId == null)
        {
            DevilExceptionHandler.handle("Google Meta Key is Null. Please set meta-data 'devil.login.google.key' in AndroidManifest.xml");
            return;
        }

        // Requests email, profile and an id token issued for the configured client id.
        final GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(activity,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken(googleAuthClientId)
                        .requestProfile()
                        .build()
        );

        // Signs out first, so the previous account's sign-in state is cleared before a new
        // sign-in. The intent is launched once sign-out completes, whether or not it succeeded.
        googleSignInClient.signOut().addOnCompleteListener(activity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        Intent signInIntent = googleSignInClient.getSignInIntent();
                        activity.startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
                    }
                });

    }
}
