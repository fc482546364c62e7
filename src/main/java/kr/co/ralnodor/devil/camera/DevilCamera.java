package kr.co.ralnodor.devil.camera;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.ralnodor.devil.core.DevilActivity;
import kr.co.ralnodor.devil.core.DevilBaseActivity;
import kr.co.ralnodor.devil.core.DevilSdk;
import kr.co.ralnodor.devil.core.DevilUtil;
import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;
import kr.co.ralnodor.devil.core.javascript.Jevil;
import kr.co.ralnodor.devil.core.javascript.JevilInstance;
import kr.co.ralnodor.devil.core.permission.DevilPermission;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every entry point is static; the only state an instance carries is the callback cameraQr parks
 * on the shared instance.
 */
public class DevilCamera {

    /**
     * The shape of param depends on the caller: {"r":true,"list":[...]} from galleryList,
     * {"code":...,"r":true} from a QR scan, and null when permission was denied.
     */
    public interface DevilCameraCallback {
        void onComplete(boolean is_success, String error_msg, JSONObject param);
    }

    /**
     * Set by cameraQr before the scanner starts, so the callback can still be fetched through
     * getDevilCameraCallback after the static method has returned.
     */
    DevilCameraCallback devilCameraCallback;

    /**
     * Destination JPEG for openSystemGallery and openSystemCamera, built from the app's external
     * Pictures directory plus "temp" and the current millisecond; being static, it holds only the
     * most recent launch's path.
     */
    private static String targetImagePath = null;

    private static DevilCamera instance;
    /**
     * Request code used by gallery, camera and openSystemCamera, whose handlers all match on it;
     * openSystemGallery uses REQUEST_GALLERY instead.
     */
    public static final int REQUEST_CAMERA = 4123;
    public static final int REQUEST_GALLERY = 4124;
    /**
     * Result codes for the SDK's own camera and gallery screens; the handlers in gallery and
     * camera compare only with RESULT_COMPLETE and treat any other code as a cancel.
     */
    public static final int RESULT_COMPLETE = 4921;
    public static final int RESULT_CANCEL = 3923;

    /**
     * Created lazily on the first call and reused afterwards; the public constructor can still
     * make separate instances that do not share the parked callback.
     */
    public static DevilCamera getInstance() {
        if (instance == null) {
            instance = new DevilCamera();
        }
        return instance;
    }

    public DevilCamera() {
    }

    public void setDevilCameraCallback(DevilCameraCallback devilCameraCallback) {
        this.devilCameraCallback = devilCameraCallback;
    }

    public DevilCameraCallback getDevilCameraCallback() {
        return devilCameraCallback;
    }


    /**
     * Builds the runtime permission list. From Android 13 (TIRAMISU) media access is split by
     * type, so the base set is camera, audio and image reading, with video and media-location
     * added on request: hasVideo=true, gps=true yields five names. Earlier versions use the broad
     * storage permissions and add RECORD_AUDIO only for video, and gps is ignored there, so
     * hasVideo=false yields three.
     */
    public static String[] getPermission(boolean hasVideo, boolean gps) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            List<String> r = new ArrayList<>(Arrays.asList(
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES
            ));

            if (hasVideo) {
                r.add(Manifest.permission.READ_MEDIA_VIDEO);
            }

            if (gps) {
                r.add(Manifest.permission.ACCESS_MEDIA_LOCATION);
            }

            String[] result = new String[r.size()];
            r.toArray(result);

