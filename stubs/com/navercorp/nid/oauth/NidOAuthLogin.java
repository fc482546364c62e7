/*
 * Stand-in for the Naver login SDK (com.navercorp.nid:oauth), which no registry here serves. There is no
 * Naver account behind it: nobody is signed in, so a login ends cancelled by the user and there is no token.
 */
package com.navercorp.nid.oauth;

import android.os.Handler;
import android.os.Looper;

import com.navercorp.nid.NaverIdLoginSDK;
import com.navercorp.nid.profile.NidProfileCallback;
import com.navercorp.nid.profile.data.NidProfileResponse;

/** The signed-in account's API calls. */
public class NidOAuthLogin {
    /** The profile of the signed-in user; without a token the server refuses it. Answers on the main thread. */
    public void callProfileApi(NidProfileCallback<NidProfileResponse> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (NaverIdLoginSDK.INSTANCE.getAccessToken() == null) {
                callback.onFailure(401, "Authentication failed");
            }
        });
    }
}
