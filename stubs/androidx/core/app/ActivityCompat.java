// Stand-in for androidx.core's ActivityCompat: androidx.core is served only by Google's own
// repository, so this keeps the members the app calls and hands each on to the platform.
package androidx.core.app;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class ActivityCompat {

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        // No pre-API-23 fallback here, unlike androidx.
        activity.requestPermissions(permissions, requestCode);
    }
}
