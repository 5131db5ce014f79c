package app.platformutil

import log.Logger
import java.io.File
import java.lang.reflect.Field

/** Lets a dex class loader find native libraries in one more folder, by reflection on its DexPathList. */
object DexInjector {
    private fun field(target: Any, name: String): Field {
        var type: Class<*>? = target.javaClass
        while (type != null) {
            try {
                return type.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                type = type.superclass
            }
        }
        throw NoSuchFieldException(name)
    }

    /** Puts [dir] first in [classLoader]'s native library path; false when the loader has none. */
    fun inject(classLoader: ClassLoader?, dir: File): Boolean = try {
        val pathList = field(classLoader!!, "pathList").get(classLoader)!!
        @Suppress("UNCHECKED_CAST")
        val dirs = field(pathList, "nativeLibraryDirectories").get(pathList) as MutableList<File>
        if (dir !in dirs) dirs.add(0, dir)
        @Suppress("UNCHECKED_CAST")
        val system = field(pathList, "systemNativeLibraryDirectories").get(pathList) as List<File>
        val makePathElements = pathList.javaClass.getDeclaredMethod("makePathElements", List::class.java)
            .apply { isAccessible = true }
        field(pathList, "nativeLibraryPathElements").set(pathList, makePathElements.invoke(null, dirs + system))
        true
    } catch (e: Throwable) {
        Logger.e("DexInjector", "inject $dir failed", e)
        false
    }
}
