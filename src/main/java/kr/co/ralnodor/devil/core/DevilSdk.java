package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.provider.Settings;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.DefaultTextSizeChange;
import kr.co.ralnodor.devil.DefaultTextSizeChangeForTablet;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

import org.json.JSONObject;

/**
 * Static entry of the SDK: app-wide settings and callbacks, the screen class registry, the custom
 * Jevil classes, and start(), which loads a project and opens its first screen.
 */
public class DevilSdk {

    public static DevilSdkGAListener devilSdkGAListener;
    static DevilSdkGoogleAdsListener devilSdkGoogleAdsListener;
    static DevilLoadingDialogCallback devilLoadingDialogCallback;
    static Context appContext;
    static boolean appFullScreen;
    static boolean debug;
    static int notificationIconResource;
    static Class<?> firstActivity;
    static Map<String, Class<?>> screenActivityMap = new HashMap<>();
    static List<Class> customJevil = new ArrayList<>();
    static List<OnActivityResult> customActivityResult = new ArrayList<>();
    static List<OnActivityDestory> activityDestoryCallbacks = new ArrayList<>();

    public interface DevilSdkGAListener {
        void onScreen(String projectId, String screenId, String screenName);
        void onEvent(String projectId, String action, String label, JSONObject data);
    }

    public interface DevilSdkGoogleAdsListener {
        View createBanner(String bannerId);
    }

    public interface DevilSdkStartComplete {
        void onComplete(boolean success);
    }

    public interface OnActivityDestory {
        void onDestory(Activity activity);
    }

    /**
     * Returns true when the result was consumed.
     */
    public interface OnActivityResult {
        boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    }

    public interface DevilLoadingDialogCallback {
        DevilLoadingDialog getLoading(Activity activity);
    }

    /**
     * Keeps the application context, marks tablets for block selection, sets the text size tables
     * for the device and takes full screen mode from the app theme's windowFullscreen.
     */
    public static void init(Application app) {
        appContext = app.getApplicationContext();
        WildCardConstructor.IS_TABLET = WildCardUtil.isTablet(app);
        WildCardConstructor.setTextProcessCallback(WildCardConstructor.IS_TABLET ? new DefaultTextSizeChangeForTablet() : new DefaultTextSizeChange());
        TypedArray a = app.getTheme().obtainStyledAttributes(new int[]{android.R.attr.windowFullscreen});
        appFullScreen = a.getBoolean(0, false);
        a.recycle();
    }

    public static boolean getAppFullScreen() {
        return appFullScreen;
    }

    /**
     * True while the device's auto-rotate setting is on.
     */
    public static boolean isAutoChangeOrientation() {
        return Settings.System.getInt(appContext.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static void setDebug(boolean pDebug) {
        debug = pDebug;
    }

    public static void setFirstActivity(Class<?> pFirstActivity) {
        firstActivity = pFirstActivity;
    }

    public static Class<?> getFirstActivity() {
        return firstActivity;
    }

    /**
     * The class screens return to when the project data is gone: the app's first activity, which
     * loads the project again.
     */
    public static Class<?> get_class() {
        return firstActivity;
    }

    /**
     * The one host setting: when the system property "devil.host" is set (for example
     * http://127.0.0.1:8080), every http(s) server the code names is reached there instead, such
     * as the stand-in server of stubs/; without it the URL stays as given.
     */
    public static String url(String pUrl) {
        String host = System.getProperty("devil.host");
        if (host == null || pUrl == null || !pUrl.matches("(?i)https?://.*") || pUrl.startsWith(host)) {
            return pUrl;
        }
        int path = pUrl.indexOf('/', pUrl.indexOf("//") + 2);
        return host + (path < 0 ? "" : pUrl.substring(path));
    }

    public static void setNotificationIconResource(int pResource) {
        notificationIconResource = pResource;
    }

    public static int getNotificationIconResource() {
        return notificationIconResource;
    }

    public static void registScreenActivity(String pScreenName, Class<?> pActivityClass) {
        screenActivityMap.put(pScreenName, pActivityClass);
    }

    public static Class<?> getRegisteredScreenClassOrDevil(String pScreenName) {
        Class<?> cls = screenActivityMap.get(pScreenName);
        return cls != null ? cls : DevilActivity.class;
    }

    /**
     * Classes defined in every new script scope next to Jevil (see JevilCtx).
     */
    public static void addCustomJevil(Class pClass) {
        customJevil.add(pClass);
    }

    public static List<Class> getCustomJevil() {
        return customJevil;
    }

    public static void addActivityResultCallback(OnActivityResult pOnActivityResult) {
        customActivityResult.add(pOnActivityResult);
    }

    public static List<OnActivityResult> getCustomActivityResult() {
        return customActivityResult;
    }

    /**
     * Called by DevilActivity.onDestroy for every screen that closes.
     */
    public static void addActivityDestoryCallback(OnActivityDestory pOnActivityDestory) {
        activityDestoryCallbacks.add(pOnActivityDestory);
    }

    public static void setDevilSdkGAListener(DevilSdkGAListener pListener) {
        devilSdkGAListener = pListener;
    }

    public static void setDevilSdkGoogleAdsListener(DevilSdkGoogleAdsListener pListener) {
        devilSdkGoogleAdsListener = pListener;
    }

    /**
     * The app's banner factory, used by the ads market component.
     */
    public static DevilSdkGoogleAdsListener getDevilSdkGoogleAdsListener() {
        return devilSdkGoogleAdsListener;
    }

    /**
     * Null unless a custom loading dialog factory is set; callers then build DevilLoadingDialog.
     */
    public static DevilLoadingDialogCallback getDevilLoadingDialogCallback() {
        return devilLoadingDialogCallback;
    }

    /**
     * Loads the project by id and opens its first screen in the class registered for its name,
     * DevilActivity by default.
     */
    public static void start(Activity pActivity, String pProjectId, DevilSdkStartComplete pComplete) {
        start(pActivity, pProjectId, null, null, null, pComplete);
    }

    /**
     * Loads the project (pVersion given: that published version, else the current one by id),
     * sets pBaseUrl as the project's host when given, then opens the first (splash) screen in
     * pActivityClass. pComplete gets false, and no screen opens, when loading fails.
     */
    public static void start(final Activity pActivity, String pProjectId, String pVersion, final Class<?> pActivityClass, final String pBaseUrl, final DevilSdkStartComplete pComplete) {
        WildCardConstructor.InitComplete initComplete = new WildCardConstructor.InitComplete() {
            @Override
            public void onComplete(boolean success) {
                if (success) {
                    try {
                        if (pBaseUrl != null) {
                            WildCardConstructor.getInstance().getProject().put("host", pBaseUrl);
                        }
                        String screenId = WildCardConstructor.getInstance().getFirstScreenId();
                        Class<?> cls = pActivityClass != null ? pActivityClass : getRegisteredScreenClassOrDevil(WildCardConstructor.getInstance().getScreen(screenId).optString("name"));
                        Intent intent = new Intent(pActivity, cls);
                        intent.putExtra("screen_id", screenId);
                        pActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        success = false;
                    }
                }
                pComplete.onComplete(success);
            }
        };
        if (pVersion == null) {
            WildCardConstructor.getInstance(pProjectId).initWithOnLine(pActivity, pProjectId, initComplete);
        } else {
            WildCardConstructor.getInstance(pProjectId).initWithOnLine(pActivity, pProjectId, pVersion, initComplete);
        }
    }
}
