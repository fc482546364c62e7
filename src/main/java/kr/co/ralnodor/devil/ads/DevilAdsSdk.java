/*
 * Registers JevilAds as a script object with DevilSdk, then passes the given context to
 * DevilAds.init.
 */
package kr.co.ralnodor.devil.ads;

import android.content.Context;

import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilAdsSdk {
    public static void init(Context context) {
        DevilSdk.addCustomJevil(JevilAds.class);
        DevilAds.init(context);
    }
}
