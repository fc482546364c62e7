package kr.co.ralnodor.devil.extra;

import android.content.res.Resources;

/**
 * Physical screen size and status bar height in pixels, read from the system resources so no
 * Context is needed. Values follow the current orientation.
 */
public class FlexScreen {
    private static FlexScreen instance;

    public static FlexScreen getInstance() {
        if (instance == null) {
            instance = new FlexScreen();
        }
        return instance;
    }

    public int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    /**
     * The platform's status_bar_height dimension, or 0 when the platform does not define it.
     */
    public int getStatusBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
