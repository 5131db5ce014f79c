/*
 * Stand-in for androidx.core's ActivityCompat (androidx.core is not served on Maven Central):
 * only the member the SDK calls, done with the framework call it wraps.
 */
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat extends androidx.core.content.ContextCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
