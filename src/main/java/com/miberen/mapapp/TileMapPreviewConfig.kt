package com.miberen.mapapp

import android.content.Context
import androidx.preference.PreferenceManager
import model.GeoPoint
import waypoints.LayerRepository

/**
 * Options for a [TileMapPreviewFragment] showing the layer stored under "map.layer.id" (the
 * first base layer when that id is unknown), centred on [lat]/[lon] at [zoom] or, where they are
 * not given, on the last position and zoom level of the main map. Zoom, pan and scale are off
 * until the caller turns them on. Null when no layer could be built.
 * Belongs in TileMapPreviewFragment once LayerRepository compiles in src/main/java.
 */
fun TileMapPreviewFragment.createMapConfig(
    ctx: Context,
    lat: Double? = null,
    lon: Double? = null,
    zoom: Int? = null
): TileMapPreviewFragment.MapOptions? {
    val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
    val layer = LayerRepository.getInstance(ctx).getTiledMapLayer(ctx, prefs.getLong("map.layer.id", -1L), true)
        ?: return null
    return TileMapPreviewFragment.MapOptions(
        layer,
        lat ?: GeoPoint.toDegrees(prefs.getInt("map.lat", 0)),
        lon ?: GeoPoint.toDegrees(prefs.getInt("map.lon", 0)),
        zoom ?: prefs.getInt("map.zoom", 1),
        false, false, false
    )
}
