package com.alletia.meemo.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import io.flutter.embedding.engine.FlutterShellArgs
import log.Logger
import java.io.File
import java.util.zip.ZipFile

/**
 * The SDK's native libraries that ship outside the APK's own library folder: in the game's main
 * OBB (or the APK) under lib/<abi>/, extracted to the SDK's library folder.
 */
object ObbFileUtil {
    private const val TAG = "ObbFileUtil"
    private const val OBB_STAMP_KEY = "obb_stamp"

    /** The folder the SDK's libraries are extracted to and loaded from. */
    fun getCustomSoDir(context: Context): File = File(context.applicationContext.filesDir, "meemo_so").apply { mkdirs() }

    /** The game's main OBB: <obb dir>/main.<version code>.<package>.obb (the obb dir's usual place while storage can't tell). */
    fun getObbPath(context: Context): String {
        val dir = context.obbDir ?: File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.packageName)
        return File(dir, "main.${MeemoUtil.readVersionCode(context)}.${context.packageName}.obb").path
    }

    fun extractSoFromObb(context: Context, soName: String): Boolean {
        val obb = File(getObbPath(context))
        if (!obb.isFile) {
            Logger.w(TAG, "no obb at $obb")
            return false
        }
        return ZipFile(obb).use { extract(context, it, soName) }
    }

    fun extractSoFromApk(context: Context, apk: ZipFile, soNames: List<String>): Int =
        apk.use { zip -> soNames.count { extract(context, zip, it) } }

    /** Copies lib/<abi>/<name> out of [zip] into the library folder, through a temporary file. */
    private fun extract(context: Context, zip: ZipFile, soName: String): Boolean {
        val entry = zip.getEntry("lib/${MeemoUtil.getAbiName()}/$soName") ?: run {
            Logger.w(TAG, "$soName not in ${zip.name}")
            return false
        }
        return try {
            val target = File(getCustomSoDir(context), soName)
            val temp = File(target.path + ".tmp")
            zip.getInputStream(entry).use { input -> temp.outputStream().use { input.copyTo(it) } }
            temp.renameTo(target).also { Logger.i(TAG, "extracted $soName: $it") }
        } catch (e: Exception) {
            Logger.e(TAG, "extract $soName failed", e)
            false
        }
    }

    /** When the game's OBB changed since the last lobby, the libraries taken from the old one are dropped. */
    fun onEnterGameLobby(context: Context) {
        val obb = File(getObbPath(context))
        val stamp = if (obb.isFile) "${obb.length()}_${obb.lastModified()}" else ""
        val previous = ConfigFlags.getString(OBB_STAMP_KEY)
        if (stamp.isNotEmpty() && previous.isNotEmpty() && stamp != previous) {
            getCustomSoDir(context).listFiles()?.forEach { it.delete() }
            Logger.i(TAG, "obb changed, old libraries removed")
        }
        if (stamp.isNotEmpty()) ConfigFlags.putString(OBB_STAMP_KEY, stamp)
    }

    /** The engine's switches; in slice mode the club's code is loaded from the library folder. */
    fun getShellArgs(context: Context, intent: Intent, sliceMode: Boolean): FlutterShellArgs =
        FlutterShellArgs.fromIntent(intent).apply {
            if (sliceMode) add("--aot-shared-library-name=" + File(getCustomSoDir(context), "libapp.so").path)
        }
}