            return result;

        } else {
            if (hasVideo) {
                return new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                };
            } else {
                return new String[]{
                        Manifest.permission.CAMERA,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                };
            }
        }
    }

    public static void changeGalleryImages(Context context, JSONArray paths, DevilCameraCallback devilCameraCallback) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Declared outside the try so the catch block can report which entry was being
                    // processed when the failure happened.
                    String target_path_string = "";
                    try {
                        JSONArray target_paths = new JSONArray();
                        for (int i = 0; i < paths.length(); i++) {
                            target_path_string = paths.optString(i);
                            Log.i("Devil", String.format("changeGalleryImages %d, %s", i, target_path_string));

                            if (target_path_string.startsWith("gallery://")) {
                                String img_path = target_path_string.replace("gallery://", "");
                                Bitmap bitmap = BitmapFactory.decodeFile(img_path);
                                if (bitmap == null) {
                                    Log.i("Devil", "changeGalleryImages File is not exists");
                                }
                                Bitmap rotatedBitmap = DevilUtil.modifyOrientation(bitmap, img_path);
                                // The output file sits in the external cache directory and is
                                // named "temp" plus the current millisecond with a .jpg suffix,
                                // e.g. temp1700000000123.jpg.
                                String cropped_img_path = context.getExternalCacheDir() + "/temp" + System.currentTimeMillis() + ".jpg";

                                rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(cropped_img_path));
                                target_paths.put(cropped_img_path);

                            } else {
                                target_paths.put(target_path_string);
                            }
                        }

                        // Posting to the main looper makes the callback run on the UI thread; the
                        // converted paths are wrapped as {"list":[...]}.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    devilCameraCallback.onComplete(true, null, new JSONObject().put("list", target_paths));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        // Any failure stops the remaining entries. The whole call then reports
                        // failure with the exception text, a "msg" and the path in progress, and
                        // no partial list is delivered.
                        e.printStackTrace();
                        // An effectively-final copy so the posted Runnable can read it.
                        String finalTarget_path_string = target_path_string;
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    devilCameraCallback.onComplete(false, e.toString(), new JSONObject().put("msg", "File is not exists").put("path", finalTarget_path_string));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });


                    }
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * gallery 권한을 받고 DevilGalleryActivity 시작한다
     */
    public static void gallery(DevilActivity activity, JSONObject param, DevilCameraCallback devilCameraCallback) {
        // Both flags default to false when absent, so a bare {} requests the base permission set.
        String[] permission = getPermission(param.optBoolean("hasVideo",false), param.optBoolean("gps",false));

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean is_accquired) {
                try {
                    if (is_accquired) {
                        // The handler is registered before DevilGalleryActivity starts. It
                        // consumes only REQUEST_CAMERA and parses the screen's "result" string
                        // extra as the JSON passed to the callback.
                        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {

                            @Override
                            public boolean onActivityResult(Activity innerActivity, int requestCode, int resultCode, Intent intent) {
                                if (requestCode == REQUEST_CAMERA) {
                                    try {
                                        if (resultCode == RESULT_COMPLETE) {
                                            JSONObject r = new JSONObject(intent.getStringExtra("result"));
                                            devilCameraCallback.onComplete(true, "", r);
                                        } else {
                                            // Any result code other than RESULT_COMPLETE is
                                            // reported as "Canceled" with {"r":false}; a parse
                                            // failure goes to DevilExceptionHandler and the
                                            // callback is not called.
                                            devilCameraCallback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                        }
                                    } catch (Exception e) {
                                        DevilExceptionHandler.handle(e);

                                    }
                                    return true;
                                }

                                return false;
                            }
                        });

                        Intent i = new Intent(activity, DevilGalleryActivity.class);
                        // The whole request JSON travels to the gallery screen as a string extra
                        // named "param", which is how that screen receives its options.
                        i.putExtra("param", param.toString());
                        activity.startActivityForResult(i, REQUEST_CAMERA);
                    } else {
                        // A denied request calls back with a null param and also shows an alert
                        // asking the user to allow permissions.
                        devilCameraCallback.onComplete(false, "Permission is not accquired.", null);
                        Jevil.alert("권한을 허용해주세요");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    public static void galleryList(Activity activity, JSONObject param, DevilCameraCallback devilCameraCallback) {

        boolean gps = param.optBoolean("gps",false);
        String[] permission = getPermission(param.optBoolean("hasVideo",false), gps);

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean is_accquired) {
                try {
                    if (is_accquired) {

                        JSONArray list = new JSONArray();

                        List<JSONObject> image_list = new ArrayList<>();

                        String[] projection = new String[]{
                                MediaStore.Images.ImageColumns.DATA,
                                MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME,
                                MediaStore.Images.ImageColumns.MIME_TYPE,
                                MediaStore.Images.ImageColumns.DATE_ADDED,
                                MediaStore.Images.ImageColumns._ID
                        };

                        // hasPicture only serves as the default for hasVideo; images are queried
                        // regardless of its value.
                        boolean hasPicture = false;
                        if (param.has("hasPicture")) {
                            hasPicture = param.optBoolean("hasPicture");
                        }
                        // Without an explicit "hasVideo", videos follow "hasPicture"
                        boolean hasVideo = hasPicture;
                        if (param.has("hasVideo")) {
                            hasVideo = param.optBoolean("hasVideo");
                        }

                        // With no selection every row of the external images table is a candidate,
                        // and ordering by _id DESC lets the limit keep the newest rows.
                        String selection = null;
                        String selection_sort = "_id DESC";

                        Cursor cursor = activity.getContentResolver().query(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                projection,
                                selection,
                                null,
                                selection_sort);

                        // The limit defaults to 5000; any "limit" key replaces it, including 0.
                        int count = 0;
                        int limit = 5000;
                        if (param.has("limit")) {
                            limit = param.optInt("limit");
                        }

                        while (cursor.moveToNext()) {

                            String url = "gallery://" + cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                            JSONObject obj = new JSONObject().put("url", url);
                            if (cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE) >= 0) {
                                obj.put("type", cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.MIME_TYPE)));
                            }
                            obj.put("id", cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID)));
                            // This put replaces the MIME type stored just above, so the returned
                            // "type" is "image".
                            obj.put("type","image");
                            obj.put("image",url);
                            // DATE_ADDED is read as a string and parsed to seconds since the
                            // epoch; openSystemCamera compares it with its own seconds timestamp.
                            obj.put("reg_date", Long.parseLong(cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATE_ADDED))));

                            image_list.add(obj);
                            // The check follows the add and post-increments, so each query keeps
                            // up to limit+1 rows: with limit 50 the loop stops after the 51st row.
                            if (count++ >= limit) {
                                break;
                            }
                        }


                        if (hasVideo) {

                            Cursor cursor_for_video = activity.getContentResolver().query(
                                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                    projection,
                                    selection,
                                    null,
                                    selection_sort);

                            // The counter restarts, so videos get their own limit on top of the
                            // images already collected.
                            count = 0;
                            while (cursor_for_video.moveToNext()) {

                                String path = cursor_for_video.getString(cursor_for_video.getColumnIndex(MediaStore.Video.Media.DATA));
                                String url = "gallery://" + path;
                                JSONObject obj = new JSONObject().put("url", url);
                                if (cursor_for_video.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE) >= 0) {
                                    obj.put("type", cursor_for_video.getString(cursor_for_video.getColumnIndex(MediaStore.Video.VideoColumns.MIME_TYPE)));
                                }
                                obj.put("id", cursor_for_video.getInt(cursor_for_video.getColumnIndex(MediaStore.Video.VideoColumns._ID)));
                                obj.put("type", "video");
                                // The preview is the videos table URI with the item's id appended,
                                // e.g. .../video/media/42 for id 42.
                                obj.put("preview", ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, obj.optInt("id")));
                                obj.put("video", path);
                                obj.put("reg_date", Long.parseLong(cursor_for_video.getString(cursor_for_video.getColumnIndex(MediaStore.Video.VideoColumns.DATE_ADDED))));

                                image_list.add(obj);
                                if (count++ >= limit) {
                                    break;
                                }
                            }
                        }


                        // Merges both lists into one newest-first order by raw id: an image with
                        // id 10 and a video with id 12 sort as 12, then 10.
                        Collections.sort(image_list, new Comparator<JSONObject>() {
                            @Override
                            public int compare(JSONObject o1, JSONObject o2) {
                                return o2.optInt("id") - o1.optInt("id");
                            }
                        });

                        for (JSONObject obj : image_list) {
                            list.put(obj);
                        }

                        devilCameraCallback.onComplete(true, "", new JSONObject().put("r", true).put("list", list));


                    } else {
                        devilCameraCallback.onComplete(false, "Permission is not acquired.", null);
                        Jevil.alert("권한을 허용해주세요");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Same flow as gallery, but launches DevilCameraActivity. It requests permissions, registers a
     * REQUEST_CAMERA handler, and then starts the screen with the request JSON as the "param"
     * extra. RESULT_COMPLETE passes the parsed "result" extra to the callback, and any other code
     * reports "Canceled".
     */
    public static void camera(DevilBaseActivity activity, JSONObject param, DevilCameraCallback devilCameraCallback) {


        String[] permission = getPermission(param.optBoolean("hasVideo",false), param.optBoolean("gps",false));

        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean is_accquired) {
                if (is_accquired) {

                    activity.setOnActivityResult(new DevilSdk.OnActivityResult() {

                        @Override
                        public boolean onActivityResult(Activity innerActivity, int requestCode, int resultCode, Intent intent) {
                            if (requestCode == REQUEST_CAMERA) {
                                try {
                                    if (resultCode == RESULT_COMPLETE) {
                                        JSONObject r = new JSONObject(intent.getStringExtra("result"));
                                        devilCameraCallback.onComplete(true, "", r);
                                    } else {
                                        devilCameraCallback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                                    }
                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);

                                }
                                return true;
                            }

                            return false;
                        }
                    });

                    Intent i = new Intent(activity, DevilCameraActivity.class);
                    i.putExtra("param", param.toString());
                    activity.startActivityForResult(i, REQUEST_CAMERA);

                } else {
                    devilCameraCallback.onComplete(false, "Permission is not accquired.", null);
                    Jevil.alert("권한을 허용해주세요");
                }
            }
        });
    }


    /**
     * Starts a ZXing scan through IntentIntegrator with the orientation locked and a beep on
     * success. getPermission(true, false) is used, so the video-related entries are requested as
     * well. DevilQrCameraActivity receives the calling activity, and the callback is parked on the
     * singleton before the scan starts.
     */
    public static void cameraQr(DevilActivity activity, JSONObject param, DevilCameraCallback devilCameraCallback) {

        String[] permission = getPermission(true, false);
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean is_accquired) {
                if (is_accquired) {
                    DevilQrCameraActivity.setParent(activity);
                    DevilCamera.getInstance().setDevilCameraCallback(devilCameraCallback);

                    IntentIntegrator qrIntent = new IntentIntegrator(activity);
                    qrIntent.setOrientationLocked(true);
                    qrIntent.setBeepEnabled(true);

                    // With "blockName" the scan runs in DevilQrCameraActivity and no handler is
                    // registered here. Without it, the default capture screen is used and the
                    // handler is attached to the current Jevil instance's activity, which need not
                    // be the activity argument.
                    if (param.has("blockName")) {
                        qrIntent.setCaptureActivity(DevilQrCameraActivity.class);
                    } else {
                        ((DevilActivity) JevilInstance.getCurrentInstance().getActivity()).setOnActivityResult(new DevilSdk.OnActivityResult() {
                            @Override
                            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                                IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                                // A scan that returns no contents, such as a cancelled one, is not
                                // consumed, and the callback is not invoked.
                                if (result != null) {
                                    if (result.getContents() != null) {
                                        try {
                                            devilCameraCallback.onComplete(true, "", new JSONObject().put("code", result.getContents()).put("r", true));
                                        } catch (Exception e) {
                                            DevilExceptionHandler.handle(e);
                                        }
                                        return true;
                                    }
                                }

                                return false;
                            }
                        });
                    }

                    // A missing "startFront" reads as false, selecting camera id 0.
                    if (param.optBoolean("startFront")) {
                        qrIntent.setCameraId(1);
                    } else {
                        qrIntent.setCameraId(0);
                    }

                    qrIntent.addExtra("param", param.toString());

                    qrIntent.initiateScan();


                } else {
                    devilCameraCallback.onComplete(false, "Permission is not accquired.", null);
                    Jevil.alert("권한을 허용해주세요");
                }
            }
        });
    }

    /**
     * Snapshots a view through its drawing cache and saves the bitmap as a PNG into the shared
     * image collection, then reports {"r":saved}. The view's cache flag and background color are
     * changed only for the capture and are restored afterwards.
     */
    public static void viewImageToAlbum(Activity activity, View v, DevilCameraCallback devilCameraCallback) {
        try {
            v.clearFocus();
            v.setPressed(false);
            boolean willNotCache = v.willNotCacheDrawing();
            v.setWillNotCacheDrawing(false);

            // Reset the drawing cache background color to fully transparent
            // for the duration of this operation
            int color = v.getDrawingCacheBackgroundColor();
            v.setDrawingCacheBackgroundColor(0);

            // When the previous background color was non-zero, any existing cache is destroyed
            // first, so the capture is rebuilt with the transparent background.
            if (color != 0) {
                v.destroyDrawingCache();
            }
            v.buildDrawingCache();
            // The bitmap is taken while the cache still exists; only then is the cache destroyed
            // and the view's original settings restored.
            Bitmap cacheBitmap = Bitmap.createBitmap(v.getDrawingCache());
            v.destroyDrawingCache();
            v.setWillNotCacheDrawing(willNotCache);
            v.setDrawingCacheBackgroundColor(color);

            boolean saved = saveImageBitmapToGallery(activity, cacheBitmap);
            devilCameraCallback.onComplete(saved, null, new JSONObject().put("r", saved));
        } catch (Exception e) {
            e.printStackTrace();
            try {
                devilCameraCallback.onComplete(false, e.toString(), new JSONObject().put("r", false));
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Below Android 10 a PNG is written under external storage "/temp", and its path is registered
     * through DATA. From Android 10 a pending row is inserted under "Pictures/temp", written, and
     * then un-pended so it becomes visible only once complete. Returns whether the PNG was written.
     */
    private static boolean saveImageBitmapToGallery(Activity activity, Bitmap bitmap) {
        boolean saved = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            File storage = new File(Environment.getExternalStorageDirectory().toString() + "/temp");
            if (!storage.exists()) {
                storage.mkdirs();
            }

            // The file is named by the current millisecond, e.g. 1700000000123.png inside the
            // "temp" folder.
            String file_name = System.currentTimeMillis() + ".png";
            File picture = new File(storage, file_name);

            try {
                FileOutputStream fs = new FileOutputStream(picture);
                saved = saveImageToStream(bitmap, fs);
                // The DATA row is inserted whatever saveImageToStream returned; only the returned
                // flag tells the caller whether the PNG was written.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
                activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

        } else {
            ContentValues value = contentValues();
            value.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/temp");
            value.put(MediaStore.Images.Media.IS_PENDING, true);
            Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
            if (uri != null) {
                try {
                    saved = saveImageToStream(bitmap, activity.getContentResolver().openOutputStream(uri));
                    // The same ContentValues is reused, so the update resends MIME type, dates and
                    // relative path along with IS_PENDING false.
                    value.put(MediaStore.Images.Media.IS_PENDING, false);
                    activity.getContentResolver().update(uri, value, null, null);

                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return saved;
    }

    /**
     * DATE_ADDED is stored in seconds and DATE_TAKEN in milliseconds: at 1,700,000,000,123 ms the
     * row gets 1700000000 and 1700000000123. The only caller is the Android 10+ branch, so the
     * version check here always passes for it.
     */
    private static ContentValues contentValues() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        values.put(MediaStore.Images.Media.DATE_ADDED, System.currentTimeMillis() / 1000);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        }
        return values;
    }

    /**
     * Closes the stream after writing and returns whether the PNG was written. A null stream writes
     * nothing and returns false.
     */
    private static boolean saveImageToStream(Bitmap bitmap, OutputStream outputStream) {
        if (outputStream != null) {
            try {
                boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                // Callers hand the stream over: it is closed here after writing, and any exception
                // during writing or closing yields false.
                outputStream.close();
                return written;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Requests permissions, then opens the platform image picker through openSystemGallery. The
     * cast requires the activity to be a DevilActivity. When permission is denied nothing is
     * called back.
     */
    public static void gallerySystem(DevilBaseActivity activity, JSONObject param, DevilCameraCallback devilCameraCallback) {
        String[] permission = getPermission(param.optBoolean("hasVideo"), param.optBoolean("gps",false));
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean is_accquired) {
                if (is_accquired) {
                    openSystemGallery((DevilActivity) activity, param, devilCameraCallback);
                }
            }
        });
    }

    /**
     * Counterpart of gallerySystem for the platform camera; as there, a denied request produces no
     * callback and the activity must be a DevilActivity.
     */
    public static void cameraSystem(DevilBaseActivity activity, JSONObject param, DevilCameraCallback devilCameraCallback) {
        String[] permission = getPermission(param.optBoolean("hasVideo"), param.optBoolean("gps",false));
        DevilPermission.getInstance().request(activity, permission, new DevilPermission.PermissionCallback() {
            @Override
            public void onComplete(boolean is_accquired) {
                if (is_accquired) {
                    openSystemCamera((DevilActivity) activity, param, devilCameraCallback);
                }
            }
        });
    }

    /**
     * Launches ACTION_PICK for JPEG or PNG images from the current Jevil instance's activity and
     * registers the result handler on the activity argument. The picked image is loaded through
     * the content resolver and rotated from its URI's orientation. It is then written as JPEG
     * quality 100 to targetImagePath, whose path is returned as "image".
     */
    public static void openSystemGallery(DevilActivity activity, JSONObject doc, DevilCameraCallback devilCameraCallback) {

        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/jpeg", "image/png"});

        JevilInstance jevilInstance = JevilInstance.getCurrentInstance();
        Activity a = jevilInstance.getActivity();
        a.startActivityForResult(i, REQUEST_GALLERY);
        // The destination is chosen after the picker starts: the app's external Pictures directory
        // plus "temp" and the millisecond, e.g. .../Pictures/temp1700000000123.jpg.
        targetImagePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + ".jpg";

        activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
            @Override
            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // There are three outcomes. RESULT_OK for this code writes the image and returns
                // true. Any other result for this code reports "Canceled" and returns true. A
                // foreign request code returns false. A decoding or writing failure returns false
                // after the exception is handled, with no callback.
                if (requestCode == REQUEST_GALLERY && resultCode == Activity.RESULT_OK) {
                    try {
                        Uri uri = data.getData();
                        Bitmap bm = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
                        bm = DevilUtil.modifyOrientation(activity.getApplicationContext(), bm, uri);

                        bm.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(targetImagePath));
                        devilCameraCallback.onComplete(true, "", new JSONObject().put("r", true).put("type", "image").put("image", targetImagePath));
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                        return false;
                    }
                } else if (requestCode == REQUEST_GALLERY) {
                    try {
                        devilCameraCallback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                } else {
                    return false;
                }
                return true;
            }
        });
    }

    /**
     * Runs in one of two modes. Without "multi", the camera app gets a FileProvider URI for
     * targetImagePath (authority is the package name plus ".provider") with read and write grants,
     * and the handler re-orients the photo and rewrites it in place. With "multi", the still-image
     * camera opens without an output file, and on return, gallery items added after the launch
     * time are collected as copies.
     */
    public static void openSystemCamera(DevilActivity activity, JSONObject doc, DevilCameraCallback devilCameraCallback) {
        try {
            // The launch time is kept in seconds, the unit of MediaStore DATE_ADDED, so multi mode
            // can compare it with each item's reg_date.
            long now = System.currentTimeMillis() / 1000;
            Intent i = null;
            boolean multi = doc.optBoolean("multi",false);
            if(multi){
                i = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
            }else{
                String authority = activity.getPackageName() + ".provider";
                File file_path = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

                // Creates the Pictures directory if it is absent; mkdir creates only that last
                // level.
                if (!file_path.exists()) {
                    file_path.mkdir();
                }

                targetImagePath = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + ".jpg";
                File newFile = new File(targetImagePath);
                Uri contentUri = FileProvider.getUriForFile(activity.getApplicationContext(), authority, newFile);
                i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }

            JevilInstance jevilInstance = JevilInstance.getCurrentInstance();
            Activity a = jevilInstance.getActivity();
            a.startActivityForResult(i, REQUEST_CAMERA);

            activity.setOnActivityResult(new DevilSdk.OnActivityResult() {
                @Override
                public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                    try {
                        // In multi mode any result code counts as finished; otherwise only
                        // RESULT_OK proceeds, and any other REQUEST_CAMERA result reports
                        // "Canceled".
                        if (requestCode == REQUEST_CAMERA && (resultCode == Activity.RESULT_OK || multi)) {

                            if (multi) {
                                // Pick up the photos taken since the camera was opened
                                galleryList(activity, new JSONObject().put("limit",50), new DevilCameraCallback() {
                                    @Override
                                    public void onComplete(boolean is_success, String error_msg, JSONObject param) {
                                        try {
                                            JSONArray list = param.optJSONArray("list");
                                            JSONArray new_list = new JSONArray();
                                            for (int i = 0; i < list.length(); i++) {

                                                JSONObject obj = list.optJSONObject(i);

                                                long reg_date = obj.optLong("reg_date");

                                                // Keeps only items added after launch: with now =
                                                // 1700000000, an item with reg_date 1700000005 is
                                                // copied and one with 1699999990 is skipped. Only
                                                // the 51 newest images are examined, because of
                                                // galleryList's limit of 50.
                                                if (now < reg_date) {
                                                    String before_path = obj.optString("image").replace("gallery://", "");
                                                    // Names combine the millisecond with the loop index,
                                                    // e.g. temp1700000000500_3.jpg, so copies made in
                                                    // the same millisecond still differ.
                                                    String after_path = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/temp" + System.currentTimeMillis() + "_" + i + ".jpg";

                                                    Bitmap bm = BitmapFactory.decodeFile(before_path);
                                                    bm = DevilUtil.modifyOrientation(bm, before_path);
                                                    bm.compress(Bitmap.CompressFormat.JPEG, 80, new FileOutputStream(after_path));


                                                    obj.put("image",after_path);
                                                    new_list.put(obj);
                                                }
                                            }

                                            devilCameraCallback.onComplete(true, "",new JSONObject().put("r", true).put("list", new_list));
                                        } catch (Exception e) {
                                            DevilExceptionHandler.handle(e);
                                        }

                                    }
                                });
                            } else {
                                // Reads the file the camera app wrote to targetImagePath, applies
                                // its orientation and overwrites it in place at quality 100.
                                Bitmap bm = DevilUtil.modifyOrientation(targetImagePath);
                                bm.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(targetImagePath));

                                // With "saveGallery", the same bitmap is also inserted into
                                // MediaStore as a pending JPEG, written, and made visible by
                                // clearing IS_PENDING. The returned "image" path remains the
                                // app-specific targetImagePath.
                                if (doc.optBoolean("saveGallery", false)) {
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                                    values.put(MediaStore.Images.Media.IS_PENDING, 1);

                                    Uri uri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    if (uri != null) {
                                        OutputStream os = activity.getContentResolver().openOutputStream(uri);
                                        bm.compress(Bitmap.CompressFormat.JPEG, 100, os);
                                        os.close();

                                        values.clear();
                                        values.put(MediaStore.Images.Media.IS_PENDING, 0);
                                        activity.getContentResolver().update(uri, values, null, null);
                                    }
                                }
                                devilCameraCallback.onComplete(true, "", new JSONObject().put("r", true).put("type", "image").put("image", targetImagePath));
                            }
                            return true;
                        } else if (requestCode == REQUEST_CAMERA) {
                            devilCameraCallback.onComplete(false, "Canceled", new JSONObject().put("r", false));
                            return true;
                        }
                    } catch (Exception e) {
                        DevilExceptionHandler.handle(e);
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            DevilExceptionHandler.handle(e);
        }
    }
}
