package com.alletia.meemo.utils

import java.io.File
import java.util.zip.CRC32

object FileCrcUtil {
    /** The CRC32 of the file's bytes, as an unsigned value. */
    fun computeCrc(path: String): Long {
        val crc = CRC32()
        File(path).forEachBlock(64 * 1024) { buffer, read -> crc.update(buffer, 0, read) }
        return crc.value
    }
}
