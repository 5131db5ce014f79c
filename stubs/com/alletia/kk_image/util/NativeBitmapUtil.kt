/*
 * Stand-in for the image plug-in's native helper (its native library is not available here): a
 * bitmap's pixel address cannot be read on the JVM, so each bitmap gets a stable non-zero key.
 */
package com.alletia.kk_image.util

import android.graphics.Bitmap

object NativeBitmapUtil {
    fun getAddress(bitmap: Bitmap): Long = System.identityHashCode(bitmap).toLong() and 0xffffffffL or 0x100000000L
}
