/*
 * Runs the login screen. onCreate returns to FirstActivity when no block data is loaded; otherwise
 * it builds the screen. The login_google action starts Google Sign-In for a result.
 * onActivityResult then asks App.checkMember whether the account is registered. A registered
 * account logs in with its ID token and opens MainV2Activity; otherwise the account details go to
 * the join screen through Jevil.go. A successful result for JoinActivity's request code closes
 * this screen with LOGIN_RESULT_SUCCESS.
 */
package kr.co.ralnodor.cloudjsonviewer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import java.util.List;

import kr.co.ralnodor.cloudjsonviewer.core.App;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

public class LoginActivity extends SubActivity {
    public static final int LOGIN_REQUEST = 5926;
    public static final int LOGIN_RESULT_SUCCESS = 5827;
    public static final int LOGIN_RESULT_CANCEL = 4346;
    static final String TAG = "LoginActivity";
    /**
     * Request code that onActivityResult matches to pick out the Google Sign-In result.
     */
    static final int GOOGLE_SIGN_IN = 4423;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        blankHeader();

        // With no block JSON loaded, it goes back to FirstActivity, clearing activities above it,
        // and returns before building any content.
        if (WildCardConstructor.getInstance().getAllBlockJson() == null) {
            Intent it = new Intent(LoginActivity.this, FirstActivity.class);
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(it);
            finish();
            return;
        }

        constructContent("1605249371392");
        // Registers this activity as the current one for JevilInstance once the content is built.
        JevilInstance.getCurrentInstance().setActivity(this);
    }

    @Override
    public boolean onInstanceCustomAction(Context context, final WildCardMeta meta, final String action, List<String> params, final View triggerView) {
        try {

            if (action.equals("login_google")) {

                // Configure sign-in to request the user's ID, email address, and basic
                // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestIdToken("YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com")
                        .requestProfile()
                        .build();

                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
                GoogleSignInAccount acc = GoogleSignIn.getLastSignedInAccount(this);
                // The client is signed out only when no previously signed-in account is
                // remembered.
                if (acc == null) {
                    mGoogleSignInClient.signOut();
                }


                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                // The outcome comes back in onActivityResult under GOOGLE_SIGN_IN.
                startActivityForResult(signInIntent, GOOGLE_SIGN_IN);

                return true;
            } else if (action.equals("login_force")) {
                // Opens DevilActivity on a fixed screen id; this branch still falls through to
                // return false.
                Intent it = new Intent(LoginActivity.this, DevilActivity.class);
                it.putExtra("screen_id", "56560571");
                startActivity(it);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returned for unmatched actions and for login_force, and also after a caught exception.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent returnedIntent) {
        // Only JOIN_RESULT_OK closes this screen; any other join result leaves it open.
        if (requestCode == JoinActivity.JOIN_REQUEST) {
            // join
            if (resultCode == JoinActivity.JOIN_RESULT_OK) {
                setResult(LOGIN_RESULT_SUCCESS);
                finish();
            }
        } else if (requestCode == GOOGLE_SIGN_IN) {

            // getResult throws ApiException when sign-in did not succeed. That case is only
            // printed, with no alert shown.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(returnedIntent);
            try {
                // Google Sign In was successful
                GoogleSignInAccount account = task.getResult(ApiException.class);

                final String identifier = account.getId();
                final String email = account.getEmail();

                // The profile stays an empty string when the account has no photo.
                String url = "";
                if (account.getPhotoUrl() != null) {
                    url = account.getPhotoUrl().toString();
                }

                final String profile = url;


                final String name = account.getDisplayName();
                final String token = account.getIdToken();

                showIndicator();
                // Looks the user up by the Google account id; "r" true takes the login path.
                App.getInstance().checkMember("google", identifier, new App.Listener() {
                    @Override
                    public void onComplete(boolean success, JSONObject result) {
                        hideIndicator();
                        if (success) {
                            boolean rsp = result.optBoolean("r");

                            if (rsp) {
                                // 가입된 사용자니까 loginToken 을 받아오면 됨
                                App.getInstance().login("google", "no_need", token, new App.Listener() {
                                    @Override
                                    public void onComplete(boolean success, JSONObject result) {

                                        hideIndicator();
                                        if (success) {
                                            boolean rsp = result.optBoolean("r");
                                            if (rsp) {
                                                // The token from the reply is saved through App,
                                                // then read back and stored in Jevil under
                                                // x-access-token for later requests.
                                                String loginToken = result.optString("token");
                                                App.getInstance().saveLoginToken(loginToken);
                                                Jevil.save("x-access-token", App.getInstance().getLoginToken());

                                                Intent it = new Intent(LoginActivity.this, MainV2Activity.class);
                                                it.putExtra("screen_id", "56553391");

                                                // Only CLEAR_TOP is set here; the sign-up path in
                                                // JoinActivity also adds NEW_TASK.
                                                it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                startActivity(it);


                                                finish();
                                            } else {
                                                showAlert(result.optString("msg"));
                                            }
                                        } else {
                                            showAlert(result.optString("msg"));
                                        }

                                    }
                                });
                            } else {
                                hideIndicator();
                                // For an unregistered account, a short script runs in a new
                                // JevilCtx. Its completion callback, called whatever the success
                                // flag, fills param with the account details and opens the join
                                // screen.
                                JevilCtx ctx = new JevilCtx(getApplicationContext());
                                NativeObject param = new NativeObject();
                                try {
                                    ctx.code(LoginActivity.this, "let a = 1;", param, null, new JevilCtx.CodeComplete() {
                                        @Override
                                        public void complete(boolean success, String error) {
                                            JevilUtil.put(param, "a", "b");
                                            JevilUtil.put(param, "type", "google");
                                            JevilUtil.put(param, "email", email);
                                            JevilUtil.put(param, "name", name);
                                            JevilUtil.put(param, "identifier", identifier);
                                            JevilUtil.put(param, "profile", profile);

                                            JevilUtil.put(param, "token", token);

                                            Jevil.go("join", param);
                                        }
                                    });
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        } else {
                            hideIndicator();
                            // A failed member check shows the server's msg.
                            showAlert(result.optString("msg"));
                        }

                    }
                });




            } catch (ApiException e) {
                e.printStackTrace();
            }

        } else {

            // Any other request code goes to the superclass.
            super.onActivityResult(requestCode, resultCode, returnedIntent);
        }
    }
}
