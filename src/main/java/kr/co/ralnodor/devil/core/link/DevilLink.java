/*
 * Builds shareable deep links, routes deep-link URLs to screens, and shows push messages either as
 * system notifications or as in-app dialogs and toasts. create fills in a relative or project-less
 * "url", checks the required fields, and passes the finished parameters to the handler installed
 * with setDevilLinkApplicationHandler. parseIntent moves a launch URL from an incoming intent into
 * a single preference slot. consumeStandardReserveUrl later pops that URL and routes it through
 * standardUrlProcess, so the intent must be parsed before the URL is consumed. remotePush decides
 * whether a message is shown from its "show" mode and whether the app is in the foreground. Its
 * tap intents carry the URL back into that same parseIntent path.
 */
package kr.co.ralnodor.devil.core.link;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;
import java.util.Map;

import kr.co.ralnodor.devil.MappingSyntaxInterpreter;
import kr.co.ralnodor.devil.R;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.camera.DevilQrCameraActivity;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.ani.DevilAlphaAnimation;
import kr.co.ralnodor.devil.core.ani.YMoveAnimation;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilCtx;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.javascript.JevilUtil;
import kr.co.ralnodor.devil.core.javascript.RhinoUtil;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONObject;
import org.mozilla.javascript.NativeObject;

/**
 * Used as a process-wide singleton whose only mutable state is the link handler; the reserved URL
 * lives in shared preferences, not in this object.
 */
public class DevilLink {

    /**
     * Preference key of the single reserved-URL slot in the "pref" file; setReserveUrl overwrites
     * it, so only the most recent URL is kept.
     */
    private final String DEVIL_LINK = "DEVIL_LINK";

    /**
     * Receives create's outcome; the checks in create report failures as an object with "r" false
     * and a "msg" naming the problem.
     */
    public interface DevilLinkCallback {

        void onComplete(JSONObject r);
    }

    /**
     * Implemented by the host app to build the actual link; create hands it the completed param
     * object and the caller's callback unchanged.
     */
    public interface DevilLinkApplicationHandler {

        void createFirebaseDynamicLink(JSONObject link, DevilLinkCallback callback);
    }

    /**
     * Null until setDevilLinkApplicationHandler runs; while null, create reports an error result
     * instead of building a link.
     */
    DevilLinkApplicationHandler devilLinkApplicationHandler;

    /*
     * singleton
     *
     **/
    private static DevilLink instance;

    /**
     * Created on first use and reused afterwards, so a handler set on it is seen by every later
     * caller.
     */
    public static DevilLink getInstance() {

        if (instance == null)
            instance = new DevilLink();

        return instance;
    }

