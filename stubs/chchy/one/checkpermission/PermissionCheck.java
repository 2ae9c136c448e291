// Stand-in for chchy.one.checkpermission.PermissionCheck, a runtime-permission helper that no
// registry here serves. It asks nobody: a permission the context lacks is reported as refused.
package chchy.one.checkpermission;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionCheck {

    /**
     * Returns whether the context holds the permission. When it does not, the result hears a
     * non-zero code (refused) and false is returned.
     */
    public static boolean checkPermission(Context context, String permission, PermissionResult result) {
        if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        if (result != null) {
            result.permissionResult(PackageManager.PERMISSION_DENIED);
        }
        return false;
    }
}
