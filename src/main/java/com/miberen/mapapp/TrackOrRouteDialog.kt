package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Bundle
import androidx.preference.PreferenceManager
import app.dialogs.AlertDialogFragment
import waypoints.LayerRepository
import waypoints.RouteDatabase
import waypoints.TrackDatabase

/**
 * Asks to cache the tiles along a track ("type" 0) or route ("type" 1) given by "trackOrRouteId";
 * the positive button starts a [MapCacheExportTask] over the zoom range of the map's base layer
 * (the one the map screen shows) in the download service.
 */
class TrackOrRouteDialog : AlertDialogFragment() {

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val type = args?.getInt("type") ?: 1
        val id = args?.getLong("trackOrRouteId", -1L) ?: -1L
        val ctx = requireContext()
        val name = if (type == 1) RouteDatabase.getInstance(ctx).getRouteInfo(id)?.name
        else TrackDatabase.getInstance(ctx).getTrack(id)?.name
        builder.setTitle(R.string.mapCacheExport)
        builder.setMessage(name)
        builder.setPositiveButton(R.string.download) { _, _ ->
            val act = activity ?: return@setPositiveButton
            // the map's layer as the map resolves it: the stored id, else the first base layer
            val layerId = PreferenceManager.getDefaultSharedPreferences(act).getLong("map.layer.id", 0L)
            val layer = LayerRepository.getInstance(act).getTiledMapLayer(act, layerId, true) ?: return@setPositiveButton
            CacheCheck.startInService(act) { MapCacheExportTask(act, type, layer.id, layer.minZoom, layer.maxZoom, 1f, id) }
        }
    }
}
