/*
 * Each call passes a level filter and goes to logcat. Once init has set a file, the line is also
 * appended there with a timestamp and the level's first letter. Before init nothing reaches the
 * disk and every level passes.
 */
package log

import android.content.Context
import android.util.Log
import com.alletia.common.log.Level
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The SDK's one logger. Every line goes to the Android log; after [init] it is also appended to
 * "<prefix>.log" in the given folder. Lines below the level set by [setLevel] are dropped.
 */
object Logger {
    @Volatile
    private var level = Level.VERBOSE
    @Volatile
    private var logFile: File? = null
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)

    fun init(context: Context, isDebuggable: Boolean, logDir: String, prefix: String) {
        File(logDir).mkdirs()
        logFile = File(logDir, "$prefix.log")
        // Debuggable builds log everything and others from INFO up; setLevel can change this
        // later.
        level = if (isDebuggable) Level.VERBOSE else Level.INFO
    }

    fun setLevel(level: Level) {
        this.level = level
    }

    fun v(tag: String, msg: String, tr: Throwable? = null) = write(Level.VERBOSE, tag, msg, tr)
    fun d(tag: String, msg: String, tr: Throwable? = null) = write(Level.DEBUG, tag, msg, tr)
    fun i(tag: String, msg: String, tr: Throwable? = null) = write(Level.INFO, tag, msg, tr)
    fun w(tag: String, msg: String, tr: Throwable? = null) = write(Level.WARN, tag, msg, tr)
    fun e(tag: String, msg: String, tr: Throwable? = null) = write(Level.ERROR, tag, msg, tr)

    fun debug(tag: String, msg: String, tr: Throwable? = null) = d(tag, msg, tr)
    fun info(tag: String, msg: String, tr: Throwable? = null) = i(tag, msg, tr)
    fun warn(tag: String, msg: String, tr: Throwable? = null) = w(tag, msg, tr)
    fun error(tag: String, msg: String, tr: Throwable? = null) = e(tag, msg, tr)
    fun exception(tag: String, msg: String, tr: Throwable) = e(tag, msg, tr)
    fun log(tag: String, msg: String) = i(tag, msg)

    private fun write(at: Level, tag: String, msg: String, tr: Throwable?) {
        // Enum order decides: with the level at INFO, VERBOSE and DEBUG lines return here.
        if (at < level) return
        val text = if (tr == null) msg else msg + "\n" + Log.getStackTraceString(tr)
        // The Android priority is Log.VERBOSE plus the ordinal, so it lines up only while Level's
        // constants keep Android's order from VERBOSE to ERROR.
        Log.println(Log.VERBOSE + at.ordinal, tag, text)
        val file = logFile ?: return
        try {
            // SimpleDateFormat is not thread-safe, so formatting is serialized.
            val time = synchronized(timeFormat) { timeFormat.format(Date()) }
            // Locking the object keeps whole lines from different threads from interleaving in the
            // file.
            synchronized(this) { file.appendText("$time ${at.name[0]}/$tag: $text\n") }
        } catch (e: Throwable) {
            // A failed file write is only reported to logcat, so a disk error does not reach the
            // caller.
            Log.e("Logger", "write log file failed", e)
        }
    }
}
