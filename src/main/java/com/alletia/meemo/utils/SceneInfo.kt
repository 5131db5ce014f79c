package com.alletia.meemo.utils

import android.app.ActivityManager

/** Where the SDK runs: the game version it was first installed with, and the process's state now. */
object SceneInfo {
    private const val INSTALL_VERSION_KEY = "game_install_version"

    /** Records the game's version the first time the SDK starts. */
    fun init() {
        if (ConfigFlags.getString(INSTALL_VERSION_KEY).isEmpty()) {
            ConfigFlags.putString(INSTALL_VERSION_KEY, MeemoUtil.getVersionName())
        }
    }

    fun gameInstallVersion(): String = ConfigFlags.getString(INSTALL_VERSION_KEY)

    /** "foreground" while the app is in front of the user, else "background". */
    fun getScene(): String {
        val info = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(info)
        return if (info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) "foreground" else "background"
    }
}
