/*
 * Checks runtime permissions and asks the user for any that are missing, reporting one
 * all-or-nothing answer through PermissionCallback. A lazily created shared instance, built with
 * no locking, holds the pending callback between request and onRequestPermissionsResult. The
 * hosting activity must forward its results to that method, and DEVIL_REQUEST ties the two
 * together. Only one request can be pending, because each request replaces the stored callback.
 */
package kr.co.ralnodor.devil.core.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class DevilPermission {
    PermissionCallback callback = null;
    public static final int DEVIL_REQUEST = 4187;
    private static DevilPermission instance;

    public static DevilPermission getInstance() {
        if (instance == null) {
            instance = new DevilPermission();
        }

        return instance;
    }

    /**
     * At TIRAMISU and later the two external-storage permissions are skipped in the check, so a
     * list made only of them is reported granted at once. When anything is missing, the full list,
     * storage entries included, goes to requestPermissions.
     */
    public void request(Activity activity, String[] permissions, PermissionCallback callback) {
        // Clearing first drops the callback of an earlier unanswered request, so that callback is
        // never called.
        this.callback = null;
        boolean allGranted = true;

        for (int i = 0; i < permissions.length; i++) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.READ_EXTERNAL_STORAGE.equals(permissions[i])) continue;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i])) continue;

            if (ActivityCompat.checkSelfPermission(activity, permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
            }
        }

        if (allGranted) {
            // A list that is already granted calls back synchronously, before request returns.
            callback.onComplete(true);
            return;
        }

        this.callback = callback;
        // Stored only here, so onRequestPermissionsResult calls back only for requests that went
        // to the system.
        ActivityCompat.requestPermissions(activity, permissions, DEVIL_REQUEST);
    }

    /**
     * Returns true for DEVIL_REQUEST whether or not a callback was waiting, so the caller can tell
     * this request apart from others. The callback fires at most once and is then cleared, so a
     * repeated result is ignored.
     */
    public boolean onRequestPermissionsResult(
            int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == DEVIL_REQUEST) {
            boolean allGranted = true;

            // If grantResults is empty, allGranted stays true and the outcome is reported as granted.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                }
            }

            if (callback != null) {
                if (allGranted) {
                    callback.onComplete(true);
                } else {
                    callback.onComplete(false);
                }

                callback = null;
            }

            return true;
        }

        return false;
    }

    public interface PermissionCallback {
        void onComplete(boolean ok);
    }
}
