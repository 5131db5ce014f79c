/*
 * Base for region-decode jobs driven by a Flutter method call: subclasses implement execute,
 * decode a bitmap, then call replyWithRegion. That method describes the bitmap as a map of native
 * address, format, size and handle, stores the bitmap in BitmapCache under that address, and posts
 * the channel reply to the main thread.
 */
package com.alletia.kk_image.region

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.alletia.kk_image.util.NativeBitmapUtil
import image.bitmap.cache.BitmapCache
import image.bitmap.cache.BitmapInfo
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

abstract class DecodeTask(
    val call: MethodCall,
    val result: MethodChannel.Result,
) {

    companion object {
        /**
         * One handler shared by all tasks, so replies from any worker thread reach the main
         * looper.
         */
        private val mainHandler: Handler = Handler(Looper.getMainLooper())
    }

    abstract fun execute()

    private fun runOnMainThread(action: () -> Unit) {
        mainHandler.post(action)
    }

    /**
     * Replies through the result argument, which need not be this task's own result property.
     */
    fun replyWithRegion(bitmap: Bitmap?, handle: Long, result: MethodChannel.Result) {
        val resultInfo: Any
        if (bitmap != null) {
            val info = BitmapInfo()
            info.address = NativeBitmapUtil.getAddress(bitmap)
            info.format = "rgba8888"
            info.width = bitmap.width
            info.height = bitmap.height
            info.handle = handle
            resultInfo = info.toMap()
            BitmapCache.put(info.address, bitmap)
        } else {
            Log.e("KKImagePlugin", "Region decode by addr failed")
            // A failed decode still replies with success, sending an empty string instead of a
            // map.
            resultInfo = ""
        }
        runOnMainThread {
            result.success(resultInfo)
        }
    }
}
