/*
 * Registers JevilWebRtc with the core SDK, so scripts can call its static functions.
 */
package kr.co.ralnodor.devil.webrtc;

import android.content.Context;

import kr.co.ralnodor.devil.core.DevilSdk;

public class DevilWebRtcSdk {

    public static void init(Context context) {

        DevilSdk.addCustomJevil(JevilWebRtc.class);
    }
}
