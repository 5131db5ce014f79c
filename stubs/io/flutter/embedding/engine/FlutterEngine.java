/*
 * Stand-in for the Flutter engine (not rebuilt; nothing renders and no Dart runs). It keeps the
 * shell arguments, the route and the entrypoint it is given, and its DartExecutor carries the
 * platform channels.
 */
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.systemchannels.NavigationChannel;

public class FlutterEngine {
    private final String[] dartVmArgs;
    private final DartExecutor dartExecutor = new DartExecutor();
    private final NavigationChannel navigationChannel = new NavigationChannel();
    private boolean destroyed;

    public FlutterEngine(Context context, String[] dartVmArgs) {
        this.dartVmArgs = dartVmArgs == null ? new String[0] : dartVmArgs.clone();
    }

    public FlutterEngine(Context context) {
        this(context, null);
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public NavigationChannel getNavigationChannel() {
        return navigationChannel;
    }

    public String[] getDartVmArgs() {
        return dartVmArgs.clone();
    }

    public void destroy() {
        destroyed = true;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
