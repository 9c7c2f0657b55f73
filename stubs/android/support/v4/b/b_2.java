// Stand-in for the support library's ContextCompat (shrunk name): a(Context, String) is checkSelfPermission.
package android.support.v4.b;

import android.content.Context;
import android.os.Process;

public class b_2 {
    public static int a(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
