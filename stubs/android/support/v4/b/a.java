// Stand-in for the support library's permission helpers, under the shrunk names the app calls.
// They hand on to the framework's own permission calls (API 23 and up).
package android.support.v4.b;

import android.app.Activity;
import android.content.Context;

public class a {
    /** Receives the result of a permission request. */
    public interface a_2 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** Checks a permission: PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED. */
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }

    /** Tells whether a rationale should be shown before the request. */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Requests the permissions; the result comes to the activity's onRequestPermissionsResult. */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
