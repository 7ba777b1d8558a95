package com.miberen.mapapp

import android.util.Log

object AppLogger {

    /**
     * Shortcut to log the given exception. This relies on app-specific tag.
     *
     * @param t The throwable to log.
     */
    fun logError(t: Throwable, logTag: String = "com.miberen.libgdal") {
        Log.e(logTag, t.message, t)
    }

    /**
     * Shortcut to log the given info log.
     *
     */
    fun logInfo(s: String?, logTag: String = "com.miberen.libgdal") {
        // Null messages are dropped, because Log.i rejects a null message.
        if (s == null) return
        Log.i(logTag, s)
    }
}
