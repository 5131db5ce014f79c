package app.sentry

import android.os.Handler
import android.os.Looper
import android.os.Process

/** Crashes the app on purpose, to test crash reporting: 1 SIGSEGV, 2 SIGABRT, 3 an uncaught Java exception. */
object CrashSimulator {
    private const val SIGSEGV = 11
    private const val SIGABRT = 6

    fun simulate(type: Int) {
        when (type) {
            1 -> Process.sendSignal(Process.myPid(), SIGSEGV)
            2 -> Process.sendSignal(Process.myPid(), SIGABRT)
            else -> Handler(Looper.getMainLooper()).post {
                throw IllegalStateException("simulated crash from the club UI")
            }
        }
    }
}
