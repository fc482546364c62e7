/*
 * Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves. There is no
 * Naver account behind it: nobody is signed in, so a login ends cancelled by the user and there is no token.
 */
package com.navercorp.nid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.navercorp.nid.oauth.OAuthLoginCallback;

/** Naver sign-in: the app's client keys, the login page and the signed-in account's token. */
public class NaverIdLoginSDK {
    public static final NaverIdLoginSDK INSTANCE = new NaverIdLoginSDK();

    private String clientId;
    private String accessToken;

    public void initialize(Context context, String clientId, String clientSecret, String clientName) {
        this.clientId = clientId;
    }

    /** Naver's login page; with nobody signing in there, the user leaves it. Answers on the main thread. */
    public void authenticate(Context context, OAuthLoginCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (clientId == null) {
                callback.onError(-1, "not initialized");
            } else {
                callback.onFailure(-1, "user_cancel");
            }
        });
    }

    public String getAccessToken() {
        return accessToken;
    }
}
