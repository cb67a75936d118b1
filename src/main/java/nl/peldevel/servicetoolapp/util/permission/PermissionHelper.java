/*
 * Wraps the Android runtime-permission flow for one permission at a time. requestPermission starts
 * a system request only when the permission is not held. handlePermissionResult turns the grant
 * results that come back into one of three PermissionCallback methods.
 */
package nl.peldevel.servicetoolapp.util.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public class PermissionHelper {

    /**
     * handlePermissionResult calls exactly one of these methods each time.
     */
    public interface PermissionCallback {
        void onGranted();
        void onDenied();
        void onRationaleNeeded();
    }

    public static boolean requestPermission(Activity activity, String permission, int requestCode) {
        if (!hasPermission(activity, permission)) {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
            return true; // Permission request initiated
        }
        return false; // Permission already granted
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void handlePermissionResult(Activity activity, String permission, int[] grantResults, PermissionCallback callback) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        } else {
            // Only the first grant result is checked, matching the single permission requested; an
            // empty array counts as not granted. When no rationale is called for, the denial goes
            // to onDenied.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                callback.onRationaleNeeded();
            } else {
                callback.onDenied();
            }
        }
    }
}
