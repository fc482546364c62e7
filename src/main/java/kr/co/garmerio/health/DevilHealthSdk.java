/*
 * Registers Jevilhealth with DevilSdk and then passes the context to DevilHealth.init.
 */
package kr.co.garmerio.health;

import android.content.Context;

import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilHealthSdk {

    public static void init(Context context) {
        DevilSdk.addCustomJevil(Jevilhealth.class);

        DevilHealth.init(context);
    }
}
