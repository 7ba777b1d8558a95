package com.miberen.mapapp

import app.geo.Logger

/**
 * Forwards every message to Logger, ignoring the level.
 */
internal object LogListener : LogTarget {

    override fun log(level: LogTarget.Level, s: String) {
        Logger.logMessage(s)
    }
}
