/*
 * Maps bit-flag values to drawable resource ids for the status, level, unit, type, source and mode
 * icons. Each function tests its flags in a fixed order, and the first check that BitUtils.hasFlag
 * accepts picks the icon. When no check matches, the function returns the category's default
 * drawable.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.BitUtils
import waypoints.TrackDatabase

object ResourceMapper {
    fun getStatusRes(value: Int): Int {
        return when {
            // Flag 16 is checked before 512, so a value carrying both flags gets the flag-16 icon.
            BitUtils.hasFlag(value, 16) -> R.drawable.statusFlag16
            BitUtils.hasFlag(value, 512) -> R.drawable.statusFlag512
            else -> R.drawable.statusDefault
        }
    }

    fun getLevelRes(value: Int): Int {
        return when {
            BitUtils.hasFlag(value, 4) -> R.drawable.levelFlag4
            BitUtils.hasFlag(value, 4096) -> R.drawable.levelFlag4096
            else -> R.drawable.levelDefault
        }
    }

    fun getUnitRes(value: Int): Int {
        return when {
            // 112 and 3584 are multi-bit masks. Whether a partial match selects these icons
            // depends on BitUtils.hasFlag.
            BitUtils.hasFlag(value, 112) -> R.drawable.unitFlag112
            BitUtils.hasFlag(value, 3584) -> R.drawable.unitFlag3584
            else -> R.drawable.unitDefault
        }
    }

    fun getTypeRes(value: Int): Int {
        return when {
            BitUtils.hasFlag(value, 32) -> R.drawable.typeFlag32
            BitUtils.hasFlag(value, 512) -> R.drawable.typeFlag512
            else -> R.drawable.typeDefault
        }
    }

    fun getSourceRes(value: Int): Int {
        return when {
            BitUtils.hasFlag(value, 32) -> R.drawable.sourceFlag32
            BitUtils.hasFlag(value, 1024) -> R.drawable.sourceFlag1024
            else -> R.drawable.sourceDefault
        }
    }

    /**
     * This is the only function that takes a Context. It uses it solely for the track database
     * lookup after the flag checks.
     */
    fun getModeRes(ctx: Context, mode: Int): Int {
        return when {
            BitUtils.hasFlag(mode, 2) -> R.drawable.modeFlag2
            // Flag 256 is tested before 128, so a mode with both bits gets the flag-256 icon. A
            // mode with flag 2 set wins over both.
            BitUtils.hasFlag(mode, 256) -> R.drawable.modeFlag256
            BitUtils.hasFlag(mode, 128) -> R.drawable.modeFlag128
            // only queried when none of the mode flags above is set
            TrackDatabase.getInstance(ctx).hasUnsavedTrack() -> R.drawable.modeExtSupported
            else -> R.drawable.modeDefault
        }
    }
}
