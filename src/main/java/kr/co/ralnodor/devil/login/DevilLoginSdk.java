package kr.co.ralnodor.devil.login;

import android.content.Context;

import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.login.javascript.JevilLogin;

public class DevilLoginSdk {
    /**
     * Registers JevilLogin for scripts and hooks each provider into the activity result and
     * destroy callbacks.
     */
    public static void init(Context context) {
        DevilSdk.addCustomJevil(JevilLogin.class);

        DevilLoginGoogle.init(context);
        DevilLoginFacebook.init(context);
        DevilLoginNaver.init(context);
    }
}
