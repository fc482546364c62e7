/*
 * Sends exceptions to a remote abnormal-report endpoint and shows them in non-cancelable alert
 * dialogs. The Activity overload of handle reports before any check and alerts on the given
 * activity. The Exception overload reports and alerts only while the current Jevil activity is
 * live, and the String overload only alerts. sendExceptionLog turns an exception into text and
 * passes it to reportAbnormal, which adds device and project fields and throttles posts through
 * the shared lastReportTime.
 */
package kr.co.ralnodor.devil.core.debug;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.NativeObject;

public class DevilExceptionHandler {

    /**
     * Reports before checking the context, so the report goes out even when no alert can be shown.
     * It uses the context passed, so it needs no current Jevil activity.
     */
    public static void handle(Activity context, NativeObject xscope, Exception e) {
        sendExceptionLog(context, e);
        // A null context already makes sendExceptionLog fail inside its own try, so only the alert
        // is skipped here.
        if (context != null && !context.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setMessage(e.getMessage());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Shows the text on the current Jevil activity without sending any report; nothing appears if
     * that activity is null or finishing.
     */
    public static void handle(String str) {
        if (JevilInstance.getCurrentInstance().getActivity() != null && !JevilInstance.getCurrentInstance().getActivity().isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setMessage(str);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Prints the trace, then reports and alerts only while the current Jevil activity is live,
     * using its application context for the report.
     */
    public static void handle(Exception e) {
        e.printStackTrace();
        if (JevilInstance.getCurrentInstance().getActivity() != null && !JevilInstance.getCurrentInstance().getActivity().isFinishing()) {
            sendExceptionLog(JevilInstance.getCurrentInstance().getActivity().getApplicationContext(), e);
            AlertDialog.Builder builder = new AlertDialog.Builder(JevilInstance.getCurrentInstance().getActivity(), R.style.Theme_AppCompat_Light_Dialog_Alert);
            builder.setMessage(e.getMessage());
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }
    /**
     * Time in ms of the last accepted report, shared by all callers; the initial -1 lets the first
     * call through.
     */
    static long lastReportTime = -1;
    /**
     * Drops any call within 3000 ms of the last accepted one; for example, after calls at 10000
     * and 12500 ms only the first is posted, and a call at 13001 passes. It adds screen, project,
     * package and device fields to the caller's own param and posts it with empty headers,
     * ignoring the response. The screen lookup needs the current activity to be a DevilActivity,
     * and lastReportTime is set before the post.
     */
    public static void reportAbnormal(Context context, JSONObject param) throws Exception {
        if (System.currentTimeMillis() - lastReportTime > 3000) {
            String packageName = context.getPackageName();
            String projectId = Jevil.get("PROJECT_ID");
            param.put("screen", ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).getScreenName());
            param.put("project_id", projectId);
            param.put("package", packageName);
            param.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
            param.put("os", "android");
            param.put("model", Build.MODEL);
            lastReportTime = System.currentTimeMillis();
            WildCardConstructor.networkImageLoader.onHttpPost("https://api.builder-service.example/api/report/abnormal", new HashMap<>(), param, new WildCardConstructor.WildCardHttpResponse() {
                @Override
                public void onResponse(JSONObject jsonObject) {

                }
            });
        }
    }

    public static void sendExceptionLog(Context context, Exception e) {
        try {
            // Reporting is skipped entirely when the app's package name equals one fixed value.
            if (context.getPackageName().equals("kr.co.ralnodor.cloudjsonviewer")) {
                return;
            }
            String exceptionAsString;
            // Rhino script errors send only their message; other exceptions send their full stack
            // trace text.
            if (e instanceof EvaluatorException || e instanceof EcmaError) {
                exceptionAsString = e.getMessage();
            } else {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                exceptionAsString = sw.toString();
            }
            reportAbnormal(context, new JSONObject().put("exception", exceptionAsString));
        } catch (Exception err) {
            err.printStackTrace();
        }
    }
}
