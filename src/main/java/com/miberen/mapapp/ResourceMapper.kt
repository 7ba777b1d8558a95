package com.miberen.mapapp

import android.content.Context
import app.geo.BitUtils
import waypoints.TrackDatabase
import com.miberen.mapapp.R.drawable as TrackIconIds

object ResourceMapper {
    fun getStatusRes(value: Int): Int {
        // Flags are tested in order and the first match wins: a value with both 16 and 512 gets
        // statusFlag16.
        return when {
            BitUtils.hasFlag(value, 16) -> TrackIconIds.statusFlag16
            BitUtils.hasFlag(value, 512) -> TrackIconIds.statusFlag512
            else -> TrackIconIds.statusDefault
        }
    }

    fun getLevelRes(value: Int): Int {
        // Same first-match rule; 4 takes precedence over 4096.
        return when {
            BitUtils.hasFlag(value, 4) -> TrackIconIds.levelFlag4
            BitUtils.hasFlag(value, 4096) -> TrackIconIds.levelFlag4096
            else -> TrackIconIds.levelDefault
        }
    }

    fun getUnitRes(value: Int): Int {
        return when {
            BitUtils.hasFlag(value, 112) -> TrackIconIds.unitFlag112
            BitUtils.hasFlag(value, 3584) -> TrackIconIds.unitFlag3584
            else -> TrackIconIds.unitDefault
        }
    }

    fun getTypeRes(value: Int): Int {
        // Same first-match rule; 32 takes precedence over 512.
        return when {
            BitUtils.hasFlag(value, 32) -> TrackIconIds.typeFlag32
            BitUtils.hasFlag(value, 512) -> TrackIconIds.typeFlag512
            else -> TrackIconIds.typeDefault
        }
    }

    fun getSourceRes(value: Int): Int {
        return when {
            BitUtils.hasFlag(value, 32) -> TrackIconIds.sourceFlag32
            BitUtils.hasFlag(value, 1024) -> TrackIconIds.sourceFlag1024
            else -> TrackIconIds.sourceDefault
        }
    }

    fun getModeRes(ctx: Context, mode: Int): Int {
        return when {
            // Order matters: 2 beats 256, which beats 128. The database check runs only when none
            // of these flags matches.
            BitUtils.hasFlag(mode, 2) -> TrackIconIds.modeFlag2
            BitUtils.hasFlag(mode, 256) -> TrackIconIds.modeFlag256
            BitUtils.hasFlag(mode, 128) -> TrackIconIds.modeFlag128
            // only queried when none of the mode flags above is set
            TrackDatabase.getInstance(ctx).hasUnsavedTrack() -> TrackIconIds.modeExtSupported
            else -> TrackIconIds.modeDefault
        }
    }
}
