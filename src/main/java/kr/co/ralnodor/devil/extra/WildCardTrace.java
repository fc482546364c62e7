package kr.co.ralnodor.devil.extra;

import android.util.Log;

/**
 * Logs exceptions the WildCard builder catches and goes on from.
 */
public class WildCardTrace {
    private static final String TAG = "WildCard";

    public static void e(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
