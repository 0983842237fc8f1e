/*
 * Checks and requests Android runtime permissions for an activity, treating every permission as
 * held below API 23, where no runtime grant exists. The request helper first filters the given
 * list down to the ungranted entries and asks the system only for those. The activity's
 * permission-result callback therefore sees just that subset.
 */
package homeland.wanda.com.kehulibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    private static PermissionUtils instance;

    @TargetApi(Build.VERSION_CODES.M)
    public static final List<String> filterDeniedPermissions(Activity context, List<String> permissions) {
        // Null or empty input yields null rather than an empty list, so callers must check for
        // null.
        if (permissions == null || permissions.size() == 0) {
            return null;
        }

        List<String> deniedPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            // A permission whose check throws is logged and left out of the result, so it is
            // treated as not denied.
            try {
                if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return deniedPermissions;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static final void requestPermissionsIfNeeded(Activity context, int requestCode, List<String> permissions) {
        if (permissions == null || permissions.size() == 0) {
            return;
        }

        if (!isRuntimePermissionRequired()) {
            return;
        }

        List<String> deniedPermissions = filterDeniedPermissions(context, permissions);

        // Nothing is requested when every permission is already granted, so no result callback
        // arrives in that case.
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            context.requestPermissions(deniedPermissions.toArray(new String[deniedPermissions.size()]), requestCode);
        }
    }

    public static final boolean isRuntimePermissionRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static final boolean hasPermission(Activity context, String permission) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                return ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
            } else {
                // Below API 23, install-time grants apply, so the permission counts as held.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when the check throws, so a failure reads as not granted.
        return false;
    }
}
