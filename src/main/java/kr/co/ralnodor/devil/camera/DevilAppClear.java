package kr.co.ralnodor.devil.camera;

import android.content.Context;

import java.io.File;

/**
 * Resets the app to a fresh install state: preferences, databases, files and caches are removed,
 * without killing the process.
 */
public class DevilAppClear {
    private static DevilAppClear instance;

    public static DevilAppClear getInstance() {
        if (instance == null) {
            instance = new DevilAppClear();
        }
        return instance;
    }

    public void clearApp(Context context) {
        // Preferences are cleared through the API first, so the copies held in memory are
        // emptied too, and then their files are removed with the rest of the data directory.
        File prefsDir = new File(context.getDataDir(), "shared_prefs");
        String[] prefs = prefsDir.list();
        if (prefs != null) {
            for (String pref : prefs) {
                if (pref.endsWith(".xml")) {
                    context.getSharedPreferences(pref.substring(0, pref.length() - 4), Context.MODE_PRIVATE).edit().clear().commit();
                }
            }
        }
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
        // "lib" holds the installed native libraries, which belong to the install, not the data.
        File[] children = context.getDataDir().listFiles();
        if (children != null) {
            for (File child : children) {
                if (!child.getName().equals("lib")) {
                    delete(child);
                }
            }
        }
        delete(context.getExternalCacheDir());
        delete(context.getExternalFilesDir(null));
    }

    private void delete(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
