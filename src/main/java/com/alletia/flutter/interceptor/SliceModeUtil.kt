package com.alletia.flutter.interceptor

import com.alletia.meemo.utils.report.EventReporter
import java.io.File
import java.security.MessageDigest

/** Checks of the sliced native libraries. */
object SliceModeUtil {
    /** Which check failed. */
    enum class CheckSence { exist, len, crc, md5 }

    fun reportCheckFail(file: File, sence: CheckSence, expected: String, actual: String) {
        EventReporter.report("ei", mapOf(
            "name" to "slice_so_check_fail", "scence" to sence.name, "desc" to file.name,
            "extra" to expected, "code" to actual, "size" to (if (file.exists()) file.length() else -1L).toString()
        ))
    }

    /** True when the file exists and its MD5 (hex, any case) is [md5]. */
    fun checkMd5(file: File, md5: String): Boolean {
        if (!file.isFile || md5.isEmpty()) return false
        val digest = MessageDigest.getInstance("MD5")
        file.forEachBlock(64 * 1024) { buffer, read -> digest.update(buffer, 0, read) }
        return digest.digest().joinToString("") { "%02x".format(it) }.equals(md5, ignoreCase = true)
    }
}
