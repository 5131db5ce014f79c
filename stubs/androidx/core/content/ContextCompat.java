/*
 * Stand-in for androidx.core's ContextCompat (androidx.core is not served on Maven Central):
 * only the member the SDK calls, done with the framework call it wraps.
 */
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
