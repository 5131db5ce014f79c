package crashreport

import android.content.Context
import android.content.pm.PackageManager
import com.alletia.meemo.utils.AbiInfoHolder
import com.alletia.meemo.utils.MeemoUtil
import com.alletia.meemo.utils.net.CoreNet
import io.sentry.Sentry

/**
 * Starts Sentry with the DSN of the manifest meta-data "io.sentry.dsn" (none: Sentry stays off).
 * [ndk] tells whether Sentry's native libraries are loaded, so native crashes are covered too.
 */
object SentrySetup {
    fun init(context: Context, ndk: Boolean) {
        val meta = context.packageManager
            .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        Sentry.init { options ->
            options.dsn = meta?.getString("io.sentry.dsn").orEmpty()
            options.release = "meemo-sdk@" + AbiInfoHolder.SDK_VERSION + "+" + MeemoUtil.getVersionName()
            options.environment = CoreNet.getInstance().getEnv()
            options.setTag("ndk", ndk.toString())
        }
    }
}
