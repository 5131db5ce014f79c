package image.bitmap.cache

import android.graphics.Bitmap
import java.util.concurrent.ConcurrentHashMap

/** Keeps decoded bitmaps alive, keyed by pixel address, while the Dart side reads their pixels. */
object BitmapCache {
    private val bitmaps = ConcurrentHashMap<Long, Bitmap>()

    fun put(address: Long, bitmap: Bitmap) {
        bitmaps[address] = bitmap
    }

    fun get(address: Long): Bitmap? = bitmaps[address]
}
