package base

import android.content.Context
import android.content.Intent
import preload.PreloadChecker

/** A step that every game command passes before MeemoSDK routes it; true from [handleIntent] stops the command. */
abstract class BaseInterceptor(val context: Context) : PreloadChecker {
    abstract fun checkLaunchable(cmd: String): Boolean

    abstract fun handleIntent(intent: Intent?): Boolean

    abstract fun onReset()

    override fun isAvailable(cmd: String): Boolean = checkLaunchable(cmd)
}
