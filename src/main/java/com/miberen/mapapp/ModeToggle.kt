package com.miberen.mapapp

/**
 * A control of the map screen that is switched on while the tracking service is in one of the
 * active modes, and off again when it leaves them.
 */
interface ModeToggle {

    fun enable()

    fun disable()
}
