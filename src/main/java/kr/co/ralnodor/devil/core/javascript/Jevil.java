/*
 * Exposes native Android features to screen scripts run by Rhino: each @JSStaticFunction here is a
 * static function scripts call on Jevil, covering screen navigation, dialogs, key-value storage,
 * HTTP requests, control of views found by node name, and device services. Calls find the active
 * screen through JevilInstance.getCurrentInstance() at call time, convert Rhino NativeObject and
 * NativeArray arguments to org.json through RhinoUtil, and return asynchronous results by invoking
 * the script's Function through RhinoUtil.callbackFunction, in many cases after
 * RhinoUtil.registFunction. The HTTP helpers prefix paths that begin with "/" with the project's
 * "host" value, and web views use "web_host" instead. The three static fields hold the progress of
 * the current uploadS3Core batch.
 */
package kr.co.ralnodor.devil.core.javascript;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kr.co.ralnodor.devil.RepeatRuleRecyclerViewAdapter;
import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.WildCardFrameLayout;
import kr.co.ralnodor.devil.WildCardMeta;
import kr.co.ralnodor.devil.WildCardUtil;
import kr.co.ralnodor.devil.ble.DevilBle;
import kr.co.ralnodor.devil.camera.DevilAppClear;
import kr.co.ralnodor.devil.camera.DevilCamera;
import kr.co.ralnodor.devil.camera.DevilImageEditActivity;
import kr.co.ralnodor.devil.camera.DevilPhotoActivity;
import kr.co.ralnodor.devil.camera.DevilPlayerActivity;
import kr.co.ralnodor.devil.camera.DevilQrCameraActivity;
import kr.co.ralnodor.devil.camera.DevilRecord;
import kr.co.ralnodor.devil.camera.DevilSpeechRecognizer;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.DevilWebView;
import kr.co.ralnodor.devil.core.beacon.DevilBeacon;
import kr.co.ralnodor.devil.core.contact.DevilContact;
import kr.co.ralnodor.devil.core.debug.DebugView;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.link.DevilLink;
import kr.co.ralnodor.devil.core.pdf.DevilPdf;
import kr.co.ralnodor.devil.core.permission.DevilPermission;
import kr.co.ralnodor.devil.core.review.DevilReview;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.core.view.DevilBlockDialog;
import kr.co.ralnodor.devil.core.view.DevilDateTimePopup;
import kr.co.ralnodor.devil.core.view.DevilDrawer;
import kr.co.ralnodor.devil.core.view.DevilSelectDialog;
import kr.co.ralnodor.devil.core.wifi.DevilWifi;
import kr.co.ralnodor.devil.gyroscope.DevilGyroscope;
import kr.co.ralnodor.devil.location.DevilLocation;
import kr.co.ralnodor.devil.market.blockdrawer.DevilBlockDrawerMarketComponent;
import kr.co.ralnodor.devil.market.imagemap.DevilImageMap;
import kr.co.ralnodor.devil.market.map.DevilGoogleMapMarketComponent;
import kr.co.ralnodor.devil.market.paint.DevilPaintMarketComponent;
import kr.co.ralnodor.devil.mqtt.DevilMqtt;
import kr.co.ralnodor.devil.sound.DevilSound;
import kr.co.ralnodor.devil.trigger.Trigger;
import kr.co.ralnodor.devil.trigger.action.Action;
import kr.co.ralnodor.devil.trigger.action.CustomInstanceAction;
import kr.co.ralnodor.devil.view.WildCardEditText;
import kr.co.ralnodor.devil.view.WildCardTimer;
import kr.co.ralnodor.devil.view.WildCardVideoView;
import kr.co.ralnodor.devil.view.WildCardViewPager;
import kr.co.ralnodor.lang.Lang;

import org.json.JSONArray;
import org.json.JSONObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.annotations.JSStaticFunction;

/**
 * Rhino host object with no instance fields, so every script-visible function is static and reads
 * the current activity, data, meta and views from JevilInstance at the moment it is called.
 */
public class Jevil extends ScriptableObject {
    /**
     * Set to false when a batch's conversion starts and to true when the progress popup's button
     * is pressed. Both network response handlers in uploadS3Core return at once while it is true,
     * so a cancelled batch neither updates the popup nor calls the script a second time.
     */
    static boolean uploadCancel;
    /**
     * Count of per-file upload responses received in the current batch, successes and failures
     * alike. Being static, it is shared by all batches and is reset to zero each time a batch's
     * converted file list is ready.
     */
    static int uploadS3Index;
    /**
     * Number of files in the converted list of the current batch; the final result is built and
     * sent once uploadS3Index reaches this value.
     */
    static int uploadS3Todo;

    /**
     * Rhino requires every ScriptableObject to report a class name; this is the name Jevil objects
     * carry inside scripts.
     */
    @Override
    public String getClassName() {
        return "Jevil";
    }

