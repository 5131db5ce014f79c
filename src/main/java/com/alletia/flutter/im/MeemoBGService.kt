package com.alletia.flutter.im

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.alletia.flutter.engine.AssetsConfig
import com.alletia.flutter.engine.AssetsInfo
import com.alletia.flutter.engine.AssetsLoadListener
import com.alletia.meemo.utils.AsyncExecutor
import log.Logger
import java.io.File

/** Background work of the club: extracting the Flutter assets from the APK. */
object MeemoBGService {
    const val ERROR_EXTRACT = 1

    /** Extracts assets/flutter_assets; [async] runs it on a worker and answers on the main thread. */
    fun loadAssets(context: Context, listener: AssetsLoadListener, async: Boolean) {
        if (!async) {
            extract(context) { code, message, assets -> listener.onResult(code, message, assets) }
            return
        }
        val main = Handler(Looper.getMainLooper())
        AsyncExecutor.runBackground {
            extract(context) { code, message, assets -> main.post { listener.onResult(code, message, assets) } }
        }
    }

    private fun extract(context: Context, answer: (Int, String?, AssetsInfo?) -> Unit) {
        try {
            val dir = AssetsConfig.assetsDir()
            dir.deleteRecursively()
            val count = copy(context, AssetsConfig.ASSETS_DIR, dir)
            AssetsConfig.stampFile().writeText(AssetsConfig.versionStamp())
            answer(0, null, AssetsInfo(dir, count))
        } catch (e: Exception) {
            Logger.e("MeemoBGService", "extract flutter assets failed", e)
            answer(ERROR_EXTRACT, e.toString(), null)
        }
    }

    /** Copies the asset folder [path] into [target]; returns the number of files copied. */
    private fun copy(context: Context, path: String, target: File): Int {
        val children = context.assets.list(path).orEmpty()
        if (children.isEmpty()) {
            target.parentFile?.mkdirs()
            context.assets.open(path).use { input -> target.outputStream().use { input.copyTo(it) } }
            return 1
        }
        target.mkdirs()
        return children.sumOf { copy(context, "$path/$it", File(target, it)) }
    }
}
