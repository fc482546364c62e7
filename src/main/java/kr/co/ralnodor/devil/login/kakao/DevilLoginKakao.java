/*
 * Kakao login runs in two asynchronous steps: loginWithKakaoAccount returns a token, and only
 * after it succeeds does me() read the user, whose fields are combined with that token. A failure
 * in either step reaches the callback as false, the error's text and an empty object. The
 * singleton is created on the first getInstance call and holds no state.
 */
package kr.co.ralnodor.devil.login.kakao;

import android.app.Activity;

import com.kakao.sdk.user.UserApiClient;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;

import org.json.JSONObject;

import kotlin.Unit;

/**
 * Singleton for Kakao login: signs in with the Kakao account, then reads the user and hands the same
 * fields as the other providers to the callback.
 */
public class DevilLoginKakao {
    private static DevilLoginKakao instance = null;

    public static DevilLoginKakao getInstance()
    {
        if(instance == null)
        {
            instance = new DevilLoginKakao();
        }
        return instance;
    }

    public interface DevilLoginKakaoCallback
    {
        void onComplete(boolean result, String msg, JSONObject data);
    }

    public void loginKakao(Activity activity, final DevilLoginKakaoCallback callback)
    {
        // Each lambda returns Unit.INSTANCE because the Kakao SDK callbacks are Kotlin functions
        // returning Unit.
        UserApiClient.getInstance().loginWithKakaoAccount(activity, (token, error) -> {
            if (error != null) {
                callback.onComplete(false, error.toString(), new JSONObject());
                return Unit.INSTANCE;
            }
            UserApiClient.getInstance().me((user, meError) -> {
                try {
                    if (meError != null) {
                        // Rethrowing sends a failed user request through the same catch as JSON
                        // errors, so both end as onComplete(false, error text, empty object).
                        throw meError;
                    }
                    Account account = user.getKakaoAccount();
                    // A null account or profile leaves email or name null, and org.json's put with
                    // a null value drops the key.
                    Profile profile = account != null ? account.getProfile() : null;
                    // gender and age are always empty strings, and identifier is the numeric user
                    // id as text.
                    JSONObject newObj = new JSONObject()
                            .put("type", "kakao")
                            .put("email", account != null ? account.getEmail() : null)
                            .put("name", profile != null ? profile.getNickname() : null)
                            .put("gender", "")
                            .put("age", "")
                            .put("identifier", String.valueOf(user.getId()))
                            .put("token", token.getAccessToken());
                    // "profile" is present only when an image URL exists.
                    if (profile != null && profile.getProfileImageUrl() != null) newObj.put("profile", profile.getProfileImageUrl());
                    callback.onComplete(true, null, newObj);
                } catch (Throwable e) {
                    callback.onComplete(false, e.toString(), new JSONObject());
                }
                return Unit.INSTANCE;
            });
            return Unit.INSTANCE;
        });
    }
}
