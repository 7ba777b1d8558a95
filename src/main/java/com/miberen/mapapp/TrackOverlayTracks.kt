package com.miberen.mapapp

import androidx.preference.PreferenceManager
import layers.TrackOverlay
import waypoints.TrackDatabase

/**
 * Shows the stored tracks [ids] that exist on the track overlay, each in the colour of its
 * position among the shown tracks, as the map screen colours restored tracks.
 */
fun TrackOverlay.addTracks(ids: LongArray) {
    val tdb = TrackDatabase.getInstance(appContext)
    val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
    for (id in ids) {
        val track = tdb.getTrack(id) ?: continue
        val shown = trackIdList?.filter { it != id }?.size ?: 0
        addWaypoint(track, MapOverlayManager.getTrackColor(prefs, appContext, shown))
    }
}