    /*
     * create dynamic link
     *
     **/
    public void create(Context context, JSONObject param, DevilLinkCallback callback) {

        // Normalizes "url", checks the required fields in a fixed order, then delegates to the
        // handler. Each missing field is reported once through the callback, and the method
        // returns. An exception goes to DevilExceptionHandler without calling the callback.
        try {

            String url = param.optString("url");
            if (url.startsWith("/")) {
                // relative path: prepend the project's web host
                url = WildCardConstructor.getInstance().getProject().optString("web_host") + url;
                param.put("url", url);
            }

            Uri parsed = Uri.parse(url);

            if (parsed.getQueryParameter("project_id") == null) {
                // must have init params
                if (parsed.getQueryParameterNames().size() == 0) {
                    url = url + "?project_id=" + WildCardConstructor.getInstance().getDefaultProjectId();
                } else {
                    url = url + "&project_id=" + WildCardConstructor.getInstance().getDefaultProjectId();
                }

                param.put("url", url);

            }
            // With a null fallback, optString yields null only when the key is absent. So each of
            // these keys must be present in param, though an empty string value still passes.
            String dynamicLinksDomainURIPrefix = param.optString("prefix", null);
            String title = param.optString("title", null);
            String desc = param.optString("desc", null);
            String package_android = param.optString("package_android", null);
            String package_ios = param.optString("package_ios", null);

            if (url == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "url is missing"));
                return;
            }
            // The checks stop at the first missing field, so the caller learns about only one
            // missing key per call.
            if (dynamicLinksDomainURIPrefix == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "dynamicLinksDomainURIPrefix is missing"));
                return;
            }
            if (title == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "title is missing"));
                return;
            }
            if (desc == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "desc is missing"));
                return;
            }
            if (package_ios == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "package_ios is missing"));
                return;
            }
            if (package_android == null) {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "package_android is missing"));
                return;
            }

            if (devilLinkApplicationHandler != null) {

                // For one particular host package, the Android and iOS package names, the prefix
                // and the store id in param are overwritten before delegation, replacing whatever
                // the caller supplied.
                if (context.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer")) {
                    param.put("package_android", "kr.co.ralnodor.cloudjsonviewer");
                    param.put("package_ios", "kr.co.ralnodor.CloudJsonViewer");
                    param.put("prefix", DevilSdk.url("https://app-links.example"));
                    param.put("appstore_id", "APPSTORE_ID");
                }

                devilLinkApplicationHandler.createFirebaseDynamicLink(param, callback);
            } else {
                callback.onComplete(new JSONObject().put("r", false).put("msg", "DevilLink.devilLinkApplicationHandler is not set"));

            }
        } catch (Exception e) {

            DevilExceptionHandler.handle(e);
        }
    }

    /*
     *
     * 나중에 처리할 url을 저장
     *
     */
    public void setReserveUrl(Context context, String url) {
        // commit writes synchronously, so the URL is persisted before this returns.
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        pref.edit().putString(DEVIL_LINK, url).commit();
    }

    /**
     * Reads without clearing; returns null when nothing is reserved.
     */
    public String getReserveUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return pref.getString(DEVIL_LINK, null);
    }

    /**
     * Read-then-remove, so a reserved URL is handed out once; returns null if the slot was empty.
     */
    public String popReserveUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        String url = pref.getString(DEVIL_LINK, null);
        pref.edit().remove(DEVIL_LINK).commit();
        return url;
    }

    /**
     * 기본 유니버셜 링크 처리
     * devil-link
     *
     * @param url
     */
    public boolean standardUrlProcess(String url) {

        // Routes by the first path segment and ignores scheme and host. "/screen/X" opens screen
        // X, "/replaceScreen/X" replaces the current screen with X, and "/rootScreen/X" makes X
        // the root. In each case the query parameters become the screen's data object, e.g.
        // ".../screen/detail?id=3" opens detail with id 3.
        if (url != null) {
            try {

                Uri uri = Uri.parse(url);

                // A leading "/" makes segs[0] empty, so segs[1] is the type and segs[2] the screen
                // name. A path with too few segments throws, and the method returns false.
                String[] segs = uri.getPath().split("/");

                String type = segs[1];

                if (type.equals("screen")) {

                    Jevil.go(segs[2], RhinoUtil.toNativeObject(DevilUtil.queryToJsonObject(uri)));
                } else if (type.equals("replaceScreen")) {

                    Jevil.replaceScreen(segs[2], RhinoUtil.toNativeObject(DevilUtil.queryToJsonObject(uri)));
                } else if (type.equals("rootScreen")) {

                    Jevil.rootScreen(segs[2], RhinoUtil.toNativeObject(DevilUtil.queryToJsonObject(uri)));
                }
                // Also true for a parsable path whose type matches none of the three, even though
                // no navigation happened.
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached for a null URL or any failure while parsing or navigating.
        return false;
    }

    /*
     * 임시 저장된 Url을 즉시 표준 네비게이션 프로세스로 처리
     */
    public boolean consumeStandardReserveUrl(Context context) {
        // The URL is popped before routing, so it is cleared even when routing fails; an empty
        // slot passes null and yields false.
        try {

            return standardUrlProcess(popReserveUrl(context));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void setDevilLinkApplicationHandler(DevilLinkApplicationHandler devilLinkApplicationHandler) {

        // Replaces any earlier handler; setting null makes create report the handler as missing.
        this.devilLinkApplicationHandler = devilLinkApplicationHandler;

    }

    public void localPush(Context context, JSONObject localPush) {
        // Posts a system notification from localPush's fields. Tapping it starts the first
        // activity in a fresh task with "url" and the default project id as extras, which
        // parseIntent can then reserve.
        try {
            String title = localPush.optString("title");
            // msgId defaults to 0. It serves as both the PendingIntent request code and the
            // notification id, so pushes with the same id replace each other, and
            // FLAG_UPDATE_CURRENT refreshes the stored extras.
            int msgId = localPush.optInt("msgId");
            String url = localPush.optString("url");
            String msg = localPush.optString("msg");
            String imageUrl = localPush.optString("imageUrl");

            Intent intent = new Intent(context, DevilSdk.getFirstActivity());
            // NEW_TASK lets a non-activity context start the activity; CLEAR_TASK leaves the first
            // activity alone in its task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);

            intent.putExtra("url", url);
            intent.putExtra("project_id", WildCardConstructor.defaultProjectId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, msgId,  intent,  PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // Notification Channel 생성
            String channelName = "Push Message";
            String channelDescription = "Push Message";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Re-registering the "normal" channel on each call is allowed, but the platform keeps
            // the importance from the channel's first creation.
            NotificationChannel channel = new NotificationChannel("normal", channelName, importance);
            channel.setDescription(channelDescription);

// Notification Channel 등록
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(channel);


            // Icon and color come from the app's manifest meta-data. The color value is used as a
            // string resource id whose text must be a color such as "#RRGGBB"; otherwise
            // parseColor throws and no notification is posted.
            int notificationIcon = DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_icon");
            int notificationColor = DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_color");

            int notificationColorInt = Color.parseColor(context.getString(notificationColor));

            if (imageUrl == null) {

                // BigTextStyle shows the whole message when expanded, and auto-cancel dismisses
                // the notification once it is tapped.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "normal")
                        .setContentTitle(title)
                        .setColorized(true).setColor(notificationColorInt)
                        .setSmallIcon(notificationIcon)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);


                // id 값을 사용해서 알림을 전송한다.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(msgId, builder.build());

            } else {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "normal")
                        .setContentTitle(title)
                        .setColorized(true).setColor(notificationColorInt)
                        .setSmallIcon(notificationIcon)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_HIGH);


                // id 값을 사용해서 알림을 전송한다.
                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                notificationManagerCompat.notify(msgId, builder.build());

            }


        } catch (Exception e) {
            // Any failure, such as an unparsable color, ends here with no notification shown.
            DevilExceptionHandler.handle(e);
        }

    }


    public boolean parseIntent(Context context, Intent intent) {
        // Prefers the "url" extra over the intent's data string. The consumed value is removed
        // from the intent so that parsing the same intent again does not reserve it twice. Returns
        // false for a null intent or when neither value is present.
        if (intent != null && intent.getStringExtra("url") != null) {
            setReserveUrl(context, intent.getStringExtra("url"));

            // then, remove url from extra
            intent.removeExtra("url");
            return true;

        } else if (intent != null && intent.getDataString() != null) {
            setReserveUrl(context, intent.getDataString());

            // then set Data null
            intent.setData(null);
            return true;

        }

        return false;
    }

    /**
     * 푸시 표시 조건 검사
     */
    public boolean checkCond(JSONObject jsonObject) {

        // Starts as true and only ever turns false; keys absent from jsonObject impose no
        // condition, so an empty object always passes.
        boolean show = true;


        // screen_name must equal the current DevilActivity's screen name exactly. A missing
        // instance, a missing activity, or an activity that is not a DevilActivity all count as a
        // mismatch.
        if (jsonObject.has("screen_name")) {
            // 현재 스크린 이름을 알 수 없거나, 일치하지 않으면 false
            Activity currentActivity = JevilInstance.getCurrentInstance() != null && JevilInstance.getCurrentInstance().getActivity() != null ? JevilInstance.getCurrentInstance().getActivity() : null;
            if (currentActivity == null) {
                show = false;
            } else if (!(currentActivity instanceof DevilActivity)
                    || !((DevilActivity) currentActivity).getScreenName().equals(jsonObject.optString("screen_name"))) {
                show = false;
            }
        }

        // The expression is evaluated against the current instance's data; when that data is null,
        // the condition fails.
        if (jsonObject.has("data_condition")) {

            if (JevilInstance.getCurrentInstance().getData() != null) {
                if (MappingSyntaxInterpreter.ifexpression(jsonObject.optString("data_condition"), JevilInstance.getCurrentInstance().getData())) {
                } else {
                    show = false;
                }
            } else {
                show = false;
            }
        }

        return show;
    }

    /**
     * Decides whether and how to surface a remote message. remoteData chooses the display mode,
     * then either a system notification is posted whose tap reopens the first activity, or, for
     * "inapp" messages, an in-app dialog or toast is shown on the main thread.
     */
    public void remotePush(Context context, int pushId, String title, String body, Uri pictureUrl, Uri sound, Integer importance, String channelId, Map<String, String> remoteData) {
        try {

            // Every key of the JSON "extra" string is merged into remoteData, overriding
            // same-named entries, so "extra" can set show, url, action and the rest. Values go in
            // as strings, e.g. a boolean false becomes "false".
            if (remoteData.get("extra") != null) {
                String extra = remoteData.get("extra");
                JSONObject extraJson = new JSONObject(extra);
                Iterator<String> keysItr = extraJson.keys();
                while (keysItr.hasNext()) {
                    String key = keysItr.next();
                    remoteData.put(key, extraJson.optString(key));
                }
            }

            // Only the exact string "true" routes the message to the in-app path instead of a
            // system notification.
            boolean editorTest = "true".equals(remoteData.get("inapp"));

            String show = remoteData.get("show") != null ? remoteData.get("show") : "force";

            String action = remoteData.get("action") != null ? remoteData.get("action") : "first";

            String projectId = remoteData.get("project_id");

            JSONObject cond = new JSONObject();

            if (remoteData.get("cond") != null) {
                cond = new JSONObject(remoteData.get("cond"));
            }


            // A present messageId must parse as an int, or parseInt throws and nothing is shown.
            // Without one, a random id in 0 to 9999 is used.
            int randomNum = (int) (Math.random() * 10000);

            String messageId = remoteData.get("messageId");

            int id = messageId != null ? Integer.parseInt(messageId) : randomNum;
            String url = remoteData.get("url");

            // getMyMemoryState fills this process's importance; FOREGROUND or VISIBLE counts as
            // the app being on screen.
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            boolean isInForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;

            // "force" always shows and "hide" shows only in the background. In the foreground,
            // "cond_show" shows only when checkCond passes and "cond_hide" hides exactly when it
            // passes; both show in the background. Any other value leaves showNotification true,
            // e.g. cond_hide with screen_name "chat" while chat is open suppresses the
            // notification.
            boolean showNotification = true;
            if (show.equals("force")) {
                showNotification = true;
            } else if (show.equals("hide")) {
                showNotification = !isInForeground;
            } else if (show.equals("cond_show")) {
                if (isInForeground && !checkCond(cond)) {
                    showNotification = false;
                }
            } else if (show.equals("cond_hide")) {
                if (isInForeground && checkCond(cond)) {
                    showNotification = false;
                }
            }


            if (showNotification && !editorTest) {


                Intent intent = null;

                // Both branches start the first activity; action only travels on as the
                // "screen_name" extra.
                if ("first".equals(action)) {
                    intent = new Intent(context, DevilSdk.getFirstActivity());
                } else {
                    intent = new Intent(context, DevilSdk.getFirstActivity());
                }
                intent.setData(Uri.parse("devil-app-builder://project/start/" + projectId));
                intent.putExtra("screen_name", action);
                intent.putExtra("project_id", projectId);
                intent.putExtra("url", url);

                // Using id as the request code keeps PendingIntents of different messages apart,
                // while a repeated id overwrites the earlier extras.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // Defaults to channel "normal" at high importance; the channel id also serves as
                // its name and description. Whether local or remote push creates "normal" first
                // decides its importance.
                channelId = channelId != null ? channelId : "normal";
                importance = importance != null ? importance : NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(channelId, channelId, importance);
                channel.setDescription(channelId);


                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

                // Sound must be attached before the channel is registered, because settings of an
                // already existing channel id are not changed by re-registering it.
                if (sound != null) {
                    channel.setSound(sound, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build());
                }
                notificationManager.createNotificationChannel(channel);


                int notificationIcon = DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_icon");
                int notificationColor = DevilUtil.getMetaInt(context, "com.google.firebase.messaging.default_notification_color");

                int notificationColorInt = Color.parseColor(context.getString(notificationColor));

                if (pictureUrl == null) {

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(title)
                            .setColorized(true).setColor(notificationColorInt)
                            .setSmallIcon(notificationIcon)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setChannelId(channelId)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);

                    // Without a custom sound, the default notification ringtone is requested on
                    // the builder.
                    if (sound != null) {
                        builder.setSound(sound);
                    } else {
                        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                    // id 값을 사용해서 알림을 전송한다.
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                    notificationManagerCompat.notify(id, builder.build());

                } else {

                    // This branch sets neither sound nor setChannelId; the channel still comes
                    // from the builder's constructor argument.
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                            .setContentTitle(title)
                            .setColorized(true).setColor(notificationColorInt)
                            .setSmallIcon(notificationIcon)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_HIGH);


                    // id 값을 사용해서 알림을 전송한다.
                    NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
                    notificationManagerCompat.notify(id, builder.build());

                }

            } else if (showNotification && editorTest) {
                // Posted to the main looper because the dialogs and views below must be created on
                // the UI thread.
                new Handler(Looper.getMainLooper()).post( new Runnable() {
                    @Override
                    public void run() {

                        try {
                            Activity activity = JevilInstance.getCurrentInstance().getActivity();
                            // An open QR camera screen, if any, hosts the in-app message instead
                            // of the current instance's activity.
                            Activity qrActivity = DevilQrCameraActivity.instance;

                            if( qrActivity != null ) {
                                activity = qrActivity;
                            }

                            // Here "show" picks the in-app style: "alert", "confirm", "custom", or
                            // otherwise a toast. These style values are not notification modes, so
                            // they leave showNotification true and reach this path.
                            String show = remoteData.get("show");
                            String yes = remoteData.get("yes");
                            String no = remoteData.get("no");
                            String script = remoteData.get("script");
                            // Cancelable unless the value is exactly "false".
                            boolean cancelable = !"false".equals(remoteData.get("cancelable"));

                            if ("alert".equals(show)) {
                                showAlertNotification(activity, title, body, yes, cancelable, script);
                            } else if ("confirm".equals(show)) {
                                showConfirmNotification(activity, title, body, yes, no, script);
                            } else if ("custom".equals(show)) {
                                // Every remoteData entry is copied into the current instance's
                                // data, so the "block" key and any bound fields are visible to the
                                // block dialog built from that data.
                                Object[] arr = remoteData.keySet().toArray();
                                for (Object key : arr) {
                                    JevilUtil.put(JevilInstance.getCurrentInstance().getData(), key.toString(), remoteData.get(key));
                                }
                                showBlockNotification(activity, JevilInstance.getCurrentInstance().getData(), script);
                            } else {
                                showToastNotification(activity, title, body, url);
                            }

                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }


        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Overlays a toast on the window's decor view above all content and slides it in. After 4000
     * ms it fades out and detaches itself; tapping it routes link through standardUrlProcess.
     */
    public void showToastNotification(Activity activity, String title, String desc, String link) {

        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        final LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and then added explicitly. The topMargin read below relies on
        // the inner view's params being FrameLayout.LayoutParams from the layout.
        final View toastView = layoutInflater.inflate(R.layout.devil_toast_push, null, false);
        final TextView txTitle = toastView.findViewById(R.id.title);
        txTitle.setText(title);
        final TextView txDesc = toastView.findViewById(R.id.desc);
        txDesc.setText(desc);

        root.addView(toastView);

        final View toast = toastView.findViewById(R.id.devil_toast_push);

        toastView.findViewById(R.id.devil_toast_push).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                standardUrlProcess(link);

            }
        });
        // slide in from above the top margin
        YMoveAnimation yMoveAnimation = new YMoveAnimation(toastView, -300, ((FrameLayout.LayoutParams) toast.getLayoutParams()).topMargin);
        toastView.startAnimation(yMoveAnimation);
        // set delay
        toastView.postDelayed(new Runnable() {
            @Override
            public void run() {
                // fade out animation
                float currentAlpha = toastView.getAlpha();

                // Fades from the current alpha to fully transparent; the end listener then removes
                // the view, so repeated toasts do not pile up in the decor view.
                DevilAlphaAnimation animation = new DevilAlphaAnimation(toastView, currentAlpha, 0);

                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        ViewGroup parent = (ViewGroup) toastView.getParent();
                        parent.removeView(toastView);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                toastView.startAnimation(animation);

            }
        }, 4000); // delay 4초
    }


    /**
     * Runs script in the current Jevil context against the main WildCard's meta and its
     * correspondData, ignoring the completion result. The current activity must be a DevilActivity
     * whose main view carries meta under wcMeta; otherwise the exception is handled and nothing
     * runs.
     */
    public void script(Activity activity, String script) {
        try {
            JevilCtx ctx = JevilInstance.getCurrentInstance().getJevilCtx();
            WildCardMeta meta = (WildCardMeta) ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).getMainWc().getTag(R.id.wcMeta);

            ctx.code(activity, script, meta.correspondData, meta, new JevilCtx.CodeComplete() {
                @Override
                public void complete(boolean r, String text) {

                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Tries the app's confirm template first, running script only on "yes". When the template
     * reports failure, it falls back to a plain dialog on the current instance's activity with the
     * title and translated body. That dialog's single OK button does nothing, and it is registered
     * as the active alert when the passed activity is a DevilActivity.
     */
    public void showConfirmNotification(Activity activity, String title, String body, String yes, String no, String script) {

        boolean success = DevilAlertDialog.showConfirmTemplate(activity, body, yes, no, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean yes) {
                if (yes) {
                    script(activity, script);
                }
            }
        });

        if (!success) {
            AlertDialog dialog = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(title).setMessage(Lang.trans(body)).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(true).create();

            dialog.show();

            if (activity instanceof DevilActivity) {
                ((DevilActivity) activity).setActiveAlert(dialog);
            }
        }


    }

    /**
     * Same template-then-fallback order as the confirm variant. The fallback uses the body
     * untranslated and is always cancelable, whatever cancelable says.
     */
    public void showAlertNotification(Activity activity, String title, String body, String yes, boolean cancelable, String script) {

        boolean success = DevilAlertDialog.showAlertTemplate(activity, body, yes, cancelable, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean yes) {
                if (yes) {
                    script(activity, script);
                }
            }
        });

        if (!success) {
            AlertDialog dialog = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), androidx.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert).setTitle(title).setMessage(body).setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setCancelable(true).create();

            dialog.show();

            if (activity instanceof DevilActivity) {
                ((DevilActivity) activity).setActiveAlert(dialog);
            }
        }


    }

    /**
     * Builds a block dialog from the block named by arg's "block" and binds arg as its data;
     * cancelable is read from arg, defaulting to true.
     */
    public void showBlockNotification(Activity activity, NativeObject arg, String script) {

        DevilBlockDialog dialog = new DevilBlockDialog(activity, JevilUtil.getString(arg, "block"), arg, null, null, null, "show", new DevilBlockDialog.SelectListener() {
            @Override
            public void onSelect(boolean yes) {

            }
        });
        dialog.setCancelable(JevilUtil.getBoolean(arg, "cancelable", true));
        dialog.show();

    }


}
