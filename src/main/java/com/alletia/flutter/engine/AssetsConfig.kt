package com.alletia.flutter.engine

import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.MeemoUtil
import java.io.File

/** Where the club's Flutter assets are extracted to, and whether this version's are there yet. */
object AssetsConfig {
    const val ASSETS_DIR = "flutter_assets"
    private const val STAMP = ".version"

    fun assetsDir(): File = File(MeemoUtil.requireAppContext().filesDir, ASSETS_DIR)

    fun versionStamp(): String = AbiInfoHolder.SDK_VERSION + "_" + MeemoUtil.getVersionCode()

    fun stampFile(): File = File(assetsDir(), STAMP)

    fun needLoadAssets(): Boolean = try {
        stampFile().readText() != versionStamp()
    } catch (e: Exception) {
        true
    }
}