    /**
     * Opens the named screen on top of the current one. The name is resolved to a screen id first;
     * an unknown name shows an alert and starts nothing, although the Intent has already been
     * built by then. The activity class comes from DevilSdk.getRegisteredScreenClassOrDevil for
     * that name. The target receives the id as the "screen_id" extra and, when data is given, its
     * JSON text as the "data" extra; the same JSON, or null, is logged to DebugView after
     * startActivity returns.
     */
    @JSStaticFunction
    public static void go(String screen, NativeObject data) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilSdk.getRegisteredScreenClassOrDevil(screen));
        JSONObject json = null;
        String screenId = WildCardConstructor.getInstance().getScreenIdByName(screen);
        if (screenId == null) {
            ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).showAlert("Screen name '" + screen + "' is not exists");
            return;
        }
        intent.putExtra("screen_id", screenId);
        // A null data leaves the "data" extra absent rather than sending an empty object, and json
        // stays null for the log call below.
        if (data != null) {
            json = RhinoUtil.toJsonObject(data);
            intent.putExtra("data", json.toString());
        }

        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        DebugView.log(DebugView.TYPE.SCREEN, screen, json);
    }

    /**
     * Closes the current screen and can hand a result back. The result is converted to JSON and
     * stored with setCallbackData on the global JevilInstance, not the current one, before
     * finish() runs; a null resultObj only finishes. Because the conversion comes first in the
     * same try block, a conversion error is reported and the screen is then not finished.
     */
    @JSStaticFunction
    public static void finish(NativeObject resultObj) {
        try {
            if (resultObj != null) {
                JSONObject json = RhinoUtil.toJsonObject(resultObj);
                JevilInstance.getGlobalInstance().setCallbackData(json);
            }

            JevilInstance.getCurrentInstance().getActivity().finish();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * Stores only the name of a script function on the global JevilInstance and then finishes the
     * current screen. Nothing is invoked here, and the name is not checked against any defined
     * function.
     */
    @JSStaticFunction
    public static void finishThen(String functionName) {
        try {
            JevilInstance.getGlobalInstance().setCallbackfunction(functionName);
            JevilInstance.getCurrentInstance().getActivity().finish();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * Script-level back action. A callback installed by setOnBackPressedCallback gets the first
     * chance: when it returns true the screen stays open, otherwise, or with no callback, the
     * current activity is finished directly rather than through the system back handling.
     */
    @JSStaticFunction
    public static void back() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        if (activity.getOnBackPressCallback() != null) {
            if (activity.getOnBackPressCallback().onBackPress()) {
                return;
            }
        }

        JevilInstance.getCurrentInstance().getActivity().finish();
    }

    /**
     * Starts the named screen and finishes the current one, so the new screen takes its place in
     * the back stack. Unlike go, an unknown name is reported to DevilExceptionHandler along with
     * the current screen's data instead of showing an alert. The data is converted to JSON twice,
     * once for the extra and once for the log.
     */
    @JSStaticFunction
    public static void replaceScreen(String screen, NativeObject data) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilSdk.getRegisteredScreenClassOrDevil(screen));
        if (data != null) {
            JSONObject json = RhinoUtil.toJsonObject(data);
            intent.putExtra("data", json.toString());
        }

        String screenId = WildCardConstructor.getInstance().getScreenIdByName(screen);
        if (screenId == null) {
            DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), JevilInstance.getCurrentInstance().getData(), new Exception("Screen name '" + screen + "' is not exists"));
            return;
        }

        intent.putExtra("screen_id", screenId);
        // The new activity is started before the current one is finished, and both calls go
        // through the same current-instance activity.
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        JevilInstance.getCurrentInstance().getActivity().finish();
        DebugView.log(DebugView.TYPE.SCREEN, screen, data == null ? null : RhinoUtil.toJsonObject(data));
    }

    /**
     * Records the front activity, which is the QR camera whenever DevilQrCameraActivity.instance
     * is set, as the mark on the current JevilInstance. The two backToMarkScreen functions work
     * with this mark through the mark-finish flag.
     */
    @JSStaticFunction
    public static void markScreen() {
        JevilInstance.getCurrentInstance().setMarkActivity(getFrontActivity());
    }

    /**
     * Sets the mark-finish flag on the current JevilInstance and finishes the front activity. This
     * method finishes only that one activity itself.
     */
    @JSStaticFunction
    public static void backToMarkScreen() {
        JevilInstance.getCurrentInstance().setMarkFinish(true);
        Activity act = getFrontActivity();
        act.finish();
    }

    /**
     * Same as backToMarkScreen, then opens a screen after 100 ms on the main looper. go runs
     * inside the delayed Runnable, so it reads JevilInstance.getCurrentInstance() at that moment
     * and launches from whichever screen is current 100 ms later, not from the activity finished
     * here.
     */
    @JSStaticFunction
    public static void backToMarkScreenAndGo(String screen, NativeObject data) {
        JevilInstance.getCurrentInstance().setMarkFinish(true);
        Activity act = getFrontActivity();
        act.finish();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                go(screen, data);
            }
        }, 100);
    }

    /**
     * Opens the named screen as the root of a new task. NEW_TASK together with CLEAR_TASK clears
     * every activity of the existing task before the new one starts. An unknown name shows an
     * alert and starts nothing; at that point the "data" extra may already be on the discarded
     * Intent.
     */
    @JSStaticFunction
    public static void rootScreen(String screen, NativeObject data) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilSdk.getRegisteredScreenClassOrDevil(screen));
        JSONObject json = null;
        String screenId;
        screenId = WildCardConstructor.getInstance().getScreenIdByName(screen);
        if (data != null) {
            json = RhinoUtil.toJsonObject(data);
            intent.putExtra("data", json.toString());
        }

        if (screenId == null) {
            ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).showAlert("Screen name '" + screen + "' is not exists");
            return;
        }

        // CLEAR_TASK has effect only together with NEW_TASK, which is why both flags are set at
        // once here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("screen_id", screenId);
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        DebugView.log(DebugView.TYPE.SCREEN, screen, data == null ? null : RhinoUtil.toJsonObject(data));
    }

    /**
     * Shows text for Toast.LENGTH_LONG after translating it with Lang.trans. The toast always uses
     * the current instance's activity, even while the QR camera is in front.
     */
    @JSStaticFunction
    public static void toast(String text) {
        Toast.makeText(JevilInstance.getCurrentInstance().getActivity(), Lang.trans(text), Toast.LENGTH_LONG).show();
    }

    /**
     * Chooses the activity that dialogs attach to: DevilQrCameraActivity.instance whenever that
     * static field is non-null, otherwise the current JevilInstance's activity. Navigation and
     * dialog functions call it so that they act on the QR camera while it is set.
     */
    public static Activity getFrontActivity() {
        Activity act;
        if (DevilQrCameraActivity.instance != null) {
            act = DevilQrCameraActivity.instance;
        } else {
            act = JevilInstance.getCurrentInstance().getActivity();
        }
        return act;
    }

    @JSStaticFunction
    public static void alert(String msg) {
        // Attached through getFrontActivity so the alert is visible over an open QR camera.
        DevilUtil.showAlert(getFrontActivity(), Lang.trans(msg));
    }

    /**
     * Shows a translated alert with the system OK label on the front activity and finishes the
     * current instance's activity when the alert's callback runs. The isOk argument is ignored, so
     * any call of the callback finishes the screen.
     */
    @JSStaticFunction
    public static void alertFinish(String msg) {
        Activity act = getFrontActivity();
        DevilUtil.showAlert(act, Lang.trans(msg), true, act.getString(android.R.string.ok), true, new DevilUtil.AlertDialogCallback() {

            @Override
            public void onClick(boolean isOk) {
                JevilInstance.getCurrentInstance().getActivity().finish();
            }
        });
    }

    /**
     * Asks a yes/no question and reports the answer as a boolean.
     * DevilAlertDialog.showConfirmTemplate is tried first; when it returns false, a plain
     * AppCompat dialog is built with the translated message and button labels. Both paths call
     * back with true for yes and false for no. Cancelling the fallback dialog with the back key
     * triggers neither button listener, so the callback is not called in that case.
     */
    @JSStaticFunction
    public static void confirm(String msg, String yes, String no, final Function callback) {
        RhinoUtil.registFunction(callback);
        Activity act = getFrontActivity();

        if (!DevilAlertDialog.showConfirmTemplate(act, msg, yes, no, new DevilAlertDialog.SelectListener() {

            @Override
            public void onSelect(boolean selected) {
                RhinoUtil.callbackFunction(callback, selected);
            }
        })) {

            // One listener serves both buttons; the which argument tells them apart.
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only BUTTON_POSITIVE gives true; the negative button, which shares this
                    // listener, gives false.
                    Boolean ok = DialogInterface.BUTTON_POSITIVE == which;

                    try {
                        // Errors thrown by the script's callback are caught here and reported, so
                        // they do not leave the dialog's click handling.
                        RhinoUtil.callbackFunction(callback, ok);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }

                }
            };

            AlertDialog alert = new AlertDialog
                    .Builder(act, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(Lang.trans(msg))
                    .setPositiveButton(Lang.trans(yes), onClick)
                    .setNegativeButton(Lang.trans(no), onClick)
                    .setCancelable(true).create();
            alert.show();

        }
    }

    /**
     * Alert driven by an options object. "msg" is shown without translation, "yes" replaces the
     * button label (a fixed Korean label is used when it is absent), and "cancelable" is read with
     * JevilUtil.getBoolean. The callback receives the boolean that DevilUtil reports for the
     * click. A missing "msg" makes toString throw before anything is shown.
     */
    @JSStaticFunction
    public static void alertThenOption(NativeObject obj, final Function callback) {
        RhinoUtil.registFunction(callback);

        String msg = obj.get("msg").toString();
        boolean cancelable = JevilUtil.getBoolean(obj, "cancelable");
        DevilUtil.showAlert(getFrontActivity(), msg, true, obj.get("yes") == null ? "확인" : obj.get("yes").toString(), cancelable, new DevilUtil.AlertDialogCallback() {

            @Override
            public void onClick(boolean yes) {
                RhinoUtil.callbackFunction(callback, yes);
            }
        });
    }

    /**
     * Alert with one confirm button whose result goes to callback. The template dialog from
     * DevilAlertDialog is tried first, on the QR camera when it is set and on the current activity
     * otherwise. The fallback AlertDialog is built on the current instance's activity, uses the
     * system OK label and is not cancelable. It can therefore be closed only through its button,
     * so the callback then always receives true. The fallback does not translate the message.
     */
    @JSStaticFunction
    public static void alertThen(String msg, final Function callback) {
        RhinoUtil.registFunction(callback);

        Activity act = DevilQrCameraActivity.instance != null ? DevilQrCameraActivity.instance : JevilInstance.getCurrentInstance().getActivity();
        if (!DevilAlertDialog.showAlertTemplate(act, msg, new DevilAlertDialog.SelectListener() {

            @Override
            public void onSelect(boolean selected) {
                RhinoUtil.callbackFunction(callback, selected);
            }
        })) {

            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Boolean ok = DialogInterface.BUTTON_POSITIVE == which;

                    RhinoUtil.callbackFunction(callback, ok);
                }
            };

            AlertDialog alert = new AlertDialog.Builder(
                    JevilInstance.getCurrentInstance().getActivity(),
                    R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(msg)
                    .setPositiveButton(android.R.string.ok, onClick)
                    .setCancelable(false)
                    .create();
            alert.show();
        }

    }

    /**
     * Writes a value under the raw key, shared by every project that uses the "pref"
     * SharedPreferences file; save below adds a project suffix instead. A null value removes the
     * key, so a later _get returns null. commit() writes synchronously, so a read in the next
     * script line already sees the value.
     */
    @JSStaticFunction
    public static void _save(String key, String value) {
        if (value == null) {
            _remove(key);
            return;
        }

        JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /**
     * Deletes the raw key written by _save. A key that does not exist is still absent after the
     * synchronous commit.
     */
    @JSStaticFunction
    public static void _remove(String key) {
        JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().remove(key).commit();
    }

    /**
     * Reads the raw key from the "pref" file and returns null when it was never saved or was
     * removed. A value stored with save is not found here, because save appends the project suffix
     * to the key.
     */
    @JSStaticFunction
    public static String _get(String key) {
        return JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Project-scoped version of _save. The key gets "_" plus WildCardConstructor.defaultProjectId
     * appended, so key "token" in project "12" is stored as "token_12", and projects sharing the
     * prefs file do not overwrite each other. A null value goes to remove, which builds the same
     * suffixed key.
     */
    @JSStaticFunction
    public static void save(String key, String value) {
        if (value == null) {
            remove(key);
            return;
        }

        String appSeparatedKey = key + "_" + WildCardConstructor.defaultProjectId;
        JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().putString(appSeparatedKey, value).commit();
    }

    /**
     * Deletes the suffixed key. It builds the key exactly as save and get do, so it removes what
     * save wrote.
     */
    @JSStaticFunction
    public static void remove(String key) {
        String appSeparatedKey = key + "_" + WildCardConstructor.defaultProjectId;
        JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().remove(appSeparatedKey).commit();
    }

    /**
     * Reads the suffixed key written by save and returns null when it is absent. If
     * defaultProjectId changes between save and get, the earlier value sits under the old suffix
     * and get no longer finds it.
     */
    @JSStaticFunction
    public static String get(String key) {
        String appSeparatedKey = key + "_" + WildCardConstructor.defaultProjectId;
        return JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString(appSeparatedKey, null);
    }

    /**
     * Shows the current DevilActivity's loading indicator. A null activity is skipped. Any
     * exception, including a ClassCastException when the activity is not a DevilActivity, is only
     * printed and never reaches DevilExceptionHandler.
     */
    @JSStaticFunction
    public static void startLoading() {
        try {
            if (JevilInstance.getCurrentInstance().getActivity() != null) {
                ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).showIndicator();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Hides the loading indicator, with the same null check and print-only error handling as
     * startLoading.
     */
    @JSStaticFunction
    public static void stopLoading() {
        try {
            if (JevilInstance.getCurrentInstance().getActivity() != null) {
                ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).hideIndicator();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Re-renders the current screen from its data. When the current activity is the QR camera, the
     * meta update goes to the camera's DevilParent; otherwise the current activity, cast to
     * DevilActivity, updates its own meta. The current instance's open dialogs are refreshed next,
     * and an open QR camera then also receives the current data.
     */
    @JSStaticFunction
    public static void update() {
        try {
            NativeObject data = (NativeObject) JevilInstance.getCurrentInstance().getJevilCtx().scope.get("data", JevilInstance.getCurrentInstance().getJevilCtx().scope);
            // The static instance alone is not enough for this branch; it is taken only when the
            // camera is also the current instance's activity.
            if (DevilQrCameraActivity.instance != null && JevilInstance.getCurrentInstance().getActivity() instanceof DevilQrCameraActivity) {
                DevilQrCameraActivity.instance.getDevilParent().updateMeta();
            } else {
                ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).updateMeta();
            }
            JevilInstance.getCurrentInstance().updateDialogs();

            // Runs whenever a QR camera instance exists, whichever branch was taken above, and
            // passes the current instance's data directly.
            if (DevilQrCameraActivity.instance != null) {
                DevilQrCameraActivity.instance.updateMeta(JevilInstance.getCurrentInstance().data);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Updates only the meta held by the current JevilInstance, using its activity, instead of the
     * activity-wide update that update() performs. Nothing happens when that meta is null.
     */
    @JSStaticFunction
    public static void updateThis() {
        try {
            if (JevilInstance.getCurrentInstance().getMeta() != null)
                JevilInstance.getCurrentInstance().getMeta().update(JevilInstance.getCurrentInstance().getActivity());
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Focuses the first child of the named node and asks for the soft keyboard with SHOW_IMPLICIT.
     * The work is posted to the main looper with zero delay, so it runs only after the message
     * being handled now has completed. Errors inside the Runnable are handled there, because the
     * outer try has already returned by the time it runs.
     */
    @JSStaticFunction
    public static void focus(String nodeName) {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
                        wc.getChildAt(0).requestFocus();
                        InputMethodManager imm = (InputMethodManager) JevilInstance.getCurrentInstance().getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(wc.getChildAt(0), InputMethodManager.SHOW_IMPLICIT);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            }, 0);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Sets the text of the named node's first child, looked up through the current meta's getView
     * rather than findView. A missing node, or a child that is not a TextView, throws and is
     * reported.
     */
    @JSStaticFunction
    public static void setText(String nodeName, String text) {
        try {
            WildCardFrameLayout wc = (WildCardFrameLayout) JevilInstance.getCurrentInstance().getMeta().getView(nodeName);
            ((TextView) wc.getChildAt(0)).setText(text);

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Precondition for functions that read DevilActivity.mainWc: it throws a RuntimeException
     * while mainWc is null. Callers that wrap it in try pass that exception to
     * DevilExceptionHandler; getDevilWebView lets it reach its own caller.
     */
    public static void checkOneBlockAndReady() {
        if (((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).mainWc == null) {
            throw new RuntimeException("This function can use only one block screen or should be called after first load");
        }
    }

    /**
     * Installs a back-press callback on the current DevilActivity. The script's return value is
     * cast to Boolean. A script error, a result that cannot be cast, or a null result when unboxed
     * all end in the catch, which reports the problem and returns false so that back handling goes
     * on. Unlike many setters here, the function is not passed to registFunction.
     */
    @JSStaticFunction
    public static void setOnBackPressedCallback(final Function callback) {
        ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).setOnBackPress(new DevilBaseActivity.OnBackPressCallback() {

            @Override
            public boolean onBackPress() {
                boolean handled;
                try {
                    // The return value of this overload is used as the decision, so the script has
                    // to return true or false.
                    handled = (Boolean) RhinoUtil.callbackFunction(true, callback, new Object[]{});
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                    return false;
                }
                return handled;
            }
        });
    }

    /**
     * Lets the script decide, URL by URL, whether the named web view may load a page. shouldLoad
     * passes the URL to the callback and returns the callback's boolean. A script error, or an
     * answer that cannot be cast to Boolean, makes shouldLoad report and return false. The
     * single-block precondition of getDevilWebView applies.
     */
    @JSStaticFunction
    public static void webLoad(String nodeName, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            DevilWebView wvWebView = getDevilWebView(nodeName);
            wvWebView.setDevilWebViewListener(new DevilWebView.DevilWebViewListener() {
                @Override
                public boolean shouldLoad(String url) {
                    boolean load;
                    try {
                        load = (Boolean) RhinoUtil.callbackFunction(true, callback, new Object[]{url});
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                        return false;
                    }
                    return load;
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Moves the named web view forward in its history. Failures, including the
     * checkOneBlockAndReady precondition, are reported rather than thrown to the script.
     */
    @JSStaticFunction
    public static void webForward(String nodeName) {
        try {
            DevilWebView wvWebView = getDevilWebView(nodeName);
            wvWebView.goForward();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Returns the named web view's current URL, or null after reporting when the view cannot be
     * found or cast.
     */
    @JSStaticFunction
    public static String webCurrentUrl(String nodeName) {
        try {
            DevilWebView wvWebView = getDevilWebView(nodeName);
            return wvWebView.getUrl();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * Reloads the named web view's current page, with the same lookup and error handling as
     * webForward.
     */
    @JSStaticFunction
    public static void webRefresh(String nodeName) {
        try {
            DevilWebView wvWebView = getDevilWebView(nodeName);
            wvWebView.reload();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Loads a URL into the named web view. A path that begins with "/" is prefixed with the
     * project's "web_host" value, not the "host" used by the HTTP helpers: with web_host W,
     * "/help" becomes W + "/help". A null url throws at startsWith and is reported.
     */
    @JSStaticFunction
    public static void webLoadUrl(String nodeName, String url) {
        try {
            if (url.startsWith("/")) {
                String webhost = WildCardConstructor.getInstance().getProject().optString("web_host");
                url = webhost + url;
            }

            DevilWebView wvWebView = getDevilWebView(nodeName);
            wvWebView.loadUrl(url);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Shared lookup for the web functions: it checks the precondition, finds the node by name and
     * casts its first child to DevilWebView. It throws on a missing node or a different view type,
     * and callers catch and report.
     */
    public static DevilWebView getDevilWebView(String nodeName) {
        checkOneBlockAndReady();
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        return (DevilWebView) wc.getChildAt(0);
    }

    /**
     * Passes script to the web view's loadUrl and then calls the callback at once with no
     * arguments. The callback therefore signals only that the script was handed over, not that it
     * finished or what it returned. The node is found through the meta tagged on mainWc rather
     * than through findView.
     */
    @JSStaticFunction
    public static void webScript(String nodeName, String script, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            checkOneBlockAndReady();
            WildCardMeta meta = (WildCardMeta) ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).mainWc.getTag(kr.co.ralnodor.devil.R.id.wcMeta);
            WildCardFrameLayout wc = (WildCardFrameLayout) meta.getView(nodeName);
            DevilWebView wvWebView = (DevilWebView) wc.getChildAt(0);
            wvWebView.loadUrl(script);
            RhinoUtil.callbackFunction(true, callback, new Object[]{});
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Turns on drag-and-drop reordering for a list node; param must be non-null. "touchNode" names
     * the node used for dragging, and "dropRangeFrom" and "dropRangeTo" limit where items may be
     * dropped, each -1 when absent. After each drop the callback receives {event: "complete",
     * fromIndex, toIndex}. This method does not reorder any script data itself.
     */
    @JSStaticFunction
    public static void startDragAndDrop(final String nodeName, final NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        // A pull-to-refresh list wraps the RecyclerView in a SwipeRefreshLayout; getListView finds it there.
        RecyclerView recyclerView = JevilInstance.getCurrentInstance().findViewWithMeta(nodeName).meta.getListView(nodeName);
        // The cast requires the list to use RepeatRuleRecyclerViewAdapter; any other adapter
        // throws before drag-and-drop is changed.
        final RepeatRuleRecyclerViewAdapter adapter = (RepeatRuleRecyclerViewAdapter) recyclerView.getAdapter();

        int dropRangeFrom = -1;
        int dropRangeTo = -1;

        if (param.get("dropRangeFrom") != null) {
            // Numeric options go through JevilUtil.getInt; the null checks keep absent keys at -1.
            dropRangeFrom = JevilUtil.getInt(param, "dropRangeFrom");
        }
        if (param.get("dropRangeTo") != null) {
            dropRangeTo = JevilUtil.getInt(param, "dropRangeTo");
        }
        adapter.setDragAndDropEnable(true, (String) param.get("touchNode"), dropRangeFrom, dropRangeTo);
        adapter.setDragAndDropCallback(new RepeatRuleRecyclerViewAdapter.DragAndDropCallback() {
            @Override
            public void onComplete(int from, int to) {
                try {
                    RhinoUtil.callbackFunction(callback, new JSONObject()
                            .put("event", "complete")
                            .put("fromIndex", from)
                            .put("toIndex", to)
                    );
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * Turns off drag-and-drop, passing the same -1 range values that startDragAndDrop uses for
     * absent keys, and clears the completion callback so that a late drop reaches no script
     * function.
     */
    @JSStaticFunction
    public static void stopDragAndDrop(final String nodeName) {
        RecyclerView recyclerView = JevilInstance.getCurrentInstance().findViewWithMeta(nodeName).meta.getListView(nodeName);
        final RepeatRuleRecyclerViewAdapter adapter = (RepeatRuleRecyclerViewAdapter) recyclerView.getAdapter();
        adapter.setDragAndDropEnable(false, null, -1,-1);
        adapter.setDragAndDropCallback(null);

    }

    /**
     * Calls the script, with no arguments, each time the adapter reports the end of a drag on the
     * named list. The list is found through the meta tagged on mainWc, so the single-block
     * precondition applies.
     */
    @JSStaticFunction
    public static void scrollDragged(String listName, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            checkOneBlockAndReady();
            WildCardMeta meta = (WildCardMeta) activity.mainWc.getTag(kr.co.ralnodor.devil.R.id.wcMeta);
            RepeatRuleRecyclerViewAdapter adapter = meta.getListViewAdapter(listName);
            adapter.setDraggedCallback(new RepeatRuleRecyclerViewAdapter.DraggedCallback() {

                @Override
                public void endDrag() {
                    RhinoUtil.callbackFunction(callback);

                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Registers a callback that runs when the adapter reports that the last item was reached.
     * Errors the script throws there are only printed, while lookup failures during registration
     * are reported.
     */
    @JSStaticFunction
    public static void scrollEnd(String listName, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            checkOneBlockAndReady();
            WildCardMeta meta = (WildCardMeta) activity.mainWc.getTag(kr.co.ralnodor.devil.R.id.wcMeta);
            RepeatRuleRecyclerViewAdapter adapter = meta.getListViewAdapter(listName);
            adapter.setLastItemCallback(new RepeatRuleRecyclerViewAdapter.LastItemCallback() {

                @Override
                public void update() {
                    try {
                        RhinoUtil.callbackFunction(callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Sends every text change of the named edit field to the script as a string. The field is the
     * node's first child and must be a WildCardEditText; otherwise the cast fails and is reported.
     */
    @JSStaticFunction
    public static void textChanged(String nodeName, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            checkOneBlockAndReady();
            WildCardEditText et = (WildCardEditText) JevilInstance.getCurrentInstance().findView(nodeName).getChildAt(0);
            et.setTextChangeCallback(new WildCardEditText.TextChangeCallback() {

                @Override
                public void onChange(String text) {
                    RhinoUtil.callbackFunction(callback, text);
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Reports focus events of the named edit field. The script call is delayed 20 ms on the main
     * looper, so it runs after the field's focus callback has returned. The boolean passed on is
     * WildCardEditText's for_show_keyboard flag.
     */
    @JSStaticFunction
    public static void textFocusChanged(String nodeName, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            checkOneBlockAndReady();
            final DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            WildCardEditText et = (WildCardEditText) JevilInstance.getCurrentInstance().findView(nodeName).getChildAt(0);
            et.setTextFocusCallback(new WildCardEditText.TextFocusCallback() {

                @Override
                public void onFocus(boolean for_show_keyboard) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                RhinoUtil.callbackFunction(callback, for_show_keyboard);
                            } catch (Exception e) {
                                DevilExceptionHandler.handle(e);
                            }
                        }
                    }, 20);
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Asks WildCardVideoView to autoplay twice on the main looper, 100 ms and 700 ms from now, so
     * the second attempt repeats the call after any layout work done in between.
     */
    @JSStaticFunction
    public static void videoViewAutoPlay() {
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WildCardVideoView.autoplay();
                }
            }, 100);
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WildCardVideoView.autoplay();
                }
            }, 700);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Attaches a script callback to one named event of the video view in the node. The event name
     * is passed to WildCardVideoView unchanged, and the JSON of each event goes to the callback.
     */
    @JSStaticFunction
    public static void videoCallback(String nodeName, String name, final Function callback) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(nodeName);
        WildCardVideoView videoView = (WildCardVideoView) wc.getChildAt(0);

        RhinoUtil.registFunction(callback);
        videoView.setCallback(name, new WildCardVideoView.WildCardVideoCallback() {

            @Override
            public void callback(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Callback form of wifiIsOn. The callback runs synchronously, before isWifi returns, with
     * DevilWifi's boolean.
     */
    @JSStaticFunction
    public static void isWifi(Function callback) {
        RhinoUtil.registFunction(callback);
        RhinoUtil.callbackFunction(callback, DevilWifi.wifiIsOn(JevilInstance.getCurrentInstance().getActivity()));
    }

    /**
     * Hides the soft keyboard for the current screen. The activity's focused view is read before
     * the dialog check but used only when no popup is open.
     */
    @JSStaticFunction
    public static void hideKeyboard() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View currentFocusedView = activity.getCurrentFocus();
        DevilBlockDialog dlg = JevilInstance.getCurrentInstance().dialog;
        // While a popup is open, its own window token is used and the activity window is skipped.
        if (dlg != null) {
            imm.hideSoftInputFromWindow(dlg.getWindow().getDecorView().getWindowToken(), 0);
            return;
        }
        /*
         * If no view is focused, an NPE will be thrown
         */
        if (currentFocusedView == null) {
            // The decor view's root is the fallback token source when nothing has focus.
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getRootView().getWindowToken(), 0);
        } else {
            imm.hideSoftInputFromWindow(currentFocusedView.getWindowToken(), 0);
        }
    }

    /**
     * Scrolls the list in the named node to index. opt may carry "offset" in sketch units and
     * "animation"; animation counts as off only for exactly Boolean.FALSE. The offset arrives from
     * Rhino as a Double and is truncated, so 12.7 becomes 12 before convertSketchToPixel. A
     * positive offset, or animation left on, uses scrollToPositionWithOffset with the converted
     * offset; animation off with no positive offset uses RecyclerView.scrollToPosition.
     */
    @JSStaticFunction
    public static void scrollTo(String name, int index, NativeObject opt) {
        try {
            WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
            RecyclerView recyclerView = (RecyclerView) wc.getChildAt(0);
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int dip = 0;
            boolean smooth = true;
            if (opt != null) {
                if (opt.get("offset") != null) {
                    dip = (int) ((double) opt.get("offset"));
                }
                if (opt.get("animation") == Boolean.FALSE) {
                    smooth = false;
                }
            }

            if (dip > 0) {
                layoutManager.setSmoothScrollbarEnabled(true);
                layoutManager.scrollToPositionWithOffset(index, WildCardUtil.convertSketchToPixel(JevilInstance.getCurrentInstance().getActivity(), dip));
            } else if (smooth) {
                layoutManager.setSmoothScrollbarEnabled(true);
                layoutManager.scrollToPositionWithOffset(index, WildCardUtil.convertSketchToPixel(JevilInstance.getCurrentInstance().getActivity(), dip));
            } else {
                recyclerView.scrollToPosition(index);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Jumps the list in the named node to position 0 without animation. It has none of scrollTo's
     * error reporting, so a missing node throws to the caller.
     */
    @JSStaticFunction
    public static void scrollUp(String name) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        RecyclerView recyclerView = (RecyclerView) wc.getChildAt(0);
        recyclerView.scrollToPosition(0);
    }

    /**
     * Switches the current DevilActivity's tab area to the named screen. An unknown name is turned
     * into an exception, so it reaches DevilExceptionHandler with the screen name in its message.
     * data is passed to act.tab as the NativeObject itself, without conversion.
     */
    @JSStaticFunction
    public static void tab(String screen, NativeObject data) {
        try {
            DevilActivity act = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
            String id = WildCardConstructor.getInstance().getScreenIdByName(screen);
            if (id == null) {
                throw new Exception(String.format("Screen Name does not exist. [%s]", screen));
            }

            act.tab(id, data);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * Sends one GET per URL in parallel and calls back once with all the results. results and
     * complete are indexed by position in the list, so the response array keeps the input order
     * whatever order the responses arrive in. With an empty list no request is made and the
     * callback never runs; the same holds if any response never arrives.
     */
    @JSStaticFunction
    public static void getManyThen(NativeArray list, final Function callback) {
        RhinoUtil.registFunction(callback);

        final JSONArray arr = RhinoUtil.toJsonArray(list);
        final JSONObject[] results = new JSONObject[(int) list.getLength()];
        final boolean[] complete = new boolean[(int) list.getLength()];
        for (int i = 0; i < complete.length; i++) {
            complete[i] = false;
        }

        for (int i = 0; i < arr.length(); i++) {
            final String url = arr.optString(i);
            String getUrl = url;
            // A path that begins with "/" gets the project's "host" prefix; absolute URLs are used
            // unchanged.
            if (getUrl.startsWith("/")) {
                getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
            }
            final int findex = i;

            Map<String, String> headerParam = JevilUtil.getHttpProjectHeader();

            // The log shows the URL as the script passed it, before the host prefix.
            DebugView.log(DebugView.TYPE.REQUEST, "GET " + url, new JSONObject());
            WildCardConstructor.networkImageLoader.onHttpGet(getUrl, headerParam, new WildCardConstructor.WildCardHttpResponse() {

                @Override
                public void onResponse(JSONObject data) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                        // Each response writes only its own slot, identified by findex, which was
                        // captured when its request was sent.
                        results[findex] = data;
                        complete[findex] = true;

                        // compose
                        boolean isAllComplete = true;
                        for (int i = 0; i < complete.length; i++) {
                            if (!complete[i]) {
                                isAllComplete = false;
                                break;
                            }
                        }

                        // Example: three URLs answered in the order 2, 0, 1. The third response
                        // fills the last gap, this branch runs once, and res lists the bodies in
                        // the order 0, 1, 2.
                        if (isAllComplete) {
                            boolean isAllSuccess = true;
                            for (int i = 0; i < results.length; i++) {
                                // A null body still marks its slot complete but makes r false, so
                                // the script sees r=false while res holds null for that URL.
                                if (results[i] == null) {
                                    isAllSuccess = false;
                                    break;
                                }
                            }

                            JSONObject resultData = new JSONObject();
                            resultData.put("r", isAllSuccess);
                            resultData.put("res", new JSONArray());
                            for (int i = 0; i < results.length; i++) {
                                resultData.optJSONArray("res").put(results[i]);
                            }
                            RhinoUtil.callbackFunction(callback, resultData);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        }
    }

    /**
     * Uploads one file as multipart form data. before_data becomes the request headers, with every
     * value as a string. fdata must hold "name", "filename" and "path" and may hold
     * "showProgress". progressCallback receives each progress JSON from DevilUtil, and callback
     * receives the final response, replaced by {r:false} when it is null. The application context
     * is passed to the upload.
     */
    @JSStaticFunction
    public static void httpWithMultipartPost(String url, Object before_data, NativeObject fdata, final Function progressCallback, final Function callback) {
        try {
            RhinoUtil.registFunction(progressCallback);
            RhinoUtil.registFunction(callback);

            final JSONObject data = RhinoUtil.toJsonObject((NativeObject) before_data);
            String getUrl = url;
            if (getUrl.startsWith("/")) {
                getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
            }

            Map<String, String> headerParam = new HashMap<String, String>();
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                headerParam.put(key, data.optString(key));
            }

            boolean showProgress = false;
            if (fdata.get("showProgress") != null) {
                // A script boolean arrives as java.lang.Boolean, so only true or false passes this
                // cast; any other value throws and is reported.
                showProgress = (boolean) fdata.get("showProgress");
            }

            DebugView.log(DebugView.TYPE.REQUEST, "multipart " + url, RhinoUtil.toJsonObject(fdata));

            DevilUtil.multiPartUpload(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), showProgress, getUrl, headerParam, fdata.get("name").toString(), fdata.get("filename").toString(), fdata.get("path").toString(), new WildCardConstructor.WildCardHttpResponse() {

                @Override
                public void onResponse(JSONObject data) {
                    try {
                        RhinoUtil.callbackFunction(progressCallback, data);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            }, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject data) {
                    try {
                        if (data == null) {
                            data = new JSONObject().put("r", false);
                        }

                        DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                        RhinoUtil.callbackFunction(callback, data);

                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);

        }
    }

    /**
     * Sends the file at filePath as the raw request body with the given method. Headers come from
     * before_data, and Content-Type is then set to application/octet-stream, replacing one the
     * script passed under that exact key. A null response becomes {r:false} before it is logged
     * and passed to the callback.
     */
    @JSStaticFunction
    public static void httpWithPath(final String method, final String url, Object before_data, final String filePath, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);

            final JSONObject data = RhinoUtil.toJsonObject((NativeObject) before_data);
            String getUrl = url;
            if (getUrl.startsWith("/")) {
                getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
            }

            Map<String, String> headerParam = new HashMap<String, String>();
            Iterator<String> it = data.keys();
            while (it.hasNext()) {
                String key = it.next();
                headerParam.put(key, data.optString(key));
            }

            // Put after the copy loop so that it wins over a script-supplied "Content-Type" entry.
            headerParam.put("Content-Type", "application/octet-stream");

            DebugView.log(DebugView.TYPE.REQUEST, method + " " + url, new JSONObject().put("file", filePath));

            DevilUtil.http(getUrl, method, headerParam, filePath, new WildCardConstructor.WildCardHttpResponse() {

                @Override
                public void onResponse(JSONObject data) {
                    try {
                        if (data == null) {
                            data = new JSONObject().put("r", false);
                        }

                        DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                        RhinoUtil.callbackFunction(callback, data);

                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * General request with a method chosen by the caller, headers from before_data and a JSON body
     * from data. There is no try here, so a conversion failure reaches the script, and the
     * response goes to the callback exactly as received, null included.
     */
    @JSStaticFunction
    public static void http(final String method, final String url, Object before_data, final Object data, final Function callback) {
        RhinoUtil.registFunction(callback);

        final JSONObject param = RhinoUtil.toJsonObject((NativeObject) before_data);
        final String getUrl;
        if (url.startsWith("/")) {
            getUrl = WildCardConstructor.getInstance().getProject().optString("host") + url;
        } else {
            getUrl = url;
        }

        Map<String, String> headerParam = new HashMap<String, String>();
        Iterator<String> it = param.keys();
        while (it.hasNext()) {
            String key = it.next();
            headerParam.put(key, param.optString(key));
        }

        final JSONObject paramData = RhinoUtil.toJsonObject((NativeObject) data);
        DebugView.log(DebugView.TYPE.REQUEST, method + " " + url, null);
        WildCardConstructor.networkImageLoader.onHttp(method, getUrl, headerParam, paramData, new WildCardConstructor.WildCardHttpResponse() {

            @Override
            public void onResponse(JSONObject data) {
                try {
                    DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                    RhinoUtil.callbackFunction(callback, data);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * GET with the project's default headers from JevilUtil.getHttpProjectHeader;
     * getThenWithHeader sends the script's own headers instead. The callback receives the response
     * JSON as the network loader delivers it.
     */
    @JSStaticFunction
    public static void getThen(final String url, final Function callback) {
        RhinoUtil.registFunction(callback);

        String getUrl = url;
        if (getUrl.startsWith("/")) {
            getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
        }

        Map<String, String> headerParam = JevilUtil.getHttpProjectHeader();

        DebugView.log(DebugView.TYPE.REQUEST, "GET " + url, new JSONObject());

        WildCardConstructor.networkImageLoader.onHttpGet(getUrl, headerParam, new WildCardConstructor.WildCardHttpResponse() {

            @Override
            public void onResponse(JSONObject data) {
                try {
                    DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                    RhinoUtil.callbackFunction(callback, data);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }
            }
        });
    }

    /**
     * PUT with the project headers. A string data is parsed as JSON here, and invalid JSON is
     * reported without sending a request. A script object is converted, and any other value sends
     * a null body.
     */
    @JSStaticFunction
    public static void putThen(final String url, Object data, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            JSONObject param;
            if (data instanceof String) {
                param = new JSONObject((String) data);
            } else if (data instanceof NativeObject) {
                param = RhinoUtil.toJsonObject((NativeObject) data);
            } else {
                param = null;
            }

            String getUrl = url;
            if (getUrl.startsWith("/")) {
                getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
            }

            Map<String, String> headerParam = JevilUtil.getHttpProjectHeader();

            DebugView.log(DebugView.TYPE.REQUEST, "PUT " + url, param);
            WildCardConstructor.networkImageLoader.onHttpPut(getUrl, headerParam, param, new WildCardConstructor.WildCardHttpResponse() {

                @Override
                public void onResponse(JSONObject data) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                        RhinoUtil.callbackFunction(callback, data);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }

    }

    /**
     * POST version of putThen with the same three body cases: a string parsed as JSON, a script
     * object converted, and anything else sent as null.
     */
    @JSStaticFunction
    public static void postThen(final String url, Object data, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            JSONObject param;
            if (data instanceof String) {
                param = new JSONObject((String) data);
            } else if (data instanceof NativeObject) {
                param = RhinoUtil.toJsonObject((NativeObject) data);
            } else {
                param = null;
            }

            String getUrl = url;
            if (getUrl.startsWith("/")) {
                getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
            }

            Map<String, String> headerParam = JevilUtil.getHttpProjectHeader();

            DebugView.log(DebugView.TYPE.REQUEST, "POST " + url, param);
            WildCardConstructor.networkImageLoader.onHttpPost(getUrl, headerParam, param, new WildCardConstructor.WildCardHttpResponse() {

                @Override
                public void onResponse(JSONObject data) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                        RhinoUtil.callbackFunction(callback, data);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Uploads files in three stages. DevilCamera.changeGalleryImages turns the script's list into
     * file paths; a POST of their extensions to host + path_url returns one upload_url and key per
     * file; each file is then sent to its upload_url with the given method. The callback receives
     * one result, {r, uploadedFile: [{original, key, success, msg}]}, where r is false and msg
     * comes from a failing file if any upload failed. Progress is counted in the static fields,
     * which all batches share.
     */
    @JSStaticFunction
    public static void uploadS3Core(NativeArray list, String path_url, final String method, final Function callback) {
        try {
            // DevilUtil.httpQueueClear runs before any request of the new batch is queued.
            DevilUtil.httpQueueClear();
            RhinoUtil.registFunction(callback);

            final JSONArray arr = RhinoUtil.toJsonArray(list);
            // An empty list succeeds at once with an empty uploadedFile array; no popup,
            // conversion or request happens.
            if (arr.length() == 0) {
                RhinoUtil.callbackFunction(callback, new JSONObject()
                        .put("r", true)
                        .put("uploadedFile", new JSONArray())
                );
                return;
            }

            final Activity activity = getFrontActivity();

            // The progress popup appears only for more than five items: six show it, five do not.
            // Its single button cancels the batch by setting uploadCancel and calling back at once
            // with r=false.
            final boolean showUploadingPopup = list.getLength() > 5;
            if (showUploadingPopup) {
                DevilUtil.showAlert(activity, "파일을 압축 중 입니다", true, "취소", true, new DevilUtil.AlertDialogCallback() {

                    @Override
                    public void onClick(boolean isOk) {
                        try {
                            uploadCancel = true;
                            RhinoUtil.callbackFunction(callback, new JSONObject()
                                    .put("r", false)
                                    .put("msg", "취소되었습니다")
                            );
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            }

            // Reset after the popup is created and before conversion starts, so a flag left true
            // by an earlier cancelled batch does not silence this one.
            uploadCancel = false;
            DevilCamera.changeGalleryImages(JevilInstance.getCurrentInstance().getActivity(), arr, new DevilCamera.DevilCameraCallback() {
                @Override
                public void onComplete(boolean isSuccess, String imageUri, JSONObject data) {
                    // Conversion failed: the popup is closed and the callback receives
                    // DevilCamera's data with code CODE_FILE_NOT_FOUND and msg added.
                    if (!isSuccess) {
                        try {
                            data.put("code", "CODE_FILE_NOT_FOUND");
                            data.put("msg", "File not found");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (showUploadingPopup) {
                            ((DevilActivity) activity).closeActiveAlert();
                        }

                        RhinoUtil.callbackFunction(callback, data);
                        return;
                    }


                    // The counter text uses list.getLength(), the number of items the script
                    // passed, as its total.
                    if (showUploadingPopup) {
                        ((DevilActivity) activity).setActiveAlertMessage(String.format("업로드 중입니다 0/%d", list.getLength()));
                    }
                    // This arr is the converted list of file paths and shadows the outer arr; its
                    // indexes line up with uploadedFile, uploadedFileSuccess and
                    // uploadedFileMessage.
                    final JSONArray arr = data.optJSONArray("list");
                    final Map<String, String> headerParam = JevilUtil.getHttpProjectHeader();
                    uploadS3Index = 0;
                    uploadS3Todo = arr.length();
                    final String[] uploadedFile = new String[uploadS3Todo];
                    final boolean[] uploadedFileSuccess = new boolean[uploadS3Todo];
                    final String[] uploadedFileMessage = new String[uploadS3Todo];

                    // Only the file extensions are sent, as ext_list, one per file in the same
                    // order; the loop below reads upload target i for file i.
                    JSONArray exts = new JSONArray();
                    for (int i = 0; i < arr.length(); i++) {
                        String t = arr.optString(i);
                        exts.put(DevilUtil.getExtension(t));
                    }

                    JSONObject exts_param = new JSONObject();
                    try {
                        exts_param.put("ext_list", exts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The "host" prefix is always added here, since path_url is a fixed path such
                    // as "/api/media/url/put" passed in by uploadS3.
                    String host = WildCardConstructor.getInstance().getProject().optString("host");

                    WildCardConstructor.networkImageLoader.onHttpPost(host + path_url, headerParam, exts_param, new WildCardConstructor.WildCardHttpResponse() {

                        @Override
                        public void onResponse(JSONObject data) {
                            try {
                                if (uploadCancel) {
                                    return;
                                }

                                // A null body yields the message "Internet Network Error", while a
                                // body with r false passes the server's own msg through; both
                                // close the popup and end the batch.
                                if (data == null || !data.optBoolean("r")) {
                                    if (showUploadingPopup) {
                                        ((DevilActivity) activity).closeActiveAlert();
                                    }

                                    JSONObject responseData = new JSONObject();
                                    responseData.put("r", false);
                                    responseData.put("msg", data == null ? "Internet Network Error" : data.optString("msg"));
                                    RhinoUtil.callbackFunction(callback, responseData);
                                    return;
                                }

                                final JSONArray uploadTargets = data.optJSONArray("list");
                                for (int i = 0; i < uploadTargets.length(); i++) {
                                    JSONObject uploadData = uploadTargets.optJSONObject(i);
                                    String uploadUrl = uploadData.optString("upload_url");
                                    // The key is recorded before the upload starts, so the final
                                    // result lists every file's key whether or not its upload
                                    // succeeded.
                                    uploadedFile[i] = uploadData.optString("key");

                                    // Each file gets its own copy of the project headers, so the
                                    // Content-Type set for one file is never seen by another file
                                    // or by the shared map.
                                    Map<String, String> fileHeaderParam = new HashMap<String, String>(headerParam);

                                    final String filePath = arr.optString(i);
                                    // 저장된 파일에 대해 업로드를 실행 한다.
                                    String mime = DevilUtil.pathToMime(filePath);
                                    fileHeaderParam.put("Content-Type", mime);
                                    final int index = i;
                                    DevilUtil.http(uploadUrl, method, fileHeaderParam, filePath, new WildCardConstructor.WildCardHttpResponse() {

                                        @Override
                                        public void onResponse(JSONObject data) {
                                            try {
                                                if (uploadCancel) {
                                                    return;
                                                }

                                                // Counts responses, not successes: a failed upload
                                                // still advances the counter so the batch can
                                                // finish.
                                                uploadS3Index++;
                                                if (showUploadingPopup) {
                                                    ((DevilActivity) activity).setActiveAlertMessage(String.format("업로드 중입니다 %d/%d", uploadS3Index, list.getLength()));
                                                }
                                                uploadedFileSuccess[index] = data.optBoolean("r");
                                                uploadedFileMessage[index] = data.optString("msg", "");
                                                // Example with three files where the second fails
                                                // with msg m: after the third response the loop sets
                                                // r=false and msg=m at index 1, and uploadedFile
                                                // still lists all three entries. With several
                                                // failures, msg comes from the last failing index.
                                                if (uploadS3Index == uploadS3Todo) {
                                                    JSONObject responseData = new JSONObject();
                                                    responseData.put("r", true);
                                                    responseData.put("uploadedFile", new JSONArray());

                                                    for (int i = 0; i < uploadedFile.length; i++) {
                                                        responseData.optJSONArray("uploadedFile").put(new JSONObject()
                                                                .put("original", arr.optString(i))
                                                                .put("key", uploadedFile[i])
                                                                .put("success", uploadedFileSuccess[i])
                                                                .put("msg", uploadedFileMessage[i])
                                                        );

                                                        if (!uploadedFileSuccess[i]) {
                                                            responseData.put("r", false);
                                                            responseData.put("msg", uploadedFileMessage[i]);
                                                        }
                                                    }
                                                    RhinoUtil.callbackFunction(callback, responseData);
                                                    // The callback runs before the popup closes, within
                                                    // the same handler.
                                                    if (showUploadingPopup) {
                                                        ((DevilActivity) activity).closeActiveAlert();
                                                    }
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
                    });
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Uploads through the "/api/media/url/put" endpoint with PUT; uploadS3Core describes the
     * stages and the result shape.
     */
    @JSStaticFunction
    public static void uploadS3(NativeArray list, final Function callback) {
        uploadS3Core(list, "/api/media/url/put", "PUT", callback);
    }

    /**
     * Same as uploadS3, but the upload targets come from "/api/media/url/secure/put"; the file
     * transfer itself is still a PUT.
     */
    @JSStaticFunction
    public static void uploadS3Secure(NativeArray list, final Function callback) {
        uploadS3Core(list, "/api/media/url/secure/put", "PUT", callback);
    }

    /**
     * Registers the stored push key with the project server. Nothing happens unless the raw "FCM"
     * entry exists in the "pref" file. Only the key is URL-encoded; the device id, package name
     * and language from getLanguage are appended unchanged. The request is a GET, its response is
     * only logged, and exceptions are printed without reaching DevilExceptionHandler.
     */
    @JSStaticFunction
    public static void sendPushKeyWithDevilServer() {
        try {
            Activity act = JevilInstance.getCurrentInstance().getActivity();
            String packageName = act.getPackageName();
            String android_id = Settings.Secure.getString(JevilInstance.getCurrentInstance().getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            String fcmkey = JevilInstance.getCurrentInstance().getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString("FCM", null);
            if (fcmkey != null) {
                String post_url = null;
                String path = "/push/key?fcm=" + URLEncoder.encode(fcmkey, "utf-8") + "&udid=" + android_id + "&os=Android&package=" + packageName + "&lang=" + getLanguage();
                String host = WildCardConstructor.getInstance().getProject().optString("host");
                // The path literal always begins with "/", so this branch is the one taken and
                // host is always prepended.
                if (path.startsWith("/")) {
                    post_url = host + path;
                } else {
                    post_url = path;
                }

                Map<String, String> headerParam = JevilUtil.getHttpProjectHeader();

                DebugView.log(DebugView.TYPE.REQUEST, "GET " + path, new JSONObject());
                WildCardConstructor.networkImageLoader.onHttpGet(post_url, headerParam, new WildCardConstructor.WildCardHttpResponse() {
                    @Override
                    public void onResponse(JSONObject data) {
                        try {
                            DebugView.log(DebugView.TYPE.RESPONSE, path, data);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });

                // the query holds the push token, so it is left out of the log
                int queryIndex = post_url.indexOf('?');
                Log.i("js", queryIndex >= 0 ? post_url.substring(0, queryIndex) : post_url);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GET with only the headers the script passes, each value converted with optString; unlike
     * getThen, the project's default headers are not added.
     */
    @JSStaticFunction
    public static void getThenWithHeader(final String url, Object before_header_obj, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            JSONObject header = RhinoUtil.toJsonObject((NativeObject) before_header_obj);
            String getUrl = url;
            if (getUrl.startsWith("/")) {
                getUrl = WildCardConstructor.getInstance().getProject().optString("host") + getUrl;
            }

            Map<String, String> headerParam = new HashMap<>();
            Iterator<String> it = header.keys();
            while (it.hasNext()) {
                String key = it.next();
                headerParam.put(key, header.optString(key));
            }

            DebugView.log(DebugView.TYPE.REQUEST, "GET " + url, null);
            WildCardConstructor.networkImageLoader.onHttpGet(getUrl, headerParam, new WildCardConstructor.WildCardHttpResponse() {

                @Override
                public void onResponse(JSONObject data) {
                    try {
                        DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                        RhinoUtil.callbackFunction(callback, data);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * POST with headers and body supplied by the script. The body is form-encoded when the header
     * map holds application/x-www-form-urlencoded under exactly "content-type" or "Content-Type";
     * other spellings such as "CONTENT-TYPE" fall through to the JSON branch.
     */
    @JSStaticFunction
    public static void postThenWithHeader(final String url, Object header_obj, Object data, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);

            JSONObject body = RhinoUtil.toJsonObject((NativeObject) data);
            JSONObject header = RhinoUtil.toJsonObject((NativeObject) header_obj);

            String postUrl;
            if (url.startsWith("/")) {
                postUrl = WildCardConstructor.getInstance().getProject().optString("host") + url;
            } else {
                postUrl = url;
            }
            Map<String, String> headerParam = new HashMap<String, String>();
            Iterator<String> it = header.keys();
            while (it.hasNext()) {
                String key = it.next();
                headerParam.put(key, header.optString(key));
            }

            DebugView.log(DebugView.TYPE.REQUEST, "POST " + url, body);

            String formdata = headerParam.get("content-type");
            if ("application/x-www-form-urlencoded".equals(formdata) || "application/x-www-form-urlencoded".equals(headerParam.get("Content-Type"))) {
                // Builds key=value pairs joined by "&", URL-encoding only the values. Example: {a:
                // "x y", b: "1"} becomes "a=x+y&b=1", because URLEncoder turns a space into "+".
                // Pairs follow the JSONObject's iteration order.
                String dataStr = "";
                it = body.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    String value = body.optString(key);
                    if (!dataStr.isEmpty()) {
                        dataStr += "&";
                    }
                    dataStr += key + "=" + URLEncoder.encode(value, "utf-8");
                }

                // The form string is sent as UTF-8 bytes through the byte[] overload of
                // onHttpPost.
                WildCardConstructor.networkImageLoader.onHttpPost(postUrl, headerParam, dataStr.getBytes(StandardCharsets.UTF_8), new WildCardConstructor.WildCardHttpResponse() {

                    @Override
                    public void onResponse(JSONObject data) {
                        try {
                            DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                            RhinoUtil.callbackFunction(callback, data);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                });
            } else {
                // Any other content type sends body as a JSON object.
                WildCardConstructor.networkImageLoader.onHttpPost(postUrl, headerParam, body, new WildCardConstructor.WildCardHttpResponse() {

                    @Override
                    public void onResponse(JSONObject data) {
                        try {
                            DebugView.log(DebugView.TYPE.RESPONSE, url, data);
                            RhinoUtil.callbackFunction(callback, data);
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
     * Synchronous Wi-Fi state check through DevilWifi with the current activity.
     */
    @JSStaticFunction
    public static boolean wifiIsOn() {
        return DevilWifi.wifiIsOn(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Requests the list of Wi-Fi networks. On success the callback receives DevilWifi's JSON; on
     * failure the message is reported through DevilExceptionHandler and the callback is not
     * called.
     */
    @JSStaticFunction
    public static void wifiList(final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilWifi wifi = new DevilWifi();
        wifi.getList(JevilInstance.getCurrentInstance().getActivity(), new DevilWifi.WifiCallback() {

            @Override
            public void onComplete(boolean isSuccess, String message, JSONObject data) {
                if (isSuccess) {
                    RhinoUtil.callbackFunction(callback, data);
                } else {
                    DevilExceptionHandler.handle(JevilInstance.getCurrentInstance().getActivity(), null, new Exception(message));
                }
            }
        });
    }

    /**
     * Connects to the given network. The callback receives only true or false, and DevilWifi's
     * message and data are dropped.
     */
    @JSStaticFunction
    public static void wifiConnect(String ssid, String preSharedKey, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilWifi wifi = new DevilWifi();
        wifi.connect(JevilInstance.getCurrentInstance().getActivity(), ssid, preSharedKey, new DevilWifi.WifiCallback() {

            @Override
            public void onComplete(boolean isSuccess, String message, JSONObject data) {
                if (isSuccess) {
                    RhinoUtil.callbackFunction(callback, true);
                } else {
                    RhinoUtil.callbackFunction(callback, false);
                }
            }
        });
    }

    /**
     * Shows a popup built from the node popupNodeName and bound to the current screen's data. obj
     * may set "title", "yes", "no", "show" (passed as the popup type), "cancelable" (default
     * true), "yes_node", "no_node" and "auto_dismiss"; every absent key keeps its default. The
     * callback receives the boolean the dialog reports on selection.
     */
    @JSStaticFunction
    public static void popup(String popupNodeName, NativeObject obj, final Function callback) {
        RhinoUtil.registFunction(callback);

        String title = null;
        String yes = null;
        String no = null;
        String poptype = null;
        boolean cancelable = true;
        if (obj.get("title") != null) {
            title = obj.get("title").toString();
        }
        if (obj.get("yes") != null) {
            yes = obj.get("yes").toString();
        }
        if (obj.get("no") != null) {
            no = obj.get("no").toString();
        }
        if (obj.get("show") != null) {
            poptype = obj.get("show").toString();
        }
        if (obj.get("cancelable") != null) {
            // A script boolean arrives as java.lang.Boolean; any other value type fails this cast,
            // and the popup is then not shown.
            cancelable = (boolean) obj.get("cancelable");
        }

        DevilBlockDialog alert = new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(), popupNodeName, JevilInstance.getCurrentInstance().getData(), title, yes, no, poptype, new DevilBlockDialog.SelectListener() {

            @Override
            public void onSelect(boolean selected) {
                RhinoUtil.callbackFunction(callback, selected);
            }
        });
        alert.setCancelable(cancelable);

        if (obj.get("yes_node") != null) {
            alert.setYesNodeNameInBlock((String) obj.get("yes_node"));
        }

        if (obj.get("no_node") != null) {
            alert.setNoNodeNameInBlock((String) obj.get("no_node"));
        }

        if (obj.get("auto_dismiss") != null) {
            alert.setAutoDismiss((Boolean) obj.get("auto_dismiss"));
        }

        alert.show();
    }

    /**
     * Opens an address search popup with the "bottom" popup type. Five address_* fields in the
     * screen's data are reset first: step "1", empty inputs, empty list and empty no-result text,
     * so values from an earlier search are not reused. The callback runs only for a positive
     * selection and then always receives true.
     */
    @JSStaticFunction
    public static void popupAddress(String popupNodeName, NativeObject obj, final Function callback) {
        RhinoUtil.registFunction(callback);
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_step", "1");
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input1", "");
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_input2", "");
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_list", new NativeArray(0));
        JevilUtil.put(JevilInstance.getCurrentInstance().getData(), "address_no_result", "");

        new DevilBlockDialog(JevilInstance.getCurrentInstance().getActivity(), popupNodeName, JevilInstance.getCurrentInstance().getData(), null, null, null, "bottom", new DevilBlockDialog.SelectListener() {

            @Override
            public void onSelect(boolean selected) {
                if (selected) {
                    RhinoUtil.callbackFunction(callback, selected);
                }
            }
        }).show();
    }

    /**
     * Closes the current instance's top dialog. Called without an argument it passes null; any
     * other argument must be a Boolean and is handed to closeTopDialog, otherwise the cast throws.
     */
    @JSStaticFunction
    public static void popupClose(Object obj) {
        if (Undefined.isUndefined(obj)) {
            JevilInstance.getCurrentInstance().closeTopDialog(null);
        } else {
            JevilInstance.getCurrentInstance().closeTopDialog((Boolean) obj);
        }
    }

    /**
     * Shows a selection list. When the current meta remembers the last clicked view, that view is
     * added to the options under "view" so that DevilSelectDialog receives it. The callback gets
     * the chosen value string; the position is not passed on.
     */
    @JSStaticFunction
    public static void popupSelect(NativeArray array, NativeObject options, final Function callback) {
        try {
            RhinoUtil.registFunction(callback);
            JSONArray list = RhinoUtil.toJsonArray(array);
            JSONObject opt = RhinoUtil.toJsonObject(options);
            if (JevilInstance.getCurrentInstance().getMeta().lastClick != null) {
                opt.put("view", JevilInstance.getCurrentInstance().getMeta().lastClick);
            }

            DevilSelectDialog alert = new DevilSelectDialog(JevilInstance.getCurrentInstance().getActivity(), list, opt, new DevilSelectDialog.SelectListener() {
                @Override
                public void onSelect(int position, String value) {
                    try {
                        RhinoUtil.callbackFunction(callback, value);
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }
            });
            alert.show();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Shows a date picker configured from param and returns the picked date as yyyyMMdd.
     * DatePicker months are zero-based, hence month + 1: month index 2 and day 7 make the string
     * end in "0307".
     */
    @JSStaticFunction
    public static void popupDate(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(param);

        DatePickerDialog.OnDateSetListener onDateSet = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker datePicker, int year, int month, int day) {
                try {
                    String date = String.format("%d%02d%02d", year, (month + 1), day);
                    RhinoUtil.callbackFunction(callback, date);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

            }
        };
        DevilDateTimePopup.popupDate(opt, onDateSet);
    }

    /**
     * Shows a time picker configured from param and returns HHmm with zero padding: hour 9 and
     * minute 5 give "0905".
     */
    @JSStaticFunction
    public static void popupTime(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(param);

        TimePickerDialog.OnTimeSetListener onTimeSet = new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker datePicker, int h, int m) {
                try {
                    String time = String.format("%02d%02d", h, m);
                    RhinoUtil.callbackFunction(callback, time);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

            }
        };
        DevilDateTimePopup.popupTime(opt, onTimeSet);
    }

    /**
     * Resets the WildCardTimer stored in the node's wcTimer tag; its effect is the same as
     * timerReset.
     */
    @JSStaticFunction
    public static void resetTimer(String name) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        WildCardTimer timer = (WildCardTimer) wc.getTag(kr.co.ralnodor.devil.R.id.wcTimer);
        timer.reset();
    }

    /**
     * Same lookup as resetTimer. A node without a wcTimer tag leaves timer null, and the reset
     * then throws to the caller.
     */
    @JSStaticFunction
    public static void timerReset(String name) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        WildCardTimer timer = (WildCardTimer) wc.getTag(kr.co.ralnodor.devil.R.id.wcTimer);
        timer.reset();
    }

    /**
     * Pauses the WildCardTimer in the node's wcTimer tag; timerResume continues it.
     */
    @JSStaticFunction
    public static void timerPause(String name) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        WildCardTimer timer = (WildCardTimer) wc.getTag(kr.co.ralnodor.devil.R.id.wcTimer);
        timer.pause();
    }

    /**
     * Resumes a timer paused by timerPause, found through the same wcTimer tag lookup.
     */
    @JSStaticFunction
    public static void timerResume(String name) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        WildCardTimer timer = (WildCardTimer) wc.getTag(kr.co.ralnodor.devil.R.id.wcTimer);
        timer.resume();
    }

    /**
     * Returns the current page index of the named pager, found through the meta tagged on mainWc.
     * There is no readiness check, so a call before the pager exists throws.
     */
    @JSStaticFunction
    public static int getViewPagerSelectedIndex(String name) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardMeta meta = (WildCardMeta) activity.mainWc.getTag(kr.co.ralnodor.devil.R.id.wcMeta);
        WildCardFrameLayout pagerContainer = (WildCardFrameLayout) meta.getView(name);
        ViewPager vp = (ViewPager) pagerContainer.getChildAt(0);
        return vp.getCurrentItem();
    }

    /**
     * Moves the named pager to index with smooth scrolling when it already exists; the pager must
     * be a WildCardViewPager.
     */
    @JSStaticFunction
    public static void setViewPagerSelectedIndex(String name, int index) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardMeta meta = (WildCardMeta) activity.mainWc.getTag(kr.co.ralnodor.devil.R.id.wcMeta);
        WildCardFrameLayout pagerContainer = (WildCardFrameLayout) meta.getView(name);
        if (pagerContainer == null) {
            // 뷰포저가 있는 view가 아직 렌더링 되지 않았기 때문에 추후 사용할 class 전역변수에 저장해 둔다.
            // VP nodeposition = index
            JevilInstance.getCurrentInstance().viewPagerReserveSelectedIndex.put(name, index);
        } else {
            WildCardViewPager vp = (WildCardViewPager) pagerContainer.getChildAt(0);
            vp.setCurrentItem(index, true);
        }

    }

    /**
     * Registers a page-selected callback that receives the pager's node name and the position.
     * When mainWc, its meta or the node is missing, the callback is reserved on the current
     * JevilInstance under the node name instead of being attached now.
     */
    @JSStaticFunction
    public static void viewPagerSelectedCallback(String name, final Function callback) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        WildCardMeta meta = activity.mainWc != null ? (WildCardMeta) activity.mainWc.getTag(kr.co.ralnodor.devil.R.id.wcMeta) : null;
        WildCardFrameLayout view = meta != null ? (WildCardFrameLayout) meta.getView(name) : null;
        RhinoUtil.registFunction(callback);
        if (view == null) {
            JevilInstance.getCurrentInstance().reserveViewPagerSelected(name, new WildCardViewPager.ViewPagerSelectedCallback() {
                @Override
                public void onSelected(String viewPagerNodeName, int position) {
                    RhinoUtil.callbackFunction(callback, viewPagerNodeName, position);
                }
            });
        } else {
            WildCardViewPager vp = (WildCardViewPager) view.getChildAt(0);
            vp.setOnViewPagerCallback(name, new WildCardViewPager.ViewPagerSelectedCallback() {
                @Override
                public void onSelected(String viewPagerNodeName, int position) {
                    RhinoUtil.callbackFunction(callback, viewPagerNodeName, position);
                }
            });
        }


    }

    /**
     * Opens DevilCamera's gallery picker with the given options. The callback receives
     * DevilCamera's response JSON, or {msg: message} when the response is null; the success flag
     * is not passed on.
     */
    @JSStaticFunction
    public static void gallery(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);
        DevilCamera.gallery((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), opt, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean result, String message, JSONObject response) {
                try {
                    RhinoUtil.callbackFunction(callback, response == null ? new JSONObject().put("msg", message) : response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Gallery list variant, with the same response-or-message rule for the callback as gallery.
     */
    @JSStaticFunction
    public static void galleryList(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);
        DevilCamera.galleryList((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), opt, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean result, String message, JSONObject response) {
                try {
                    RhinoUtil.callbackFunction(callback, response == null ? new JSONObject().put("msg", message) : response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens the system gallery through DevilCamera; a null response again becomes {msg: message}.
     */
    @JSStaticFunction
    public static void gallerySystem(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);
        DevilCamera.gallerySystem((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), opt, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean result, String message, JSONObject response) {
                try {
                    RhinoUtil.callbackFunction(callback, response == null ? new JSONObject().put("msg", message) : response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Takes a picture with the system camera through DevilCamera, with the same callback rule as
     * the gallery functions.
     */
    @JSStaticFunction
    public static void cameraSystem(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);
        DevilCamera.cameraSystem((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), opt, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean result, String message, JSONObject response) {
                try {
                    RhinoUtil.callbackFunction(callback, response == null ? new JSONObject().put("msg", message) : response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens DevilCamera's own camera screen; the callback receives the response, or {msg: message}
     * when it is null.
     */
    @JSStaticFunction
    public static void camera(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);
        DevilCamera.camera((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), opt, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean result, String message, JSONObject response) {
                try {
                    RhinoUtil.callbackFunction(callback, response == null ? new JSONObject().put("msg", message) : response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Opens DevilImageEditActivity with the options as a "param" JSON string and waits for its
     * result. The handler returns true for every result with this request code, whatever the
     * result code, and false for any other request code. Only the specific success result code
     * makes the callback run, with the "result" extra parsed as JSON.
     */
    @JSStaticFunction
    public static void goCropScreen(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);

        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilImageEditActivity.class);
        intent.putExtra("param", opt.toString());
        JevilInstance.getCurrentInstance().getActivity().startActivityForResult(intent, 927362);
        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
                if (requestCode == 927362) {
                    if (resultCode == 3923516) {
                        try {
                            String result = data.getStringExtra("result");
                            // A missing or invalid "result" extra fails here and is reported, and
                            // the callback is then not called.
                            RhinoUtil.callbackFunction(callback, new JSONObject(result));
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Opens the QR scanning camera. getFrontActivity prefers DevilQrCameraActivity.instance
     * whenever it is set, so dialogs shown through it then appear on the camera screen.
     */
    @JSStaticFunction
    public static void cameraQr(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        JSONObject opt = RhinoUtil.toJsonObject(options);
        DevilCamera.cameraQr((DevilActivity) JevilInstance.getCurrentInstance().getActivity(), opt, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean result, String message, JSONObject response) {
                try {
                    RhinoUtil.callbackFunction(callback, response == null ? new JSONObject().put("msg", message) : response);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Finishes the QR camera when its static instance is set; otherwise nothing happens.
     */
    @JSStaticFunction
    public static void cameraQrClose() {
        if (DevilQrCameraActivity.instance != null) {
            DevilQrCameraActivity.instance.finish();
        }
    }

    /**
     * Shares plain text through the system chooser titled "Share".
     */
    @JSStaticFunction
    public static void share(String text) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");

        share.putExtra(Intent.EXTRA_TEXT, text);

        JevilInstance.getCurrentInstance().getActivity().startActivity(Intent.createChooser(share, "Share"));
    }

    /**
     * Opens s with ACTION_VIEW. A string ending in "zip" gets the explicit type application/zip;
     * when no activity handles that, the catch retries a plain ACTION_VIEW without a type, and a
     * second ActivityNotFoundException reaches the script.
     */
    @JSStaticFunction
    public static void out(String s) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            if (s.endsWith("zip")) {
                intent.setDataAndType(Uri.parse(s), "application/zip");
            }
            JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(s));
            JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
        }
    }

    /**
     * Downloads options.url to options.destFileName, with an optional progress display, and calls
     * back with DevilUtil's result JSON. A missing "url" or "destFileName" throws inside the try
     * and is only printed, so the callback does not run.
     */
    @JSStaticFunction
    public static void saveFileFromUrl(NativeObject options, final Function callback) {
        Activity act = getFrontActivity();
        RhinoUtil.registFunction(callback);

        boolean showProgress = false;
        if (options.get("showProgress") != null) {
            showProgress = (boolean) options.get("showProgress");
        }
        try {
            DevilUtil.saveFileFromUrl(act, options.get("url").toString(), options.get("destFileName").toString(), showProgress, new DevilUtil.DevilUtilCallback() {
                @Override
                public void complete(JSONObject result) {
                    RhinoUtil.callbackFunction(callback, result, true);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Checks a path on the local file system. Any exception, including the NullPointerException
     * that a null path causes in the File constructor, gives false.
     */
    @JSStaticFunction
    public static boolean isFileExists(String destFileName) {
        try {
            File file = new File(destFileName);
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Downloads url and opens the file in a viewer app. A failed download is silent. The activity
     * is read again when the download completes, so the viewer starts from whichever screen is
     * current then. Read and write URI grants go with the Intent, and the type is taken from the
     * ContentResolver.
     */
    @JSStaticFunction
    public static void downloadAndView(String url) {
        DevilUtil.download(JevilInstance.getCurrentInstance().getActivity(), url, new DevilUtil.DownloadCallback() {

            @Override
            public void complete(boolean success, String filePath, Uri fileUri, String fileMimeType) {
                if (!success) {
                    return;
                }

                Activity activity = JevilInstance.getCurrentInstance().getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(fileUri, activity.getContentResolver().getType(fileUri));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Like downloadAndView, but options must hold "url" and may hold "name", which is passed to
     * DevilUtil.download as the file name, or null when absent.
     */
    @JSStaticFunction
    public static void downloadAndViewWithOption(NativeObject options) {
        String url = options.get("url").toString();
        String name = JevilUtil.getString(options, "name", null);
        DevilUtil.download(JevilInstance.getCurrentInstance().getActivity(), url, name, true, new DevilUtil.DownloadCallback() {

            @Override
            public void complete(boolean success, String filePath, Uri fileUri, String fileMimeType) {
                if (!success) {
                    return;
                }

                Activity activity = JevilInstance.getCurrentInstance().getActivity();
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(fileUri, activity.getContentResolver().getType(fileUri));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Downloads url and shares the file through a chooser built with ShareCompat, using the MIME
     * type DevilUtil reports. Besides the grant flags on the Intent, read permission on the file
     * URI is granted explicitly to every package that resolves the chooser intent.
     */
    @JSStaticFunction
    public static void downloadAndShare(String url) {
        DevilUtil.download(JevilInstance.getCurrentInstance().getActivity(), url, new DevilUtil.DownloadCallback() {

            @Override
            public void complete(boolean success, String filePath, Uri fileUri, String fileMimeType) {
                if (!success) {
                    return;
                }

                try {
                    Activity activity = JevilInstance.getCurrentInstance().getActivity();

                    Intent chooserIntent = ShareCompat.IntentBuilder.from(JevilInstance.getCurrentInstance().getActivity())
                            .setStream(fileUri)
                            .setType(fileMimeType)
                            .createChooserIntent()
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    List<ResolveInfo> resInfoList = activity.getPackageManager().queryIntentActivities(chooserIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (ResolveInfo resolveInfo : resInfoList) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        activity.getApplicationContext().grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    activity.startActivity(chooserIntent);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

            }
        });
    }

    /**
     * Triggers DevilSound's multi-pulse vibration; errors are reported.
     */
    @JSStaticFunction
    public static void vibrate() {
        try {
            DevilSound.getInstance().vibrateDeviceMulti(JevilInstance.getCurrentInstance().getActivity());
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Plays a sound described by object, converted to JSON for DevilSound.
     */
    @JSStaticFunction
    public static void sound(NativeObject object) {
        try {
            DevilSound.getInstance().sound(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(object));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Returns DevilSound's current playback info as a script object, or null when there is none or
     * after a reported error.
     */
    @JSStaticFunction
    public static NativeObject soundCurrentInfo() {
        try {
            JSONObject json = DevilSound.getInstance().getCurrentInfo();
            if (json == null) {
                return null;
            } else {
                return RhinoUtil.toNativeObject(json);
            }
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
            return null;
        }
    }

    /**
     * Calls the script with the string "complete" when DevilSound reports that playback finished.
     */
    @JSStaticFunction
    public static void soundCallback(final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilSound.getInstance().setCallback(new DevilSound.DevilSoundCallback() {

            @Override
            public void onComplete() {
                RhinoUtil.callbackFunction(callback, "complete");
            }
        });
    }

    /**
     * Routes every playback control event to one script function, passing the event name as a
     * string: "prev", "next", "resume", "pause", "stop" or "complete".
     */
    @JSStaticFunction
    public static void soundControlCallback(final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilSound.getInstance().setSoundControlCallback(new DevilSound.DevilSoundControlCallback() {
            @Override
            public void prev() {
                RhinoUtil.callbackFunction(callback, "prev");
            }

            @Override
            public void next() {
                RhinoUtil.callbackFunction(callback, "next");
            }

            @Override
            public void resume() {
                RhinoUtil.callbackFunction(callback, "resume");
            }

            @Override
            public void pause() {
                RhinoUtil.callbackFunction(callback, "pause");
            }

            @Override
            public void stop() {
                RhinoUtil.callbackFunction(callback, "stop");
            }

            @Override
            public void complete() {
                RhinoUtil.callbackFunction(callback, "complete");
            }
        });
    }

    /**
     * Passes playback progress to the script on each tick as two integers, the current position
     * and the total length in milliseconds.
     */
    @JSStaticFunction
    public static void soundTick(final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilSound.getInstance().setTickCallback(new DevilSound.DevilSoundTickCallback() {
            @Override
            public void onTick(int toMsInt, int totalMsInt) {
                RhinoUtil.callbackFunction(callback, toMsInt, totalMsInt);
            }
        });
    }

    /**
     * Pauses the player and sends "pause" to the sound service as well.
     */
    @JSStaticFunction
    public static void soundPause() {
        DevilSound.getInstance().pause();
        DevilSound.getInstance().sendIntentToService("pause");
    }

    /**
     * Releases the player rather than only pausing it, and sends "stop" to the sound service.
     */
    @JSStaticFunction
    public static void soundStop() {
        DevilSound.getInstance().release();
        DevilSound.getInstance().sendIntentToService("stop");
    }

    /**
     * Resumes the player and sends "resume" to the sound service.
     */
    @JSStaticFunction
    public static void soundResume() {
        DevilSound.getInstance().resume();
        DevilSound.getInstance().sendIntentToService("resume");
    }

    /**
     * Seeks DevilSound to the given millisecond position.
     */
    @JSStaticFunction
    public static void soundSeek(int ms) {
        DevilSound.getInstance().seek(ms);
    }

    /**
     * Calls DevilSound.move with the given millisecond amount.
     */
    @JSStaticFunction
    public static void soundMove(int ms) {
        DevilSound.getInstance().move(ms);
    }

    /**
     * Parses the speed from a string: "1.5" gives 1.5f. A non-numeric string throws
     * NumberFormatException to the script.
     */
    @JSStaticFunction
    public static void soundSpeed(String speedStr) {
        float speed = Float.parseFloat(speedStr);
        DevilSound.getInstance().speed(speed);
    }

    /**
     * Starts speech recognition with param and passes the recognizer's result JSON to the
     * callback.
     */
    @JSStaticFunction
    public static void speechRecognizer(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilSpeechRecognizer speechRecognizer = DevilSpeechRecognizer.getInstance();
        speechRecognizer.listen(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(param), new DevilSpeechRecognizer.DevilSpeechRecognizerCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Stops the shared speech recognizer instance.
     */
    @JSStaticFunction
    public static void stopSpeechRecognizer() {
        DevilSpeechRecognizer speechRecognizer = DevilSpeechRecognizer.getInstance();
        speechRecognizer.stop();
    }

    /**
     * Returns DevilRecord's status string unchanged.
     */
    @JSStaticFunction
    public static String recordStatus() {
        DevilRecord record = DevilRecord.getInstance();
        return record.getStatus();
    }

    /**
     * Starts audio recording with param and passes the recording result JSON to the callback.
     */
    @JSStaticFunction
    public static void recordStart(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilRecord record = DevilRecord.getInstance();
        record.start(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(param), new DevilRecord.DevilRecordCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Passes the elapsed recording time in milliseconds to the script on each tick.
     */
    @JSStaticFunction
    public static void recordTick(final Function callback) {
        RhinoUtil.registFunction(callback);

        DevilRecord record = DevilRecord.getInstance();
        record.setTickCallback(new DevilRecord.DevilRecordTickCallback() {
            @Override
            public void onTick(int toMsInt) {
                RhinoUtil.callbackFunction(callback, toMsInt);
            }
        });
    }

    /**
     * Calls the script, with no arguments, when DevilRecord reports a cancelled recording.
     */
    @JSStaticFunction
    public static void recordCancelCallback(final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilRecord record = DevilRecord.getInstance();
        record.setDevilRecordCancelCallback(new DevilRecord.DevilRecordCancelCallback() {
            @Override
            public void onCancel() {
                RhinoUtil.callbackFunction(callback);
            }
        });
    }

    /**
     * Stops recording using the application context and passes the final result JSON to the
     * callback.
     */
    @JSStaticFunction
    public static void recordStop(final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilRecord record = DevilRecord.getInstance();
        record.stop(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), new DevilRecord.DevilRecordCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Requests the current location with param and passes DevilLocation's result to the callback.
     */
    @JSStaticFunction
    public static void getCurrentLocation(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilLocation location = DevilLocation.getInstance();
        location.getCurrentLocation(RhinoUtil.toJsonObject(param), JevilInstance.getCurrentInstance().getActivity(), new DevilLocation.DevilLocationCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Requests the current place with param and passes DevilLocation's result to the callback.
     */
    @JSStaticFunction
    public static void getCurrentPlace(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilLocation location = DevilLocation.getInstance();
        location.getCurrentPlace(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(param), new DevilLocation.DevilLocationCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Searches places by keyword. A missing or empty "keyword", both of which optString returns as
     * "", calls back at once with {r:false} and does no lookup.
     */
    @JSStaticFunction
    public static void searchPlace(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);

        JSONObject json = RhinoUtil.toJsonObject(param);
        if (json.optString("keyword").isEmpty()) {
            try {
                RhinoUtil.callbackFunction(callback, new JSONObject().put("r", false));
            } catch (Exception e) {
                DevilExceptionHandler.handle(e);
            }
            return;
        }
        DevilLocation location = DevilLocation.getInstance();
        location.searchKoreanDongWithKakao(JevilInstance.getCurrentInstance().getActivity(), json.optString("keyword"), new DevilLocation.DevilLocationCallback() {
            @Override
            public void onComplete(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Splits url's query through DevilUtil.splitQuery and returns it as a script object, or null
     * after a reported error.
     */
    @JSStaticFunction
    public static NativeObject parseUrl(String url) {
        try {
            return RhinoUtil.toNativeObject(DevilUtil.splitQuery(url));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * Prepares the drawer menu for the node, with empty options when none are given.
     */
    @JSStaticFunction
    public static void menuReady(String nodeName, NativeObject options) {
        try {
            DevilDrawer.menuReady(nodeName, options == null ? new JSONObject() : RhinoUtil.toJsonObject(options));
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Opens the drawer menu for the named node; errors are reported.
     */
    @JSStaticFunction
    public static void menuOpen(String nodeName) {
        try {
            DevilDrawer.menuOpen(nodeName);
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Closes the drawer menu; errors are reported.
     */
    @JSStaticFunction
    public static void menuClose() {
        try {
            DevilDrawer.menuClose();
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }

    /**
     * Opens the block drawer component found by node name by calling naviUp.
     */
    @JSStaticFunction
    public static void drawerOpen(String nodeName, NativeObject options) {
        DevilBlockDrawerMarketComponent component = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.naviUp();
    }

    /**
     * Closes the block drawer component by calling naviDown.
     */
    @JSStaticFunction
    public static void drawerClose(String nodeName) {
        DevilBlockDrawerMarketComponent component = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.naviDown();
    }

    /**
     * Moves the block drawer to a preview position; move is in sketch units and is converted to
     * pixels with the front activity's application context first.
     */
    @JSStaticFunction
    public static void drawerMove(String nodeName, int move) {
        DevilBlockDrawerMarketComponent component = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.naviUpPreview(WildCardUtil.convertSketchToPixel(getFrontActivity().getApplicationContext(), move));
    }

    /**
     * Registers a drawer event callback for type; the script is called without the event data.
     */
    @JSStaticFunction
    public static void drawerCallback(String nodeName, String type, final Function callback) {
        DevilBlockDrawerMarketComponent blockDrawer = (DevilBlockDrawerMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);

        RhinoUtil.registFunction(callback);
        blockDrawer.setCallback(type, new DevilBlockDrawerMarketComponent.DevilBlockDrawerCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback);
            }
        });

    }

    /**
     * Repeats callback every milliSec on the main looper. The Handler and Runnable are stored in
     * the current JevilInstance under "htick_" and "rtick_" plus the name, so a second call with
     * the same name cancels the earlier Runnable before scheduling its own.
     */
    @JSStaticFunction
    public static void setTick(String name, final int milliSec, final Function callback) {
        final String runnableKey = "rtick_" + name;
        final String handlerKey = "htick_" + name;
        if (JevilInstance.getCurrentInstance().getObject(handlerKey) != null) {
            Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(handlerKey);
            Runnable run = (Runnable) JevilInstance.getCurrentInstance().getObject(runnableKey);
            handler.removeCallbacks(run);
        }

        RhinoUtil.registFunction(callback);

        Handler handler = new Handler(Looper.getMainLooper());
        final Map<String, String> called = new HashMap<>();
        // Each run calls the script first and posts the next run afterwards, so the period is
        // measured from the end of the callback: a 1000 ms tick whose script takes 50 ms fires at
        // about 1000, 2050 and 3100 ms. The next run is whatever Runnable is stored under the key,
        // and nothing is posted when either stored entry is null.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    RhinoUtil.callbackFunction(callback);
                    Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(handlerKey);
                    Runnable run = (Runnable) JevilInstance.getCurrentInstance().getObject(runnableKey);

                    if (handler != null && run != null) {
                        handler.postDelayed(run, milliSec);
                    }
                } catch (Exception e) {
                    // A callback that throws skips the repost, so the tick stops; called records
                    // that the error has been reported for this key.
                    if (called.get(handlerKey) == null)
                        DevilExceptionHandler.handle(e);
                    called.put(handlerKey, handlerKey);
                }

            }
        };
        handler.postDelayed(run, milliSec);
        JevilInstance.getCurrentInstance().putObject(handlerKey, handler);
        JevilInstance.getCurrentInstance().putObject(runnableKey, run);
    }

    /**
     * One-shot version of setTick that runs callback once after milliSec. It uses its own
     * "htimer_" and "rtimer_" keys, so a tick and a timer with the same name do not cancel each
     * other, and calling setTimer again while a run with that name is pending cancels the earlier
     * run.
     */
    @JSStaticFunction
    public static void setTimer(String name, int milliSec, final Function callback) {
        final String runnableKey = "rtimer_" + name;
        final String handlerKey = "htimer_" + name;
        if (JevilInstance.getCurrentInstance().getObject(handlerKey) != null) {
            Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(handlerKey);
            Runnable run = (Runnable) JevilInstance.getCurrentInstance().getObject(runnableKey);
            handler.removeCallbacks(run);
        }

        RhinoUtil.registFunction(callback);

        Handler handler = new Handler(Looper.getMainLooper());
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    RhinoUtil.callbackFunction(callback);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

            }
        };
        handler.postDelayed(run, milliSec);
        JevilInstance.getCurrentInstance().putObject(handlerKey, handler);
        JevilInstance.getCurrentInstance().putObject(runnableKey, run);
    }

    /**
     * Cancels a pending setTimer run with this name. The stored entries stay in place, and a name
     * that was never set or has already fired leaves nothing to cancel. Ticks are untouched
     * because their keys use other prefixes.
     */
    @JSStaticFunction
    public static void removeTimer(String name) {
        String runnableKey = "rtimer_" + name;
        String handlerKey = "htimer_" + name;
        if (JevilInstance.getCurrentInstance().getObject(handlerKey) != null) {
            Handler handler = (Handler) JevilInstance.getCurrentInstance().getObject(handlerKey);
            Runnable run = (Runnable) JevilInstance.getCurrentInstance().getObject(runnableKey);
            handler.removeCallbacks(run);
        }
    }

    /**
     * Starts a beacon scan with param. Each beacon found is passed to foundCallback as it is seen,
     * and the final result goes to callback; DevilBeacon's isFinish flag is not passed on.
     */
    @JSStaticFunction
    public static void beaconScan(NativeObject param, final Function callback, final Function foundCallback) {
        RhinoUtil.registFunction(callback);

        DevilBeacon beacon = DevilBeacon.getInstance();
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        beacon.scan(activity, RhinoUtil.toJsonObject(param), new DevilBeacon.DevilBeaconCallback() {
            @Override
            public void onComplete(boolean isFinish, JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }

            @Override
            public void onFound(JSONObject beaconData) {
                RhinoUtil.callbackFunction(true, foundCallback, new Object[]{beaconData});
            }
        });
    }

    /**
     * Stops the shared beacon scanner.
     */
    @JSStaticFunction
    public static void beaconStop() {
        DevilBeacon beacon = DevilBeacon.getInstance();
        beacon.stopScanning();
    }

    /**
     * Creates a deep link from param and passes DevilLink's result JSON to the callback.
     */
    @JSStaticFunction
    public static void createDeepLink(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);

        DevilLink link = DevilLink.getInstance();
        link.create(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(param), new DevilLink.DevilLinkCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Returns the reserve URL DevilLink holds for the current activity.
     */
    @JSStaticFunction
    public static String getReserveUrl() {
        DevilLink link = DevilLink.getInstance();
        return link.getReserveUrl(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Returns DevilLink.popReserveUrl's result for the current activity.
     */
    @JSStaticFunction
    public static String popReserveUrl() {
        DevilLink link = DevilLink.getInstance();
        return link.popReserveUrl(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Returns DevilLink.consumeStandardReserveUrl's boolean for the current activity.
     */
    @JSStaticFunction
    public static boolean consumeStandardReserveUrl() {
        DevilLink link = DevilLink.getInstance();
        return link.consumeStandardReserveUrl(JevilInstance.getCurrentInstance().getActivity());
    }

    /**
     * Passes url to DevilLink.standardUrlProcess and returns its boolean.
     */
    @JSStaticFunction
    public static boolean standardUrlProcess(String url) {
        DevilLink link = DevilLink.getInstance();
        return link.standardUrlProcess(url);
    }

    /**
     * Shows a local notification described by param through DevilLink.
     */
    @JSStaticFunction
    public static void localPush(NativeObject param) {
        DevilLink.getInstance().localPush(JevilInstance.getCurrentInstance().getActivity(), RhinoUtil.toJsonObject(param));
    }

    /**
     * Saves an image of the named node's view to the album through DevilCamera and passes the
     * result data to the callback.
     */
    @JSStaticFunction
    public static void toJpg(String name, final Function callback) {
        RhinoUtil.registFunction(callback);

        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        DevilCamera.viewImageToAlbum(JevilInstance.getCurrentInstance().getActivity(), wc, new DevilCamera.DevilCameraCallback() {
            @Override
            public void onComplete(boolean isSuccess, String imageUri, JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * When the app is not yet exempt from battery optimizations, asks the user with an
     * untranslated dialog on the front activity. The positive button opens the system request
     * screen for this package through ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS with a
     * "package:" URI, started with request code 0. When the app is already exempt, nothing is
     * shown.
     */
    @JSStaticFunction
    public static void androidEscapeDozeModeIf(String msg, String msgYes, String msgNo) {

        Activity act = getFrontActivity();
        final String packageName = act.getPackageName();
        PowerManager powerManager = (PowerManager) act.getSystemService(Activity.POWER_SERVICE);
        boolean is_escape = powerManager.isIgnoringBatteryOptimizations(packageName);
        if (!is_escape) {
            DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Boolean ok = DialogInterface.BUTTON_POSITIVE == which;
                    if (ok) {
                        try {
                            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + packageName));
                            act.startActivityForResult(intent, 0);
                        } catch (Exception e) {
                            DevilExceptionHandler.handle(e);
                        }
                    }
                }
            };

            AlertDialog alert = new AlertDialog
                    .Builder(act, R.style.Theme_AppCompat_Light_Dialog_Alert)
                    .setMessage(msg)
                    .setPositiveButton(msgYes, onClick)
                    .setNegativeButton(msgNo, onClick)
                    .setCancelable(true).create();
            alert.show();
        }
    }

    /**
     * Sets this window's brightness from a percentage: 50 becomes 0.5f. The value is not clamped.
     * A negative input such as -100 gives -1.0f, WindowManager's BRIGHTNESS_OVERRIDE_NONE, which
     * returns control to the system brightness setting.
     */
    @JSStaticFunction
    public static void setBright(int bright) {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.screenBrightness = ((float) bright) / 100;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * Reads the window's brightness override back as a truncated percentage: 0.333f gives 33.
     * Without an override the field holds BRIGHTNESS_OVERRIDE_NONE, -1.0f, so the result is -100.
     * The value 0 also comes back after a reported error.
     */
    @JSStaticFunction
    public static int getBright() {
        try {
            Activity activity = JevilInstance.getCurrentInstance().getActivity();
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            float bright = lp.screenBrightness;

            return (int) (bright * 100);

        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return 0;
    }

    /**
     * Sends the user to the home screen with a CATEGORY_HOME intent. No activity is finished, so
     * the app's screens stay in its back stack.
     */
    @JSStaticFunction
    public static void exit() {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        activity.startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Opens DevilPlayerActivity with param passed as a JSON string in the "param" extra.
     */
    @JSStaticFunction
    public static void video(NativeObject param) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilPlayerActivity.class);
        intent.putExtra("param", RhinoUtil.toJsonObject(param).toString());
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
    }

    /**
     * Opens DevilPhotoActivity with param passed as a JSON string in the "param" extra.
     */
    @JSStaticFunction
    public static void photo(NativeObject param) {
        Intent intent = new Intent(JevilInstance.getCurrentInstance().getActivity(), DevilPhotoActivity.class);
        intent.putExtra("param", RhinoUtil.toJsonObject(param).toString());
        JevilInstance.getCurrentInstance().getActivity().startActivity(intent);
    }

    /**
     * Starts the WildCardTimer in the node's wcTimer tag from sec seconds.
     */
    @JSStaticFunction
    public static void timer(String name, int sec) {
        WildCardFrameLayout wc = JevilInstance.getCurrentInstance().findView(name);
        WildCardTimer timer = (WildCardTimer) wc.getTag(kr.co.ralnodor.devil.R.id.wcTimer);
        timer.startTimeFrom(sec);
    }

    /**
     * Runs an action given as text. Action.parse builds it against the current meta, and the
     * result must be a CustomInstanceAction or the cast throws. It is executed with a Trigger
     * named "nodeClicked" whose two remaining arguments are null.
     */
    @JSStaticFunction
    public static void custom(String action) {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        CustomInstanceAction custom = (CustomInstanceAction) Action.parse(activity.getApplicationContext(), JevilInstance.getCurrentInstance().getMeta(), action);
        Trigger trigger = new Trigger(activity.getApplicationContext(), JevilInstance.getCurrentInstance().getMeta(), "nodeClicked", null, null);
        custom.act(trigger);
    }

    /**
     * Calls DevilAppClear.clearApp with the application context.
     */
    @JSStaticFunction
    public static void clearApp() {
        DevilAppClear.getInstance().clearApp(JevilInstance.getCurrentInstance().getActivity().getApplicationContext());
    }

    /**
     * Returns the connected BLE devices as a script array, or null after a reported error.
     */
    @JSStaticFunction
    public static NativeArray bleConnectedList() {
        try {
            return RhinoUtil.toNativeArray(DevilBle.getInstance().getConnectedList());
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
        return null;
    }

    /**
     * Starts a BLE scan and passes each result to the script. A return value of exactly Boolean
     * true stops the scan at once; any other value, including undefined, lets it go on as far as
     * this callback is concerned.
     */
    @JSStaticFunction
    public static void bleList(NativeObject options, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilBle.getInstance().getList(RhinoUtil.toJsonObject(options), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject data) {
                Object result = RhinoUtil.callbackFunction(callback, data);
                if (result != null && result instanceof Boolean) {
                    if ((Boolean) result == true) {
                        DevilBle.getInstance().stopScanning();
                    }
                }
            }
        });
    }

    /**
     * Stops the BLE scan started by bleList.
     */
    @JSStaticFunction
    public static void bleStopScan() {
        DevilBle.getInstance().stopScanning();
    }

    /**
     * Connects to the BLE device with the given MAC address.
     */
    @JSStaticFunction
    public static void bleConnect(String mac, NativeObject options) {
        DevilBle.getInstance().connect(mac);
    }

    /**
     * Disconnects from the device with the given MAC address and returns DevilBle's boolean
     * result.
     */
    @JSStaticFunction
    public static boolean bleDisconnect(String mac) {
        return DevilBle.getInstance().disconnect(mac);
    }

    /**
     * Releases the shared DevilBle instance's resources.
     */
    @JSStaticFunction
    public static void bleRelease() {
        DevilBle.getInstance().release();
    }

    /**
     * Registers a script callback for one BLE event type; each event's JSON is passed through.
     */
    @JSStaticFunction
    public static void bleCallback(String type, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilBle.getInstance().callback(type, new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Writes to a BLE device as described by param and passes DevilBle's result JSON to the
     * callback.
     */
    @JSStaticFunction
    public static void bleWrite(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilBle.getInstance().send(RhinoUtil.toJsonObject(param), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Reads from a BLE device as described by param and passes the result JSON to the callback.
     */
    @JSStaticFunction
    public static void bleRead(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilBle.getInstance().read(RhinoUtil.toJsonObject(param), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Writes a BLE descriptor as described by param; the result JSON goes to the callback.
     */
    @JSStaticFunction
    public static void bleWriteDescriptor(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilBle.getInstance().writeDescriptor(RhinoUtil.toJsonObject(param), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Reads a BLE descriptor as described by param; the result JSON goes to the callback.
     */
    @JSStaticFunction
    public static void bleReadDescriptor(NativeObject param, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilBle.getInstance().readDescriptor(RhinoUtil.toJsonObject(param), new DevilBle.DevilBleCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    @JSStaticFunction
    public static void fileChooser(NativeObject param, final Function callback) {
        final DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        String[] requestedPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        DevilPermission.getInstance().request(activity, requestedPermissions, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean isGranted) {
                if (isGranted || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    RhinoUtil.registFunction(callback);

                    JSONObject p = RhinoUtil.toJsonObject(param);
                    Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
                    chooseFile.setType(p.optString("mime", "*/*"));
                    chooseFile.addCategory(Intent.CATEGORY_OPENABLE);
                    Intent intent = Intent.createChooser(chooseFile, "Select a File to Upload");
                    activity.startActivityForResult(intent, 4423);
                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                        @Override
                        public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
                            // This request code must match the one passed to
                            // startActivityForResult above.
                            if (requestCode == 4423 && resultCode == Activity.RESULT_OK) {
                                try {
                                    Uri uri = data.getData();
                                    // DevilUtil turns the content Uri into a file system path. A
                                    // failure there, or a null result Intent, goes to the r=false
                                    // branch with the exception text as msg.
                                    String realPath = DevilUtil.contentUriToAbsolutePath(currentActivity.getApplicationContext(), uri);
                                    RhinoUtil.callbackFunction(callback, new JSONObject()
                                            .put("r", true)
                                            .put("file", realPath)
                                    );
                                } catch (Exception e) {
                                    try {
                                        RhinoUtil.callbackFunction(callback, new JSONObject()
                                                .put("r", false)
                                                .put("msg", e.toString())
                                        );
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                return true;
                            }

                            // A cancelled picker returns a result code other than RESULT_OK, so
                            // the handler returns false and the script is not called.
                            return false;
                        }
                    });

                }
            }
        });
    }

    /**
     * Reads information about the PDF at url and passes DevilPdf's JSON to the callback.
     */
    @JSStaticFunction
    public static void pdfInfo(String url, final Function callback) {
        RhinoUtil.registFunction(callback);
        DevilPdf.getInfo(url, new DevilPdf.DevilPdfCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Renders the PDF at url to images; p is passed to DevilPdf as the NativeObject itself, and
     * the result JSON goes to the callback.
     */
    @JSStaticFunction
    public static void pdfToImage(final String url, NativeObject p, final Function callback) {

        RhinoUtil.registFunction(callback);
        DevilPdf.pdfToImage(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), url, p, new DevilPdf.DevilPdfCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Registers a callback for one event type of the image map in the named node; the node's first
     * child must be a DevilImageMap.
     */
    @JSStaticFunction
    public static void imageMapCallback(String name, String type, final Function callback) {
        ViewGroup vg = JevilInstance.getCurrentInstance().findView(name);
        DevilImageMap instance = (DevilImageMap) vg.getChildAt(0);
        RhinoUtil.registFunction(callback);
        instance.setCallback(type, new DevilImageMap.DevilImageMapCallback() {
            @Override
            public void onComplete(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Calls relocation with areaId on the image map in the named node.
     */
    @JSStaticFunction
    public static void imageMapLocation(String name, String areaId, final Function callback) {
        ViewGroup vg = JevilInstance.getCurrentInstance().findView(name);
        DevilImageMap instance = (DevilImageMap) vg.getChildAt(0);
        instance.relocation(areaId);
    }

    /**
     * Focuses the given area of the image map in the named node.
     */
    @JSStaticFunction
    public static void imageMapFocus(String name, String areaId) {
        ViewGroup vg = JevilInstance.getCurrentInstance().findView(name);
        DevilImageMap instance = (DevilImageMap) vg.getChildAt(0);
        instance.focus(areaId);
    }

    /**
     * Switches the image map's mode, passing data converted to JSON.
     */
    @JSStaticFunction
    public static void imageMapMode(String name, String mode, NativeObject data) {
        ViewGroup vg = JevilInstance.getCurrentInstance().findView(name);
        DevilImageMap instance = (DevilImageMap) vg.getChildAt(0);
        instance.setMode(mode, RhinoUtil.toJsonObject(data));
    }

    /**
     * Applies a configuration object, converted to JSON, to the image map in the named node.
     */
    @JSStaticFunction
    public static void imageMapConfig(String name, NativeObject data) {
        ViewGroup vg = JevilInstance.getCurrentInstance().findView(name);
        DevilImageMap instance = (DevilImageMap) vg.getChildAt(0);
        instance.config(RhinoUtil.toJsonObject(data));
    }

    /**
     * Returns the tablet flag held in WildCardConstructor.IS_TABLET.
     */
    @JSStaticFunction
    public static boolean isTablet() {
        return WildCardConstructor.IS_TABLET;
    }

    /**
     * Returns the current DevilActivity's landscape state.
     */
    @JSStaticFunction
    public static boolean isScreenOrientationLandscape() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        return activity.isLandscape();
    }

    /**
     * Asks the current DevilActivity to change its screen orientation.
     */
    @JSStaticFunction
    public static void changeScreenOrientation() {
        DevilActivity activity = (DevilActivity) JevilInstance.getCurrentInstance().getActivity();
        activity.changeScreenOrientation();
    }

    /**
     * Returns the UTF-8 bytes of s as hex through DevilUtil.byteArrayToHex; ASCII characters take
     * one byte each, while most Hangul syllables take three.
     */
    @JSStaticFunction
    public static String getByte(String s) {
        return DevilUtil.byteArrayToHex(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Converts a hex string back to text with DevilUtil.safeHexToString.
     */
    @JSStaticFunction
    public static String getTextFromHex(String s) {
        return DevilUtil.safeHexToString(s);
    }

    /**
     * Replaces "host" in the shared project JSON, so every later request here built from a "/"
     * path goes to the new host; nothing is saved to preferences. Passing null removes the key,
     * after which optString("host") yields "" and such paths are requested without a prefix.
     */
    @JSStaticFunction
    public static void configHost(String host) {
        try {
            WildCardConstructor.getInstance().getProject().put("host", host);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the current "host" value, or null when the key is absent.
     */
    @JSStaticFunction
    public static String getConfigHost() {
        return WildCardConstructor.getInstance().getProject().optString("host", null);
    }

    /**
     * Adds a custom entry to DebugView, with type as its label and d converted to JSON.
     */
    @JSStaticFunction
    public static void log(String type, NativeObject d) {
        DebugView.log(DebugView.TYPE.CUSTOM, type, RhinoUtil.toJsonObject(d));
    }

    /**
     * Returns DevilUtil.sha256 of value.
     */
    @JSStaticFunction
    public static String sha256(String value) {
        return DevilUtil.sha256(value);
    }

    /**
     * Returns DevilUtil.sha256ToHex of value.
     */
    @JSStaticFunction
    public static String sha256ToHex(String value) {
        return DevilUtil.sha256ToHex(value);
    }

    /**
     * Returns DevilUtil.sha256ToHash of value.
     */
    @JSStaticFunction
    public static String sha256ToHash(String value) {
        return DevilUtil.sha256ToHash(value);
    }

    /**
     * Returns DevilUtil.sha512ToHash of value.
     */
    @JSStaticFunction
    public static String sha512ToHash(String value) {
        return DevilUtil.sha512ToHash(value);
    }

    /**
     * Passes an event to DevilSdk.devilSdkGAListener with the default project id, the fixed string
     * "custom" and param.event as the name. Nothing happens when no listener is set, and a missing
     * "event" throws.
     */
    @JSStaticFunction
    public static void gaEvent(NativeObject param) {
        if (DevilSdk.devilSdkGAListener != null) {
            String projectId = WildCardConstructor.getDefaultProjectId();
            DevilSdk.devilSdkGAListener.onEvent(projectId, "custom", param.get("event").toString(), null);
        }
    }

    /**
     * Passes param to DevilContact unchanged, without converting it to JSON.
     */
    @JSStaticFunction
    public static void contactAdd(NativeObject param) {
        DevilContact.getInstance().add(param);
    }

    /**
     * Hands both the options and the script Function to DevilContact without conversion or
     * registFunction, so DevilContact makes the callback itself.
     */
    @JSStaticFunction
    public static void contactSelect(NativeObject param, final Function callback) {
        DevilContact.getInstance().select(param, callback);
    }

    /**
     * Starts the given project and scheme with DevilActivity as the screen class and an explicit
     * base URL; the completion result is ignored.
     */
    @JSStaticFunction
    public static void previewProject(final String projectId, String schemeId, String baseUrl) {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        DevilSdk.start(activity, projectId, schemeId, DevilActivity.class, baseUrl, new DevilSdk.DevilSdkStartComplete() {
            @Override
            public void onComplete(boolean available) {
            }
        });
    }

    /**
     * Starts another project through DevilSdk and, when it reports available, restores that
     * project's saved hosts. The pref keys project_id + "_HOST" and project_id + "_WEB_HOST"
     * override "host" and "web_host" in the project JSON. For project "p1" the keys are "p1_HOST"
     * and "p1_WEB_HOST", which _save writes without a project suffix and save does not.
     */
    @JSStaticFunction
    public static void _startProject(final String project_id) {
        Activity activity = JevilInstance.getCurrentInstance().getActivity();
        DevilSdk.start(activity, project_id, new DevilSdk.DevilSdkStartComplete() {
            @Override
            public void onComplete(boolean available) {
                if (available) {
                    try {
                        String hostKey = project_id + "_HOST";
                        String webHostKey = project_id + "_WEB_HOST";
                        SharedPreferences pref = activity.getSharedPreferences("pref", Context.MODE_PRIVATE);
                        String host = pref.getString(hostKey, null);
                        String webHost = pref.getString(webHostKey, null);
                        if (host != null) {
                            WildCardConstructor.getInstance().getProject().put("host", host);
                        }
                        if (webHost != null) {
                            WildCardConstructor.getInstance().getProject().put("web_host", webHost);
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                }

            }
        });
    }

    /**
     * Adds one marker to the map component found by node name. param is passed as the NativeObject
     * itself, and callback is not used.
     */
    @JSStaticFunction
    public static void mapAddMarker(String nodeName, NativeObject param, Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.addMarker(param);
    }

    /**
     * Adds the elements of array as markers in order. Each element must be a NativeObject,
     * otherwise the cast throws after the earlier markers have already been added.
     */
    @JSStaticFunction
    public static void mapAddMarkers(String nodeName, NativeArray array, Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        for (int i = 0; i < array.getLength(); i++) {
            component.addMarker((NativeObject) array.get(i));
        }
    }

    /**
     * Updates one marker on the named map with the raw NativeObject.
     */
    @JSStaticFunction
    public static void mapUpdateMarker(String nodeName, NativeObject param, Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.updateMarker(param);
    }

    /**
     * Updates markers in array order; a non-object element stops the loop with the earlier updates
     * already applied.
     */
    @JSStaticFunction
    public static void mapUpdateMarkers(String nodeName, NativeArray array, Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        for (int i = 0; i < array.getLength(); i++) {
            component.updateMarker((NativeObject) array.get(i));
        }
    }

    /**
     * Removes the marker with the given id from the named map.
     */
    @JSStaticFunction
    public static void mapRemoveMarker(String nodeName, String id) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.removeMarker(id);
    }

    /**
     * Adds a circle described by param to the named map.
     */
    @JSStaticFunction
    public static void mapAddCircle(String nodeName, NativeObject param, Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.addCircle(param);
    }

    /**
     * Removes the circle with the given id from the named map.
     */
    @JSStaticFunction
    public static void mapRemoveCircle(String nodeName, String id) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.removeCircle(id);
    }

    /**
     * Moves the named map's camera as described by param.
     */
    @JSStaticFunction
    public static void mapCamera(String nodeName, NativeObject param, Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.camera(param);
    }

    /**
     * Registers a script callback for one named map event; each event's JSON is passed through.
     */
    @JSStaticFunction
    public static void mapCallback(String nodeName, String event, final Function callback) {
        DevilGoogleMapMarketComponent component = (DevilGoogleMapMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        RhinoUtil.registFunction(callback);
        component.setMapViewListener(event, new DevilGoogleMapMarketComponent.MapViewListener() {
            @Override
            public void onEvent(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Asks DevilReview to show the review prompt, passing force through, and returns its boolean.
     */
    @JSStaticFunction
    public static boolean review(boolean force) {
        return DevilReview.getInstance().review(JevilInstance.getCurrentInstance().getActivity(), force);
    }

    /**
     * Changes the language that Lang.trans uses for later toasts, alerts and confirmations and
     * that getLanguage reports.
     */
    @JSStaticFunction
    public static void setLanguage(String language) {
        Lang.setCurrentLang(language);
    }

    /**
     * Returns the current language code from Lang; sendPushKeyWithDevilServer sends this same
     * value.
     */
    @JSStaticFunction
    public static String getLanguage() {
        return Lang.getCurrentLang();
    }

    /**
     * Translates code with Lang.trans for the current language.
     */
    @JSStaticFunction
    public static String languageTrans(String code) {
        return Lang.trans(code);
    }

    /**
     * Saves the named paint component's drawing and passes the save result JSON to the callback.
     */
    @JSStaticFunction
    public static void paintSave(String nodeName, final Function callback) {
        DevilPaintMarketComponent component = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        RhinoUtil.registFunction(callback);
        component.saveImage(new DevilPaintMarketComponent.DevilPaintMarketComponentListener() {
            @Override
            public void onSave(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Returns whether the named paint component reports an empty drawing.
     */
    @JSStaticFunction
    public static boolean paintIsEmpty(String nodeName) {
        DevilPaintMarketComponent component = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        return component.isEmpty();
    }

    /**
     * Clears the named paint component's drawing.
     */
    @JSStaticFunction
    public static void paintClear(String nodeName) {
        DevilPaintMarketComponent component = (DevilPaintMarketComponent) JevilInstance.getCurrentInstance().findViewMarketComponent(nodeName);
        component.clear();

    }

    /**
     * Starts the gyroscope with param passed as the raw NativeObject; each reading's JSON goes to
     * the callback through the overload that takes an argument array.
     */
    @JSStaticFunction
    public static void gyroscopeStart(NativeObject param, final Function callback) {
        DevilGyroscope.getInstance().startGyroscope(JevilInstance.getCurrentInstance().getActivity(), param, new DevilGyroscope.DevilGyroscopeCallback() {
            @Override
            public void onCallback(JSONObject result) {
                RhinoUtil.callbackFunction(true, callback, new Object[]{result});
            }
        });
    }

    /**
     * Stops the gyroscope started by gyroscopeStart.
     */
    @JSStaticFunction
    public static void gyroscopeStop() {
        DevilGyroscope.getInstance().stopGyroscope();
    }

    /**
     * Returns the recorded gyroscope data selected by params as a script array, synchronously.
     */
    @JSStaticFunction
    public static NativeArray gyroscopeData(NativeObject params) {
        return RhinoUtil.toNativeArray(DevilGyroscope.getInstance().getData(params));
    }

    /**
     * Requests the gyroscope data as a zip from DevilGyroscope and passes the resulting JSON to
     * the callback.
     */
    @JSStaticFunction
    public static void gyroscopeZipData(NativeObject params, Function callback) {
        RhinoUtil.registFunction(callback);
        DevilGyroscope.getInstance().getZipData(params, new DevilGyroscope.DevilGyroscopeCallback() {
            @Override
            public void onCallback(JSONObject json) {
                RhinoUtil.callbackFunction(callback, json);
            }
        });
    }

    /**
     * Connects to the MQTT broker described by param and passes the connection result JSON to the
     * callback.
     */
    @JSStaticFunction
    public static void mqttConnect(NativeObject param, Function callback) {
        RhinoUtil.registFunction(callback);
        DevilMqtt.getInstance().connect(RhinoUtil.toJsonObject(param), new DevilMqtt.DevilMqttCallback() {
            @Override
            public void onCallback(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Returns DevilMqtt's current connection state.
     */
    @JSStaticFunction
    public static boolean mqttIsConnected() {
        return DevilMqtt.getInstance().isConnected();
    }

    /**
     * Subscribes as described by param; the subscription result JSON goes to the callback.
     */
    @JSStaticFunction
    public static void mqttSubscribe(NativeObject param, Function callback) {
        RhinoUtil.registFunction(callback);
        DevilMqtt.getInstance().subscribe(RhinoUtil.toJsonObject(param), new DevilMqtt.DevilMqttCallback() {
            @Override
            public void onCallback(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Publishes as described by param; the publish result JSON goes to the callback.
     */
    @JSStaticFunction
    public static void mqttPublish(NativeObject param, Function callback) {
        RhinoUtil.registFunction(callback);
        DevilMqtt.getInstance().publish(RhinoUtil.toJsonObject(param), new DevilMqtt.DevilMqttCallback() {
            @Override
            public void onCallback(JSONObject result) {
                RhinoUtil.callbackFunction(callback, result);
            }
        });
    }

    /**
     * Sets the listener for incoming MQTT events; each event's JSON is passed to the script.
     */
    @JSStaticFunction
    public static void mqttListener(Function callback) {
        RhinoUtil.registFunction(callback);
        DevilMqtt.getInstance().setListener(new DevilMqtt.DevilMqttListener() {

            @Override
            public void onEvent(JSONObject data) {
                RhinoUtil.callbackFunction(callback, data);
            }
        });
    }

    /**
     * Releases the shared DevilMqtt instance.
     */
    @JSStaticFunction
    public static void mqttRelease() {
        DevilMqtt.getInstance().release();
    }

    /**
     * Sends raw touch events of the named node to the script as {action, touches}, where each
     * touch has its pointer id as a string and x and y converted from pixels to sketch units.
     * Installing it replaces the node's existing touch listener.
     */
    @JSStaticFunction
    public static void touchListener(String nodeName, final Function callback) {
        RhinoUtil.registFunction(callback);
        WildCardFrameLayout component = JevilInstance.getCurrentInstance().findView(nodeName);
        component.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    Context ctx = JevilInstance.getCurrentInstance().getActivity().getApplicationContext();

                    int pointCount = event.getPointerCount();

                    String action = "?";
                    // getAction() keeps the pointer index in its upper bits, so the pointer cases
                    // are matched by mask. A second finger going down gives 261 (5 plus index 1
                    // shifted left by 8): 261 & 5 is 5, so "down". Lifting it gives 262: 262 & 5
                    // is 4, which fails the first test, and 262 & 6 is 6, so "up". An action that
                    // matches none keeps "?".
                    if (event.getAction() == MotionEvent.ACTION_DOWN || (event.getAction() & MotionEvent.ACTION_POINTER_DOWN) == MotionEvent.ACTION_POINTER_DOWN) {
                        action = "down";
                    } else if (event.getAction() == MotionEvent.ACTION_UP || (event.getAction() & MotionEvent.ACTION_POINTER_UP) == MotionEvent.ACTION_POINTER_UP) {
                        action = "up";
                    } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        action = "move";
                    } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                        action = "cancel";
                    }

                    JSONArray touches = new JSONArray();
                    for (int i = 0; i < pointCount; i++) {
                        int id = event.getPointerId(i);
                        double x = WildCardUtil.convertPixelToSketch(ctx, event.getX(i));
                        double y = WildCardUtil.convertPixelToSketch(ctx, event.getY(i));

                        JSONObject param = new JSONObject();
                        param.put("id", "" + id);
                        param.put("x", x);
                        param.put("y", y);

                        touches.put(param);
                    }
                    // Events other than moves are also written to logcat with the pointer count,
                    // the action and the pointer ids; moves arrive in long streams and are left
                    // out.
                    if (event.getAction() != MotionEvent.ACTION_MOVE) {
                        String log = "";
                        for (int i = 0; i < touches.length(); i++) {
                            log += touches.optJSONObject(i).optString("id") + " ";
                        }
                        Log.i("JEVILTOUCH", String.format("count %d %s %s", pointCount, action, log));
                    }

                    JSONObject result = new JSONObject();
                    result.put("action", action);
                    result.put("touches", touches);
                    RhinoUtil.callbackFunction(callback, result);
                } catch (Exception e) {
                    DevilExceptionHandler.handle(e);
                }

                // Returning true consumes the event; Android delivers the later move and up events
                // to this listener only when ACTION_DOWN was consumed. It is returned even after a
                // reported error.
                return true;
            }
        });
    }

    /**
     * Puts text on the system clipboard as a plain-text clip with an empty label, replacing the
     * current primary clip.
     */
    @JSStaticFunction
    public static void clipboard(String text) {
        ClipboardManager clipboardManager = (ClipboardManager) JevilInstance.getCurrentInstance().getActivity().getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("", text);
        clipboardManager.setPrimaryClip(clipData);
    }
}
