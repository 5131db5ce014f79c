/*
 * Stand-in for the Flutter engine's FlutterLoader. The app bundle of a release build is read from
 * the APK's assets, for which the bundle path on disk is empty; a debug bundle on disk sets one.
 */
package io.flutter.embedding.engine.loader;

public final class FlutterLoader {
    private volatile String appBundlePath = "";

    public String findAppBundlePath() {
        return appBundlePath;
    }

    /** Where a debug app bundle lies on disk ("" for the APK's assets). */
    public void setAppBundlePath(String path) {
        appBundlePath = path == null ? "" : path;
    }
}
