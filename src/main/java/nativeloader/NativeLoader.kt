package nativeloader

import android.content.Context
import com.alletia.meemo.utils.ObbFileUtil
import log.Logger
import java.io.File

/** Loads a native library from the system path, else from the SDK's own library folder. */
object NativeLoader {
    /** True when the library is loaded; false, never a throw, when it is nowhere to be found. */
    fun load(context: Context, name: String): Boolean {
        try {
            System.loadLibrary(name)
            return true
        } catch (e: Throwable) {
            Logger.w("NativeLoader", "loadLibrary($name) failed: $e")
        }
        val file = File(ObbFileUtil.getCustomSoDir(context), "lib$name.so")
        if (!file.exists()) {
            Logger.w("NativeLoader", "lib$name.so not found")
            return false
        }
        return try {
            System.load(file.absolutePath)
            true
        } catch (e: Throwable) {
            Logger.e("NativeLoader", "load ${file.path} failed", e)
            false
        }
    }
}
