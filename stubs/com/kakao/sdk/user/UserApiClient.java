/*
 * Stand-in for the Kakao login SDK (com.kakao.sdk:v2-user), which no registry here serves. There is no
 * Kakao account behind it: nobody is signed in, so a login ends cancelled by the user and no user is found.
 */
package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.common.model.ClientError;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/** The user API: signs a Kakao account in and reads the signed-in user. Answers come on the main thread. */
public class UserApiClient {
    private static final UserApiClient instance = new UserApiClient();

    public static UserApiClient getInstance() {
        return instance;
    }

    /** Kakao's account login page; with nobody signing in there, the user leaves it. */
    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        answer(callback, new ClientError("user cancelled"));
    }

    /** The signed-in user; there is none without a token. */
    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        answer(callback, new ClientError("token not found"));
    }

    private static <T> void answer(Function2<? super T, ? super Throwable, Unit> callback, Throwable error) {
        new Handler(Looper.getMainLooper()).post(() -> callback.invoke(null, error));
    }
}
