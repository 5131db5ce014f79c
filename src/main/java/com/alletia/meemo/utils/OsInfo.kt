/*
 * Names the device's ROM by probing a fixed list of system properties in order. The first
 * non-empty one gives the name and version; otherwise the result is "Android" with the release.
 */
package com.alletia.meemo.utils

import android.os.Build

/** The device's system: the vendor ROM and its version where a known system property names one. */
object OsInfo {
    private val ROM_PROPERTIES = listOf(
        "ro.miui.ui.version.name" to "MIUI",
        "ro.build.version.emui" to "EMUI",
        "ro.build.version.opporom" to "ColorOS",
        "ro.vivo.os.version" to "FuntouchOS",
        "ro.build.version.oneui" to "OneUI",
    )

    /**
     * Computed once, on the first read of osName or osVersion.
     */
    private val rom: Pair<String, String> by lazy {
        ROM_PROPERTIES.firstNotNullOfOrNull { (prop, name) -> systemProperty(prop).takeIf { it.isNotEmpty() }?.let { name to it } }
            ?: ("Android" to Build.VERSION.RELEASE.orEmpty())
    }

    val osName: String get() = rom.first
    val osVersion: String get() = rom.second

    /**
     * SystemProperties is reached by reflection. Any failure gives "", which callers treat as
     * absent.
     */
    fun systemProperty(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, key) as String
    } catch (e: Throwable) {
        ""
    }
}
