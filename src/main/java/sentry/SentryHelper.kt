package sentry

import app.sentry.SentryNativeLoader
import com.alletia.meemo.utils.CrashHandlerGuard
import com.alletia.meemo.utils.MeemoUtil
import crashreport.SentrySetup
import io.sentry.Sentry
import log.Logger

object SentryHelper {
    /** Starts Sentry (with its native libraries when they can be loaded now), keeping the SDK's crash handler first. */
    fun init() {
        try {
            val context = MeemoUtil.requireAppContext()
            SentrySetup.init(context, SentryNativeLoader.tryLoadEarly(context))
            CrashHandlerGuard.ensureAtTop()
        } catch (e: Throwable) {
            Logger.e("SentryHelper", "init failed", e)
        }
    }

    fun captureException(tag: String, e: Throwable) {
        Sentry.withScope { scope ->
            scope.setTag("tag", tag)
            Sentry.captureException(e)
        }
    }
}
