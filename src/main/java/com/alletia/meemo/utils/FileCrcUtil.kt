package com.alletia.meemo.utils

import java.io.File
import java.util.zip.CRC32

object FileCrcUtil {
    /** The CRC32 of the file's bytes, as an unsigned value. */
    fun computeCrc(path: String): Long {
        val crc = CRC32()
        File(path).inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                crc.update(buffer, 0, read)
            }
        }
        return crc.value
    }
}
