/*
 * Static helpers that turn picked or captured media into files for the caller: a video's duration,
 * a filesystem path for a content Uri, an early video frame, and resized copies of images and
 * videos. The frame helpers read through MediaMetadataRetriever and release it in a finally block.
 * resizeImage works on its own thread and posts its result to the main looper, while resizeVideo
 * hands the job to LightCompressor's VideoCompressor. Both resize methods report through
 * ResizeCallback, passing the new file path on success and null on failure, so callers learn of
 * completion by callback rather than by return value.
 */
package kr.co.ralnodor.devil.camera;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;

import com.abedelazizshe.lightcompressorlibrary.CompressionListener;
import com.abedelazizshe.lightcompressorlibrary.VideoCompressor;
import com.abedelazizshe.lightcompressorlibrary.VideoQuality;

import java.io.FileOutputStream;

import kr.co.ralnodor.devil.core.DevilUtil;

public class DevilCameraUtil {
    /**
     * Receives a resize result: the output file path, or null when the work failed.
     */
    public interface ResizeCallback {
        void onFinish(String path);
    }

    /**
     * Returns the media's duration in milliseconds, read from METADATA_KEY_DURATION; if that key
     * is missing, Long.parseLong throws a NumberFormatException out to the caller.
     */
    public static int getDuration(String file) {

        int videoWidth = 0;
        int videoHeight = 0;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(file);

        String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        long timeInMillisec = Long.parseLong(time);

        String widthString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        videoWidth = widthString == null ? 0 : Integer.valueOf(widthString).intValue();

        String heightString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        videoHeight = heightString == null ? 0 : Integer.valueOf(heightString).intValue();

        try {
            retriever.release();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return (int) timeInMillisec;
    }

    /**
     * Resolves a content Uri to a filesystem path by reading the MediaStore DATA column of the
     * first row. If the query yields no rows, getString throws; the finally block still closes the
     * cursor.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Saves the frame from getPreview as a JPEG at quality 60 in the app's external Movies
     * directory, named with the current time, and returns that path. When no frame can be read,
     * compress throws on the null bitmap and the method returns null.
     */
    public static String getPreviewPath(Context context, Uri uri) {
        try {
            Bitmap b = getPreview(context, uri);

            String temp = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/preview" + System.currentTimeMillis() + ".jpg";
            b.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(temp));

            return temp;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Grabs the frame nearest 200 microseconds into the video from a content Uri. Failures are
     * logged and yield null, and the retriever is released either way.
     */
    public static Bitmap getPreview(Context context, Uri uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever metaRetriever = null;

        try {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(context, uri);
            bitmap = metaRetriever.getFrameAtTime(200);

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (metaRetriever != null) {
                try {
                    metaRetriever.release();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * Same frame grab as the Context overload, but the string is passed straight to setDataSource
     * as a path or URL.
     */
    public static Bitmap getPreview(String uri) {
        Bitmap bitmap = null;
        MediaMetadataRetriever metaRetriever = null;

        try {
            metaRetriever = new MediaMetadataRetriever();
            metaRetriever.setDataSource(uri);
            bitmap = metaRetriever.getFrameAtTime(200);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if (metaRetriever != null) {
                try {
                    metaRetriever.release();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return bitmap;
    }

    /**
     * On a new thread, decodes the file, rotates it with DevilUtil.modifyOrientation, shrinks it
     * with resizeIfTooBig, and writes a JPEG at quality 60 to the external Pictures directory
     * under a time-based name. The callback runs on the main looper, with the new path, or with
     * null after any exception.
     */
    public static void resizeImage(Context context, String uri, ResizeCallback resizeCallback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = DevilUtil.uriToPath(context, uri);

                    Bitmap bitmap = BitmapFactory.decodeFile(path);
                    bitmap = DevilUtil.modifyOrientation(bitmap, path);
                    bitmap = DevilUtil.resizeIfTooBig(bitmap);

                    String temp = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + "/image_" + System.currentTimeMillis() + ".jpg";
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 60, new FileOutputStream(temp));

                    // Posting to the main looper lets the callback touch views and caller state
                    // without any thread handling of its own.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            resizeCallback.onFinish(temp);
                        }
                    });
                }
                catch (Exception e) {
                    e.printStackTrace();

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            resizeCallback.onFinish(null);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Compresses the video at VideoQuality.HIGH into an mp4 in the cache directory, named by the
     * current time. The same string is passed both as the source Uri and as the path. Success
     * passes the output path and failure passes null; start, progress and cancel events are
     * ignored.
     */
    public static void resizeVideo(Context context, String uri, ResizeCallback resizeCallback) {
        String temp = context.getCacheDir() + "/temp" + System.currentTimeMillis() + ".mp4";

        VideoCompressor.start(context, Uri.parse(uri), uri, temp, new CompressionListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess() {
                // Exceptions thrown by the callback are caught and logged here, so they do not
                // reach the compressor's listener call.
                try {
                    resizeCallback.onFinish(temp);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(String failureMessage) {
                resizeCallback.onFinish(null);
            }

            @Override
            public void onProgress(float percent) {

            }

            @Override
            public void onCancelled() {

            }
        }, VideoQuality.HIGH, false, false);
    }

    public static void resizeAndMerge(Context context, String[] uris, Size size, ResizeCallback resizeCallback) {

    }
}
