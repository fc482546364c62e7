/*
 * Provides the floating developer button and the device log pipeline. log keeps the most recent
 * 100 entries in a static list. When this device's ANDROID_ID appears in the project's
 * device_log_udid_list, it schedules a debounced upload through sendLog. construct overlays the
 * button on an activity: a tap either reloads the project or opens a menu of built-in actions and
 * project-defined scripts, and a long press goes to the menu path. reload re-initializes the
 * project online and restarts the activity with its screen_id and data extras, and
 * updateDebugViewCondition switches debug mode on for qualifying devices.
 */
package kr.co.ralnodor.devil.core.debug;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class DebugView extends FrameLayout {
    public interface DebugViewListener {
        public void onSourceClick(Activity activity, String fileName);
    }

    static DebugViewListener listener;

    /**
     * Categories whose names are stored as the type string of each log entry.
     */
    public enum TYPE {
        SCREEN, REQUEST, RESPONSE, BILL, BLE, NFC, MQTT, ADS, CUSTOM, EDIT_IMAGE
    };

    /**
     * Holds the most recent log entries. sendLog uploads the whole list each time it runs.
     */
    public static List<JSONObject> logList = new ArrayList<>();
    /**
     * Timestamps carry milliseconds, so entries logged within the same second still show their
     * order.
     */
    private static SimpleDateFormat sf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");

    public static void clearLog(){
        logList.clear();
    }

    /**
     * Each entry wraps the caller's object together with type, title and reg_date. Once the list
     * passes 100 entries the oldest is removed, so the 101st call drops the first entry. An upload
     * is scheduled only on target devices.
     */
    public static void log(TYPE type, String title, JSONObject log){
        try {
            JSONObject o = new JSONObject();
            o.put("type", type.toString());
            o.put("title", title);
            o.put("log", log);

            o.put("reg_date", sf.format(new Date()));

            logList.add(o);
            if (logList.size() > 100) logList.remove(0);

            if(checkLogTarget()){
                post();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * new Handler() binds to the looper of the thread that first loads this class, so the delayed
     * upload runs on that thread.
     */
    static Handler handler = new Handler();
    static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendLog(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Debounces uploads: each call cancels the pending run and reschedules it 3000 ms out. For
     * example, logs arriving 1 s apart are sent once, 3 s after the last one.
     */
    public static void post(){
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 3000);
    }

    /**
     * Compares this device's ANDROID_ID with the udid of each entry. A missing list or no match
     * gives false.
     */
    public static boolean checkLogTarget(){
        Context context = JevilInstance.getCurrentInstance().getActivity().getApplicationContext();
        final String uuid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        JSONArray list = WildCardConstructor.getInstance().getProject().optJSONArray("device_log_udid_list");
        boolean target = false;
        for(int i=0; list != null && i<list.length(); i++){
            JSONObject o = list.optJSONObject(i);
            if(o.optString("udid").equals(uuid)){
                target = true;
            }
        }

        return target;
    }

    /**
     * Sends the full buffer, not only new entries, and leaves the buffer in place afterwards.
     * developerToast only decides whether a toast is shown once the server responds.
     */
    public static void sendLog(final boolean developerToast){
        try {
            Map<String, String> headers = new HashMap<>();

            Context context = JevilInstance.getCurrentInstance().getActivity().getApplicationContext();
            SharedPreferences prefs = context.getSharedPreferences ("pref", Context.MODE_PRIVATE);

            // The token is read from the private pref store. If it is absent, the header value is
            // null.
            String accessTokenKey = "x-access-token_1605234988599";
            String accessToken = prefs.getString(accessTokenKey, null);

            headers.put("x-access-token", accessToken);

            JSONObject body = new JSONObject();
            body.put("udid", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
            body.put("project_id", WildCardConstructor.defaultProjectId);

            JSONArray list = new JSONArray();
            for(JSONObject l : logList){
                // The id is written onto the buffered object itself, so an entry sent more than
                // once keeps the same log_udid.
                if(!l.has("log_udid")) l.put("log_udid", UUID.randomUUID().toString());
                list.put(l);
            }

            body.put("list", list);

            final String url = "https://console-api.example/api/device/log";
            WildCardConstructor.networkImageLoader.onHttpPost(url, headers, body, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject response) {
                    long now = System.currentTimeMillis();
                    if(developerToast) {
                        Jevil.toast("로그 전송 대상자입니다");
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Inflates the layout into a new DebugView and adds it to the activity's root FrameLayout,
     * above the content. It is anchored bottom-right, 90 dp up and 20 dp in, with dp converted to
     * pixels using the screen density.
     */
    public static void construct(final Activity activity){
        final DebugView debugView = new DebugView(activity);
        LayoutInflater.from(activity).inflate(R.layout.devil_debug_button, debugView);
        debugView.setTag("debugView");

        FrameLayout rootView = (FrameLayout) activity.findViewById(android.R.id.content).getRootView();

        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.CENTER|Gravity.RIGHT|Gravity.BOTTOM;
        param.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, activity.getResources().getDisplayMetrics());
        param.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, activity.getResources().getDisplayMetrics());

        rootView.addView(debugView, param);
        // Only the icon gets listeners; the wrapper is left non-clickable.
        debugView.setClickable(false);

        debugView.findViewById(R.id.devil_icon).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no project dev menu, a tap reloads at once. Otherwise it shows the same
                // menu as a long press.
                JSONArray devMenuList = WildCardConstructor.getInstance().getProject().optJSONArray("dev_menu_list");
                if(devMenuList == null || devMenuList.length() == 0) {
                    reload(activity);
                }else{
                    debugView.longClick(activity);
                }
            }
        });

        debugView.findViewById(R.id.devil_icon).setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                debugView.longClick(activity);
                // Consumed, so the click listener does not also run on release.
                return true;
            }
        });

    }

    private static long start = System.currentTimeMillis();
    static public void timeStamp(String str) {
    }

    public DebugView(Context context) {
        super(context);
    }

    public DebugView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void reload(Activity activity){
        reload(activity, null);
    }

    final static String TIME_STAMP = "DEVIL_TIME_STAMP";
    /**
     * The completion handler runs whatever the result of the online initialization. Saved host and
     * web_host overrides, keyed by the project id plus _HOST or _WEB_HOST, are put back into the
     * project. Then the activity finishes and a new one of the same class starts.
     */
    public static void reload(final Activity activity, final ReloadCallback callback){
        final DevilActivity devilActivity = (DevilActivity)activity;
        devilActivity.showIndicator();
        WildCardConstructor.getInstance().initWithOnLine(activity, WildCardConstructor.defaultProjectId, new WildCardConstructor.InitComplete(){
            @Override
            public void onComplete(boolean result) {
                devilActivity.hideIndicator();
                try {
                    String host_key = WildCardConstructor.defaultProjectId + "_HOST";
                    String web_host_key = WildCardConstructor.defaultProjectId + "_WEB_HOST";
                    SharedPreferences prefs = activity.getSharedPreferences ("pref", Context.MODE_PRIVATE);
                    String host = prefs.getString(host_key, null);
                    String web_host = prefs.getString(web_host_key, null);
                    if(host != null) WildCardConstructor.getInstance().getProject().put("host", host);
                    if(web_host != null) WildCardConstructor.getInstance().getProject().put("web_host", web_host);

                    String screenId = devilActivity.getIntent().getStringExtra("screen_id");
                    String data = devilActivity.getIntent().getStringExtra("data");

                    // Only screen_id and data are carried over; other extras of the old intent are
                    // not copied.
                    Intent intent = new Intent(activity, activity.getClass());
                    intent.putExtra("screen_id", screenId);
                    if(data != null) intent.putExtra("data", data);

                    activity.finish();
                    activity.startActivity(intent);

                    if(callback != null){
                        // The callback runs on the main looper 1000 ms after the new activity is
                        // started.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    callback.onComplete();
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        }, 1000);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Menu order is Reload, Debug View, then each dev_menu_list entry. For those entries the name
     * serves as both id and text, and the script is kept on the item.
     */
    public void longClick(final Activity activity){
        final JSONArray items = new JSONArray();

        JSONArray devMenuList = WildCardConstructor.getInstance().getProject().optJSONArray("dev_menu_list");

        JSONObject options = new JSONObject();

        try {
            // A missing or empty dev menu opens DebugViewActivity directly, with no dialog.
            if(devMenuList == null || devMenuList.length() == 0){
                activity.startActivity(new Intent(activity, DebugViewActivity.class));
                return;
            }

            items.put(new JSONObject().put("id", "Reload").put("text", "Reload"));
            items.put(new JSONObject().put("id", "Debug View").put("text", "Debug View"));

            for (int i = 0; i < devMenuList.length(); i++) {
                String name = devMenuList.optJSONObject(i).optString("name");
                String script = devMenuList.optJSONObject(i).optString("script");
                items.put(new JSONObject().put("id", name).put("text", name).put("script", script));
            }

            // The dialog options name id and text as the key and value fields and point the dialog
            // at the icon's parent view.
            ImageView devilIcon = activity.findViewById(R.id.devil_icon);
            options
                    .put("show", "point")
                    .put("key", "id")
                    .put("value", "text")
                    .put("view", devilIcon.getParent());
        } catch (Exception e) {
            e.printStackTrace();
        }

        new DevilSelectDialog(JevilInstance.getCurrentInstance().getActivity(), items, options, new DevilSelectDialog.SelectListener() {
            @Override
            public void onSelect(int index, String value) {
                try {
                    // Built-ins are matched by value, so a dev menu entry named Reload or Debug
                    // View triggers the built-in action instead of its script.
                    if(value.equals("Reload")){
                        reload(activity);
                        return;
                    }

                    if(value.equals("Debug View")){
                        Intent intent = new Intent(activity, DebugViewActivity.class);
                        activity.startActivity(intent);
                        return;
                    }

                    // index counts the two built-ins, so dev_menu_list entry i is at items index i
                    // + 2.
                    String code = items.optJSONObject(index).optString("script");

                    DevilActivity devilActivity = (DevilActivity)activity;

                    // The script runs with the activity's data and the current instance's meta,
                    // and nothing is done on completion.
                    devilActivity.getJevil().code(activity, code, devilActivity.data, JevilInstance.getCurrentInstance().getMeta(), new JevilCtx.CodeComplete() {
                        @Override
                        public void complete(boolean result, String message) {

                        }
                    });
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        }).show();
    }

    public static void resetTimeStamp(){
        start = System.currentTimeMillis();
    }

    public static void setListener(DebugViewListener l) {
        listener = l;
    }

    /**
     * Turns debug mode on when the app has one particular package name, when the stored UDID is
     * listed in debug_view_udid_list, or when a DEBUG value is stored. This method never turns
     * debug mode off.
     */
    public static void updateDebugViewCondition(Context context){
        boolean target = false;
        JSONArray list = WildCardConstructor.getInstance().getProject().optJSONArray("debug_view_udid_list");
        // Uses the UDID stored in Jevil, not the ANDROID_ID that checkLogTarget compares.
        final String uuid = Jevil.get("UDID");

        for(int i=0; list != null && i<list.length(); i++){
            JSONObject o = list.optJSONObject(i);
            if(uuid.equals(o.optString("udid"))){
                target = true;
            }
        }

        if(context.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer")){
            DevilSdk.setDebug(true);
        }else if(target){
            DevilSdk.setDebug(true);
        }else if(Jevil.get("DEBUG") != null){
            DevilSdk.setDebug(true);
        }

    }

    /**
     * reload calls this about a second after the activity restarts.
     */
    public interface ReloadCallback{
        public void onComplete();
    }
}
