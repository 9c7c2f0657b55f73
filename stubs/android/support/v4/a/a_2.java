// Stand-in for the shrunk support-library ActivityCompat (android.support.v4.a.a_2), handing on to the framework's permission calls.
package android.support.v4.a;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class a_2 {

    /** OnRequestPermissionsResultCallback */
    public interface a_3 {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /** checkSelfPermission */
    public static int a(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** shouldShowRequestPermissionRationale */
    public static boolean a(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
