package com.miberen.mapapp

/**
 * Receives log messages with their level.
 */
interface LogTarget {

    enum class Level { DEBUG, INFO, WARNING, ERROR }

    fun log(level: Level, s: String)
}
