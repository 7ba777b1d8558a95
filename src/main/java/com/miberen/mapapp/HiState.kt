package com.miberen.mapapp

import android.content.Context

/**
 * Names of the tracking service's state flags, for the debug log.
 */
object HiState {

    private val flagNames = linkedMapOf(
        0x2 to "TRACK_RECORD_WAITING",
        0x4 to "LOCATE_ME_WAITING",
        0x10 to "GOTO_WAITING",
        0x20 to "ROUTING_WAITING",
        0x40 to "NAV_WAITING",
        0x80 to "TRACK_RECORD",
        0x100 to "TRACK_RECORD_PAUSE",
        0x200 to "GOTO",
        0x400 to "ROUTING",
        0x800 to "NAV",
        0x1000 to "LOCATE_ME"
    )

    /**
     * The names of the flags set in [state], joined by "|"; "NONE" for 0.
     */
    @JvmStatic
    fun getStateName(ctx: Context, state: Int): String {
        val names = flagNames.filterKeys { state and it != 0 }.values
        return if (names.isEmpty()) "NONE" else names.joinToString("|")
    }
}
