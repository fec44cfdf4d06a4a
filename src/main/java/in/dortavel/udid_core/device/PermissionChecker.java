/*
 * Reports whether a runtime permission is granted, and treats every permission as granted below
 * Android 6.0.
 */
package in.dortavel.udid_core.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionChecker {

    /**
     * On Android 6.0 and later, a null context or a null, empty or blank permission name yields
     * false before any system check.
     */
    public static boolean hasPermission(Context context, String permission) {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (context != null && permission != null && !permission.trim().isEmpty() && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED));
    }

}
