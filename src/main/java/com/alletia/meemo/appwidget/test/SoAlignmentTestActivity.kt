/*
 * Shows a scrolling list of every .so in the app's native library folder and in the SDK's
 * extracted library folder. Each entry gets a verdict from describe, which reads the ELF header
 * and program headers through minLoadAlignment. Any parsing failure yields null and is shown as
 * "not an ELF library".
 */
package com.alletia.meemo.appwidget.test

import android.app.Activity
import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import com.alletia.meemo.utils.ObbFileUtil
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** A test page listing the SDK's native libraries and whether each is aligned for 16 KB pages. */
class SoAlignmentTestActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // listOfNotNull drops a missing nativeLibraryDir; getCustomSoDir also creates its folder.
        val dirs = listOfNotNull(applicationInfo.nativeLibraryDir?.let(::File), ObbFileUtil.getCustomSoDir(this))
        // An unreadable folder gives null from listFiles, which becomes an empty list. Names are
        // sorted within each folder, and the app's folder comes first.
        val lines = dirs.flatMap { dir -> dir.listFiles { f -> f.name.endsWith(".so") }.orEmpty().sortedBy { it.name } }
            .map { "${it.name}: ${describe(it)}" }
        val text = TextView(this).apply { text = if (lines.isEmpty()) "no .so files" else lines.joinToString("\n") }
        setContentView(ScrollView(this).apply { addView(text) })
    }

    companion object {
        private const val PAGE_16K = 16384L
        private const val PT_LOAD = 1

        /**
         * For example, p_align 4096 gives "NOT 16 KB aligned (p_align=4096)", while 16384 or 65536
         * pass. A library with no PT_LOAD segment also gets null here.
         */
        fun describe(file: File): String = when (val align = minLoadAlignment(file)) {
            null -> "not an ELF library"
            else -> if (align >= PAGE_16K) "16 KB aligned" else "NOT 16 KB aligned (p_align=$align)"
        }

        /** The smallest p_align of the library's PT_LOAD segments, or null when the file is no ELF. */
        fun minLoadAlignment(file: File): Long? = try {
            RandomAccessFile(file, "r").use { raf ->
                val ident = ByteArray(16)
                // A file shorter than 64 bytes can't hold a 64-bit ELF header, so it is rejected
                // before any read.
                if (raf.length() < 64) return null
                raf.readFully(ident)
                if (ident[0] != 0x7f.toByte() || String(ident, 1, 3) != "ELF") return null
                // A class byte of 2 means 64-bit and a data byte of 2 means big-endian; any other
                // value is read as 32-bit or little-endian.
                val is64 = ident[4].toInt() == 2
                val order = if (ident[5].toInt() == 2) ByteOrder.BIG_ENDIAN else ByteOrder.LITTLE_ENDIAN
                fun read(at: Long, size: Int): ByteBuffer {
                    val bytes = ByteArray(size); raf.seek(at); raf.readFully(bytes)
                    return ByteBuffer.wrap(bytes).order(order)
                }
                val header = read(0, if (is64) 64 else 52)
                // The 32-bit program header offset is masked so that it is read as unsigned.
                val phOff = if (is64) header.getLong(0x20) else header.getInt(0x1C).toLong() and 0xffffffffL
                val phSize = header.getShort(if (is64) 0x36 else 0x2A).toInt()
                // The entry at index i sits at phOff + i * phSize. p_type is at its start, and
                // p_align is at 0x30 in 64-bit and 0x1C in 32-bit entries.
                val phNum = header.getShort(if (is64) 0x38 else 0x2C).toInt()
                (0 until phNum).map { read(phOff + it.toLong() * phSize, phSize) }
                    .filter { it.getInt(0) == PT_LOAD }
                    .minOfOrNull { if (is64) it.getLong(0x30) else it.getInt(0x1C).toLong() }
            }
        } catch (e: Exception) {
            // A truncated file or an offset past the end lands here and counts as no ELF.
            null
        }
    }
}
