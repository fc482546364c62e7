package kr.co.ralnodor.devil.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kr.co.ralnodor.devil.WildCardConstructor;
import kr.co.ralnodor.devil.core.view.DevilAlertDialog;
import kr.co.ralnodor.devil.extra.FlexScreen;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers of the SDK: hex and hash text, image orientation and size, uri and path
 * conversion, alerts, full screen, and the file transfers scripts start (upload, download).
 * Network work runs off the main thread and every callback is delivered on the main thread.
 */
public class DevilUtil {

    public interface AlertDialogCallback {
        void onClick(boolean yes);
    }

    public interface DevilUtilCallback {
        void complete(JSONObject result);
    }

    public interface DownloadCallback {
        void complete(boolean success, String filePath, Uri fileUri, String fileMimeType);
    }

    /** Longest side resizeIfTooBig leaves a bitmap with. */
    private static final int MAX_IMAGE_SIDE = 2048;

    /** Uploads run one at a time in order; httpQueueClear drops the ones not started yet. */
    private static final ThreadPoolExecutor httpQueue = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    /*
     * Text
     */

    /** Upper-case hex, two digits per byte: {0x41, 0x0D} gives "410D". */
    public static String byteArrayToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    public static byte[] hexToByteArray(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(i * 2), 16) << 4) + Character.digit(hex.charAt(i * 2 + 1), 16));
        }
        return bytes;
    }

    /**
     * Hex to UTF-8 text. Whitespace is skipped, an odd last digit is ignored and byte sequences
     * that are not UTF-8 become replacement characters, so any input gives a string.
     */
    public static String safeHexToString(String hex) {
        return new String(hexToByteArray(hex.replaceAll("\\s", "")), StandardCharsets.UTF_8);
    }

    private static byte[] digest(String algorithm, String value) {
        try {
            return MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** SHA-256 of the UTF-8 text as lower-case hex. */
    public static String sha256(String value) {
        return byteArrayToHex(digest("SHA-256", value)).toLowerCase();
    }

    /** SHA-256 of the UTF-8 text as upper-case hex, the format of byteArrayToHex. */
    public static String sha256ToHex(String value) {
        return byteArrayToHex(digest("SHA-256", value));
    }

    /** SHA-256 of the UTF-8 text as Base64, the way key hashes are written. */
    public static String sha256ToHash(String value) {
        return Base64.encodeToString(digest("SHA-256", value), Base64.NO_WRAP);
    }

    /** SHA-512 of the UTF-8 text as Base64. */
    public static String sha512ToHash(String value) {
        return Base64.encodeToString(digest("SHA-512", value), Base64.NO_WRAP);
    }

    /*
     * Images
     */

    /**
     * Turns the bitmap the way the EXIF orientation of the file at path says, so it shows upright.
     * Without EXIF data, or when the file can't be read, the bitmap is returned as it is.
     */
    public static Bitmap modifyOrientation(Bitmap bitmap, String path) {
        try {
            return applyOrientation(bitmap, new ExifInterface(path));
        } catch (IOException e) {
            return bitmap;
        }
    }

    public static Bitmap modifyOrientation(Context context, Bitmap bitmap, Uri uri) throws IOException {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return applyOrientation(bitmap, new ExifInterface(in));
        }
    }

    /** Decodes the file and turns it upright. */
    public static Bitmap modifyOrientation(String path) {
        return modifyOrientation(BitmapFactory.decodeFile(path), path);
    }

    private static Bitmap applyOrientation(Bitmap bitmap, ExifInterface exif) {
        int degrees = exif.getRotationDegrees();
        boolean flipped = exif.isFlipped();
        if (degrees == 0 && !flipped) {
            return bitmap;
        }
        // Rotating first and then mirroring covers all eight EXIF orientations, e.g. TRANSPOSE is
        // 90 degrees and then a mirror.
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        if (flipped) {
            matrix.postScale(-1, 1);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static Bitmap getResizedBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }

    /** Scales the bitmap down, keeping its shape, when its longest side is over 2048 px. */
    public static Bitmap resizeIfTooBig(Bitmap bitmap) {
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= MAX_IMAGE_SIDE) {
            return bitmap;
        }
        float ratio = (float) MAX_IMAGE_SIDE / longest;
        return getResizedBitmap(bitmap, Math.round(bitmap.getWidth() * ratio), Math.round(bitmap.getHeight() * ratio));
    }

    /** The GPS position stored in the image's EXIF as {lat, lng}, or null when it has none. */
    public static float[] getLatLngFromImage(String path) throws IOException {
        double[] latLng = new ExifInterface(path).getLatLong();
        if (latLng == null) {
            return null;
        }
        return new float[]{(float) latLng[0], (float) latLng[1]};
    }

    /*
     * Uri, path, file names
     */

    /**
     * A file path for the gallery://, file:// and content:// forms the SDK passes around; a plain
     * path comes back unchanged. Content is copied to the cache (see contentUriToAbsolutePath).
     */
    public static String uriToPath(Context context, String uri) throws IOException {
        if (uri.startsWith("gallery://")) {
            return uri.substring("gallery://".length());
        } else if (uri.startsWith("file://")) {
            return Uri.parse(uri).getPath();
        } else if (uri.startsWith("content://")) {
            return contentUriToAbsolutePath(context, Uri.parse(uri));
        }
        return uri;
    }

    /**
     * Copies what the content uri points to into the app's cache folder, under the name the
     * provider gives it, and returns that file's path.
     */
    public static String contentUriToAbsolutePath(Context context, Uri uri) throws IOException {
        String name = null;
        Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
            cursor.close();
        }
        if (name == null) {
            name = uri.getLastPathSegment();
        }
        File file = new File(context.getCacheDir(), name);
        try (InputStream in = context.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            copy(in, out, 0, null);
        }
        return file.getAbsolutePath();
    }

    /** The text after the last dot of the name, or "" when there is none: "a/b.JPG" gives "JPG". */
    public static String getExtension(String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** The MIME type for the file name's extension, application/octet-stream when unknown. */
    public static String pathToMime(String path) {
        String mime = URLConnection.guessContentTypeFromName(new File(path).getName().toLowerCase());
        return mime != null ? mime : "application/octet-stream";
    }

    /** Query parameters of the uri, decoded: ?a=1&b=x%20y gives {"a":"1","b":"x y"}. */
    public static JSONObject queryToJsonObject(Uri uri) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : uri.getQueryParameterNames()) {
            result.put(name, uri.getQueryParameter(name));
        }
        return result;
    }

    /** Query parameters of the url, decoded, in their order. */
    public static Map<String, String> splitQuery(String url) {
        Uri uri = Uri.parse(url);
        Map<String, String> result = new LinkedHashMap<>();
        for (String name : uri.getQueryParameterNames()) {
            result.put(name, uri.getQueryParameter(name));
        }
        return result;
    }

    /** An int meta-data value of the application (for android:resource values, the id). */
    public static int getMetaInt(Context context, String name) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(name);
    }

    /*
     * Screen
     */

    /** Plays a raw resource once and frees the player when it ends. */
    public static void playSound(Context context, int rawId) {
        MediaPlayer player = MediaPlayer.create(context, rawId);
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.start();
    }

    private static final int FULL_SCREEN_FLAGS = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

    /** Hides the status and navigation bars again, e.g. after a dialog closed. */
    public static void requestFullScreen(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | FULL_SCREEN_FLAGS);
    }

    /**
     * For a dialog's onCreate, before setContentView: no title, and the dialog window covers the
     * status and navigation bars like the full-screen activity under it.
     */
    public static void requestFullScreen(Dialog dialog) {
        if (dialog instanceof AppCompatDialog) {
            ((AppCompatDialog) dialog).supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        } else {
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        Window window = dialog.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        View decor = window.getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() | FULL_SCREEN_FLAGS);
    }

    /**
     * How far content must move down to clear the status bar: its height when the activity's
     * window is laid out behind the status bar (translucent status bar, no limits, or layout
     * full screen), otherwise 0.
     */
    public static int getAndroidAdjustY(Context context) {
        if (context instanceof Activity) {
            Window window = ((Activity) context).getWindow();
            boolean behindStatusBar = (window.getAttributes().flags
                    & (WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)) != 0
                    || (window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0;
            if (behindStatusBar) {
                return FlexScreen.getInstance().getStatusBarHeight();
            }
        }
        return 0;
    }

    /*
     * Alerts
     */

    public static void showAlert(Activity activity, String msg) {
        showAlert(activity, msg, true, activity.getString(android.R.string.ok), true, null);
    }

    /**
     * One-button alert. With useTemplate the project's alert-devil-template block is used when the
     * project has one; otherwise a plain AlertDialog. Either becomes the activity's active alert,
     * so setActiveAlertMessage/closeActiveAlert reach it. The callback (may be null) gets true
     * when the button is pressed.
     */
    public static void showAlert(Activity activity, String msg, boolean useTemplate, String yes, boolean cancelable, final AlertDialogCallback callback) {
        if (useTemplate && DevilAlertDialog.showAlertTemplate(activity, msg, yes, cancelable, new DevilAlertDialog.SelectListener() {
            @Override
            public void onSelect(boolean selected) {
                if (callback != null) {
                    callback.onClick(selected);
                }
            }
        })) {
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_Light_Dialog_Alert)
                .setMessage(msg)
                .setPositiveButton(yes, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        if (callback != null) {
                            callback.onClick(true);
                        }
                    }
                })
                .setCancelable(cancelable)
                .create();
        alertDialog.show();
        if (activity instanceof DevilBaseActivity) {
            ((DevilBaseActivity) activity).setActiveAlert(alertDialog);
        }
    }

    /*
     * Network
     */

    private static void runOnMain(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static void respond(final WildCardConstructor.WildCardHttpResponse response, final JSONObject data) {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                response.onResponse(data);
            }
        });
    }

    /** Copies in to out, telling progress the bytes written so far out of total. */
    private static void copy(InputStream in, OutputStream out, long total, final WildCardConstructor.WildCardHttpResponse progress) throws IOException {
        byte[] buffer = new byte[8192];
        long written = 0;
        int lastPercent = -1;
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
            written += n;
            if (progress != null && total > 0) {
                int percent = (int) (written * 100 / total);
                if (percent != lastPercent) {
                    lastPercent = percent;
                    try {
                        respond(progress, new JSONObject().put("progress", percent).put("sent", written).put("total", total));
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /**
     * The answer as the app's HTTP backend gives it (an object as is, an array under
     * "devil_list", other text under "string"), plus "r" when the server sent none: true for a
     * 2xx status. An upload answered with an empty 200 therefore reads {"string":"","r":true}.
     */
    private static JSONObject readAnswer(HttpURLConnection connection) throws IOException, JSONException {
        int code = connection.getResponseCode();
        InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream body = in) {
                copy(body, bytes, 0, null);
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        JSONObject result;
        if (text.startsWith("{")) {
            result = new JSONObject(text);
        } else if (text.startsWith("[")) {
            result = new JSONObject().put("devil_list", new JSONArray(text));
        } else {
            result = new JSONObject().put("string", text);
        }
        if (!result.has("r")) {
            result.put("r", code >= 200 && code < 300);
        }
        return result;
    }

    private static JSONObject failure(Exception e) {
        try {
            return new JSONObject().put("r", false).put("msg", e.toString());
        } catch (JSONException je) {
            throw new IllegalStateException(je);
        }
    }

    private static HttpURLConnection open(String url, String method, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DevilSdk.url(url)).openConnection();
        connection.setRequestMethod(method.toUpperCase());
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Sends the file at filePath as the body of one request (e.g. a PUT to a presigned storage
     * url) with the given headers. The request waits its turn in the upload queue. A request that
     * fails to complete answers {"r":false,"msg":...}.
     */
    public static void http(final String url, final String method, final Map<String, String> headers, final String filePath, final WildCardConstructor.WildCardHttpResponse response) {
        httpQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(filePath);
                    HttpURLConnection connection = open(url, method, headers);
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(file.length());
                    try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                        copy(in, out, 0, null);
                    }
                    respond(response, readAnswer(connection));
                    connection.disconnect();
                } catch (Exception e) {
                    respond(response, failure(e));
                }
            }
        });
    }

    /**
     * Posts one file as multipart/form-data (field name, file name filename). With showProgress,
     * progress gets {"progress":percent,"sent":bytes,"total":bytes} while the body goes out; the
     * answer goes to complete. The request waits its turn in the upload queue.
     */
    public static void multiPartUpload(final Context context, final boolean showProgress, final String url, final Map<String, String> headers,
                                       final String name, final String filename, final String path,
                                       final WildCardConstructor.WildCardHttpResponse progress, final WildCardConstructor.WildCardHttpResponse complete) {
        httpQueue.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(uriToPath(context, path));
                    String boundary = "----DevilBoundary" + System.currentTimeMillis();
                    byte[] head = ("--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"
                            + "Content-Type: " + pathToMime(filename) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8);
                    byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);

                    HttpURLConnection connection = open(url, "POST", headers);
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    connection.setDoOutput(true);
                    long total = head.length + file.length() + tail.length;
                    connection.setFixedLengthStreamingMode(total);

                    try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                        out.write(head);
                        copy(in, out, file.length(), showProgress ? progress : null);
                        out.write(tail);
                    }

                    respond(complete, readAnswer(connection));
                    connection.disconnect();
                } catch (Exception e) {
                    respond(complete, failure(e));
                }
            }
        });
    }

    /** Drops the uploads still waiting in the queue; the one running finishes. */
    public static void httpQueueClear() {
        httpQueue.getQueue().clear();
    }

    /** Fetches url into file (folders are made) and returns the MIME type the server named, or the file name's. */
    private static String fetch(String url, File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        HttpURLConnection connection = open(url, "GET", null);
        if (connection.getResponseCode() >= 400) {
            throw new IOException("HTTP " + connection.getResponseCode() + " " + url);
        }
        String mime = connection.getContentType();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            copy(in, out, 0, null);
        }
        connection.disconnect();
        return mime != null ? mime.split(";")[0].trim() : pathToMime(file.getName());
    }

    /**
     * Downloads url into destFileName, a file path. complete gets {"r":true,"file":path} or
     * {"r":false,"msg":...} on the main thread. With showProgress the activity's loading indicator
     * shows meanwhile.
     */
    public static void saveFileFromUrl(final Activity activity, final String url, final String destFileName, final boolean showProgress, final DevilUtilCallback complete) {
        if (showProgress && activity instanceof DevilBaseActivity) {
            ((DevilBaseActivity) activity).showIndicator();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    File file = new File(destFileName);
                    fetch(url, file);
                    result = new JSONObject().put("r", true).put("file", file.getAbsolutePath());
                } catch (Exception e) {
                    result = failure(e);
                }
                final JSONObject fResult = result;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (showProgress && activity instanceof DevilBaseActivity) {
                            ((DevilBaseActivity) activity).hideIndicator();
                        }
                        complete.complete(fResult);
                    }
                });
            }
        }).start();
    }

    public static void download(Activity activity, String url, DownloadCallback callback) {
        download(activity, url, null, false, callback);
    }

    /**
     * Downloads url into the app's external Downloads folder under name (or the url's last path
     * segment). callback gets, on the main thread, the path, a content uri of the app's
     * FileProvider ({package}.provider) that other apps can be granted, and the MIME type; or
     * success false and nulls. With showProgress the activity's loading indicator shows meanwhile.
     */
    public static void download(final Activity activity, final String url, final String name, final boolean showProgress, final DownloadCallback callback) {
        if (showProgress && activity instanceof DevilBaseActivity) {
            ((DevilBaseActivity) activity).showIndicator();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name != null ? name : Uri.parse(url).getLastPathSegment());
                String mime = null;
                Uri uri = null;
                try {
                    mime = fetch(url, file);
                    uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", file);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean success = uri != null;
                final String fMime = mime;
                final Uri fUri = uri;
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        if (showProgress && activity instanceof DevilBaseActivity) {
                            ((DevilBaseActivity) activity).hideIndicator();
                        }
                        callback.complete(success, success ? file.getAbsolutePath() : null, fUri, fMime);
                    }
                });
            }
        }).start();
    }
}
