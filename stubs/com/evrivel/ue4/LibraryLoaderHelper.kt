/*
 * Stand-in for the host game engine's library loader (the engine is not rebuilt here): it adds the
 * folder to the app class loader's native library path, as the engine's helper does.
 */
package com.evrivel.ue4

import android.content.Context
import app.platformutil.DexInjector
import java.io.File

object LibraryLoaderHelper {
    fun installNativeLibraryAB(context: Context, path: String): Boolean =
        DexInjector.inject(context.classLoader, File(path))
}
