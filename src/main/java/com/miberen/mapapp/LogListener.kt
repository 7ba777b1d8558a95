package com.miberen.mapapp

import app.geo.Logger as ErrorLogger

/**
 * Forwards every message to ErrorLogger, ignoring the level.
 */
internal object LogListener : LogTarget {

    override fun log(level: LogTarget.Level, s: String) {
        ErrorLogger.logMessage(s)
    }
}
