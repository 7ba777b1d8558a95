package com.miberen.mapapp

import android.app.Activity
import android.widget.Toast
import app.geo.Logger

/**
 * Developer aids of the map menu: each writes a piece of the app's state to the log and shows it.
 */
object DebugTools {

    private const val TAG = "DebugTools"

    /** Memory in use and the size of the app's cache directory. */
    fun runDebugTask(activity: Activity) {
        val rt = Runtime.getRuntime()
        val cacheKb = activity.cacheDir.walk().filter { it.isFile }.sumOf { it.length() } / 1024
        report(activity, "heap ${(rt.totalMemory() - rt.freeMemory()) / 1024} of ${rt.maxMemory() / 1024} KiB, cache $cacheKb KiB")
    }

    /** The map position as the map view reports it. */
    fun runDebugTaskWith(activity: Activity, state: MapPosition) {
        report(activity, "center ${state.mapCenter.lat}, ${state.mapCenter.lon}, zoom ${state.zoomLevel}")
    }

    private fun report(activity: Activity, msg: String) {
        Logger.i(TAG, msg)
        Toast.makeText(activity, msg, Toast.LENGTH_LONG).show()
    }
}
