/*
 * Keeps named asset files in the app's private files directory and serves them from memory.
 * download fetches each listed relative path from a fixed base address, one thread per missing
 * file, counting finished files in shared fields and reporting once through DownloadCallback.
 * getFile and getFont later read the same relative paths and keep the loaded bytes or Typeface in
 * one map, keyed by path.
 */
package kr.co.ralnodor.devil;

import kr.co.ralnodor.devil.core.DevilSdk;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kr.co.ralnodor.devil.core.debug.DevilExceptionHandler;

import org.json.JSONArray;

public class DynamicAsset {
    /**
     * Created on the first getInstance call and reused afterwards, so the cache lasts as long as
     * the process.
     */
    private static DynamicAsset instance;
    /**
     * Keys are relative paths under the files directory; values are byte arrays from getFile or
     * Typefaces from getFont. Entries are never removed here, so a file rewritten on disk keeps
     * serving what was loaded first.
     */
    private Map<String, Object> cache = new HashMap<String, Object>();

    public static DynamicAsset getInstance() {
        if (instance == null) {
            instance = new DynamicAsset();
        }
        return instance;
    }

    /**
     * Creates each parent directory of a relative path in turn and skips the last segment as the
     * file name, because mkdir makes only one level. Example: "fonts/ko/a.ttf" creates /fonts and
     * then /fonts/ko.
     */
    public void createDirIfNot(Context context, String fullPathUrl) throws Exception {
        String pathUrls[] = fullPathUrl.split("/");
        String dirPath = context.getFilesDir().toString();
        String fullPath= "";
        for (int i = 0; i < pathUrls.length - 1; i++) {
            fullPath = fullPath + "/" + pathUrls[i];
            File dir = new File(dirPath + fullPath);
            if (!dir.exists())  {
                dir.mkdir();
            }
        }
    }

    /**
     * Both counters are shared by every file of the current batch, and download resets them. One
     * batch has to finish before the next one starts. Each file takes its own count as it
     * finishes, so only the file that brings the count to the total reports completion.
     */
    AtomicInteger downloadCount = new AtomicInteger();
    boolean all_success = true;

    public void download(final Context context, final JSONArray jsonFiles, final DownloadCallback doneCallback) throws Exception{

        // With nothing to fetch, the callback runs at once on the calling thread with true.
        if (jsonFiles == null || jsonFiles.length() == 0) {
            doneCallback.onComplete(true);
            return;
        }

        downloadCount.set(0);
        all_success = true;

        Log.i("DEVIL", "download start");

        for (int i = 0; i < jsonFiles.length(); i++) {
            String filename = jsonFiles.getString(i);
            final String url = "https://img.assets.example/" + filename;
            final String filePath = context.getFilesDir() + "/" + filename;

            createDirIfNot(context, filename);
            // A file already on disk counts as done without a thread. If its increment reaches the
            // total, the callback runs synchronously inside this loop instead of being posted:
            // three files that are all present make the third increment hit 3 and call
            // onComplete(true) here.
            if (new File(filePath).exists()) {
                if (downloadCount.incrementAndGet() == jsonFiles.length()) doneCallback.onComplete(DynamicAsset.this.all_success);
                continue;
            }

            // Opening the stream on the calling thread creates or empties the target file before
            // the worker starts, which is why the directories are made first.
            final FileOutputStream out = new FileOutputStream(new File(filePath));
            Thread thr = new Thread(new Runnable() {
                public void run() {
                    try {
                        URL download = new URL(DevilSdk.url(url));
                        InputStream in = download.openStream();
                        DataInputStream inputStream = new DataInputStream(in);
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) > 0) {
                            out.write(buffer, 0, length);
                        }
                        out.close();

                        // The count is taken on the worker thread and compared later on the main
                        // thread; each increment yields a distinct value, so only the post that
                        // holds the total calls back.
                        final int done = downloadCount.incrementAndGet();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (done == jsonFiles.length())
                                        doneCallback.onComplete(DynamicAsset.this.all_success);

                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        });

                    } catch (Exception e) {
                        // A failed file still counts toward the total, so the callback still
                        // fires, but with success false. Its partial file is removed, so the next
                        // download fetches it again.
                        e.printStackTrace();

                        new File(filePath).delete();
                        all_success = false;
                        final int done = downloadCount.incrementAndGet();
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (done == jsonFiles.length())
                                        doneCallback.onComplete(DynamicAsset.this.all_success);

                                } catch (Exception e) {
                                    DevilExceptionHandler.handle(e);
                                }
                            }
                        });
                    }
                }
            });

            thr.start();
        }
    }

    /**
     * Reads the whole file with one read into an array sized by the file length and throws
     * IOException on a short read. The array is cached, so later calls return the same array
     * without disk access; a missing file throws before anything is cached.
     */
    public byte[] getFile(Context context, String path) throws Exception {
        if (cache.get(path) == null) {
            String fullpath = context.getFilesDir() + "/" + path;

            File file = new File(fullpath);
            byte[] buffer = null;
            try (FileInputStream fileInputStream = new FileInputStream(file)) {
                buffer = new byte[(int) file.length()];
                int read = fileInputStream.read(buffer);
                if (read != buffer.length) {
                    throw new IOException("Failed to read the complete file.");
                }
            }
            cache.put(path, buffer);
        }
        return (byte[]) cache.get(path);
    }

    /**
     * Builds the Typeface from the file once per path and returns the cached one afterwards.
     */
    public Typeface getFont(Context context, String path) {
        String fullpath = context.getFilesDir() + "/" + path;
        if (cache.get(path) == null) {
            cache.put(path, Typeface.createFromFile(fullpath));
        }
        return (Typeface) cache.get(path);
    }

    /**
     * success is false when any file of the batch failed to download.
     */
    public interface DownloadCallback {
        public void onComplete(boolean success);
    }

}
