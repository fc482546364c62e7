/*
 * Forwards screen views and click events to the listener stored in DevilSdk.devilSdkGAListener
 * through one lazily created shared instance. Calls do nothing when no listener is set, and click
 * events are always reported under the default project id with the "click" type.
 */
package kr.co.ralnodor.devil;

import kr.co.ralnodor.devil.core.DevilSdk;

import org.json.JSONObject;

public class WildCardEventTracker {

    public static final String EVENT_TYPE_CLICK = "click";

    private static WildCardEventTracker instance;

    public static WildCardEventTracker getInstance() {
        if (instance == null) {
            instance = new WildCardEventTracker();
        }
        return instance;
    }

    public void onScreen(String projectId, String page, String title) {
        if (DevilSdk.devilSdkGAListener != null) {
            DevilSdk.devilSdkGAListener.onScreen(projectId, page, title);
        }
    }

    public void onClickEvent(String screenId, JSONObject meta) {
        if (DevilSdk.devilSdkGAListener != null) {
            String projectId = WildCardConstructor.getDefaultProjectId();
            DevilSdk.devilSdkGAListener.onEvent(projectId, EVENT_TYPE_CLICK, screenId, meta);
        }
    }
}
