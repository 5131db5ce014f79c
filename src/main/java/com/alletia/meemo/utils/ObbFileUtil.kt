package com.alletia.meemo.utils

import android.content.Context
import java.io.File

/** The SDK's native libraries that ship outside the APK's own library folder. */
object ObbFileUtil {
    /** The folder the SDK's libraries are extracted to and loaded from. */
    fun getCustomSoDir(context: Context): File = File(context.applicationContext.filesDir, "meemo_so").apply { mkdirs() }
}
