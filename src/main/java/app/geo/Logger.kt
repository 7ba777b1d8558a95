package app.geo

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter

/**
 * The app's logger: writes to logcat and, once [init] has a context, to a log file in the
 * app's files dir that can be shared ([logFile]) and cleared ([clearLog]).
 */
object Logger {

    const val TAG = "com.miberen.mapapp"

    @JvmField
    val defaultTag = TAG

    /** The same logger, for callers that reach it as a global instance. */
    @JvmStatic
    val global: Logger
        get() = this

    private var logDir: File? = null

    @JvmStatic
    fun init(ctx: Context) {
        logDir = ctx.applicationContext.filesDir
    }

    @JvmStatic
    fun setContext(ctx: Context) = init(ctx)

    /** The log file, or null before [init]. */
    @JvmStatic
    fun logFile(): File? = logDir?.let { File(it, "app.log") }

    @JvmStatic
    fun clearLog() {
        logFile()?.delete()
    }

    private fun write(level: String, msg: String?, t: Throwable? = null) {
        val f = logFile() ?: return
        try {
            PrintWriter(FileWriter(f, true)).use { w ->
                w.println("$level ${System.currentTimeMillis()} $msg")
                t?.printStackTrace(w)
            }
        } catch (_: Exception) {
            // the log file is best effort, logcat has the message
        }
    }

    @JvmStatic
    fun i(msg: String?) = logInfo(TAG, msg)

    @JvmStatic
    fun i(tag: String, msg: String?) = logInfo(tag, msg)

    @JvmStatic
    fun info(msg: String?) = logInfo(TAG, msg)

    @JvmStatic
    fun logInfo(msg: String?) = logInfo(TAG, msg)

    @JvmStatic
    fun logInfo(tag: String, msg: String?) {
        Log.i(tag, msg ?: "null")
        write("I", msg)
    }

    @JvmStatic
    fun d(msg: String?) = debug(msg)

    @JvmStatic
    fun debug(msg: String?) {
        Log.d(TAG, msg ?: "null")
    }

    @JvmStatic
    fun w(msg: String?) = logWarning(TAG, msg)

    @JvmStatic
    fun warn(msg: String?) = logWarning(TAG, msg)

    @JvmStatic
    fun logWarning(tag: String, msg: String?) {
        Log.w(tag, msg ?: "null")
        write("W", msg)
    }

    @JvmStatic
    fun log(msg: String?) = logMessage(msg)

    @JvmStatic
    fun logMessage(msg: String?) {
        Log.i(TAG, msg ?: "null")
        write("M", msg)
    }

    @JvmStatic
    fun log(t: Throwable?) = logException(t)

    @JvmStatic
    fun e(t: Throwable?) = logException(t)

    @JvmStatic
    fun error(t: Throwable?) = logException(t)

    @JvmStatic
    fun logError(t: Throwable?) = logException(t)

    @JvmStatic
    fun logException(t: Throwable?) {
        Log.e(TAG, t?.message, t)
        write("E", t?.toString(), t)
    }
}

/** Logs this exception with [Logger.logError]. */
@JvmName("logThisError")
fun Throwable.logError() = Logger.logError(this)

fun logError(t: Throwable?) = Logger.logError(t)
