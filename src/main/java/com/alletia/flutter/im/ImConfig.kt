package com.alletia.flutter.im

/** How this build ships the club's native libraries. */
object ImConfig {
    /** The club's Dart code (libapp.so) is loaded from the SDK's library folder, not the APK's. */
    @JvmField
    var ENABLE_SLICE_MODE = true

    /** The club's libraries are extracted at run time and must be checked before a launch. */
    @JvmField
    var useDynamicSo = true

    /** The libraries come from the game's OBB, including Sentry's native ones. */
    @JvmField
    var useObbNativeLibs = true
}
