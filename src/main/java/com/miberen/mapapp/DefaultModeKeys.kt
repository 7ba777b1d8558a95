/*
 * Maps the interaction modes to string keys and decodes a mode from an integer bit-flag set.
 * Undefined has no key, so keyOrDefault returns the caller's fallback for it.
 */
package com.miberen.mapapp

import app.geo.BitUtils

class DefaultModeKeys {

    companion object {}

    enum class Mode {
        Undefined, Track, Goto, Route, LocateMe
    }

    fun keyOrDefault(mode: Mode, defKey: String): String {
        return keyFor(mode) ?: defKey
    }

    fun keyFor(mode: Mode): String? {
        return when(mode) {
            Mode.Goto -> "cb.df.goto"
            Mode.Route -> "cb.df.route"
            Mode.Track -> "cb.df.record"
            Mode.LocateMe -> "cb.df.locate_me"
            else -> null
        }
    }

    /**
     * The flags are tested in a fixed order, so the first match wins; for example, a value with
     * both 512 and 128 set yields Goto, not Track.
     */
    fun modeFromFlags(i: Int): Mode {
        return if (BitUtils.hasFlag(i, 512)) {
            Mode.Goto
        } else if (BitUtils.hasFlag(i, 1024)) {
            Mode.Route
        } else if (BitUtils.hasFlag(i, 128)) {
            Mode.Track
        } else if (BitUtils.hasFlag(i, 4096)) {
            Mode.LocateMe
        } else Mode.Undefined
    }

}
