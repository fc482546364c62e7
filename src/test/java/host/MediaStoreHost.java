/*
 * Fakes the Android media store for Robolectric tests as a ContentProvider over one static list of
 * rows, shared by every instance and by the static helpers. install empties the list and registers
 * the provider under the media authority. add appends a row and returns a URI whose last segment
 * is that row's 1-based position. query, update, openFile and getType use that position to index
 * back into the list, and insert gives each new row a file in the cache folder for openFile to
 * open.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's media store ("media" authority) for the tests: image and video rows with their file
 * (_data), kind, mime type and date; rows inserted by the app get a file in the cache folder that
 * the app then writes through openFile.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Row i (0-based) has _ID i+1 and is reached by URIs ending in i+1. The link holds because
     * delete removes nothing.
     */
    static final List<ContentValues> rows = new ArrayList<>();

    /** Registers the media store with an empty table. */
    public static void install() {
        rows.clear();
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** A media file already on the phone, as the camera or a download left it. */
    public static Uri add(String kind, File file, String mime) {
        ContentValues row = new ContentValues();
        row.put("kind", kind);
        row.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        row.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, "Camera");
        row.put(MediaStore.MediaColumns._ID, rows.size() + 1);
        rows.add(row);
        return Uri.parse("content://media/external/" + kind + "/media/" + rows.size());
    }

    public static List<ContentValues> rows() {
        return rows;
    }

    static String kind(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContentValues row = rows.get(i);
            if (row.getAsString("kind").equals(kind(uri)) && (uri.getPathSegments().size() < 4 || uri.getLastPathSegment().equals(row.getAsString(MediaStore.MediaColumns._ID)))) {
                Object[] values = new Object[projection.length];
                for (int c = 0; c < projection.length; c++) {
                    values[c] = row.get(projection[c]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File file = new File(getContext().getCacheDir(), "media" + (rows.size() + 1));
        Uri added = add(kind(uri), file, values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
        // The caller's values are laid over the ones add set, so a mime type, date or _data the
        // caller gives replaces the default.
        rows.get(rows.size() - 1).putAll(values);
        return added;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.DATA));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
    }
}
