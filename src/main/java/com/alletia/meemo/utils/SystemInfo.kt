package com.alletia.meemo.utils

import android.content.Context
import log.Logger

/** Facts about the device that the SDK reads at start-up and logs once. */
object SystemInfo {
    @Volatile
    var info: Map<String, Any?> = emptyMap()
        private set

    fun init(context: Context) {
        info = mapOf(
            "os" to OsInfo.osName + ":" + OsInfo.osVersion,
            "cpu" to MeemoUtil.getCpuArch(),
            "locale" to MeemoUtil.getLocaleString(),
            "timezone" to MeemoUtil.getTimeZoneId(),
            "standby" to DeviceUtils.standby(context),
            "network" to NetworkUtils.collectNetworkState(context),
        )
        Logger.i("SystemInfo", "system info: $info")
    }
}
