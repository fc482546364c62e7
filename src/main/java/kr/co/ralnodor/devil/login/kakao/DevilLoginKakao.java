package kr.co.ralnodor.devil.login.kakao;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Singleton for Kakao login. The Kakao SDK is not part of this build, so no Kakao session can be
 * opened and every login reports a failed sign-in to its callback.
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

    /**
     * Like the other providers, the result arrives after the call returns, on the main thread.
     */
    public void loginKakao(Activity activity, final DevilLoginKakaoCallback callback)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(false, "Kakao login is not available in this app", new JSONObject());
            }
        });
    }
}
