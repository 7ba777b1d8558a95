package com.miberen.mapapp

import waypoints.LayerRepository

/**
 * The map screen as its layer lists and info sheets see it: the layer picked from a list, the
 * overlay manager and the tiled overlay shown above the map.
 */
interface LayerToggleHost {

    /** A layer was picked for the overlay state; false when it is not applied. */
    fun onLayerSelected(layerInfo: LayerRepository.LayerInfo, category: Int): Boolean

    /** A base layer was picked: it replaces the map's layer once loaded; false when it is refused. */
    fun onLayerInfoSelected(layerInfo: LayerRepository.LayerInfo, position: Int): Boolean

    /** The overlay manager of the map, or null before the map is set up. */
    fun getFeatureSet(mode: Int): MapOverlayManager?

    /** The id of the tiled overlay shown, -1 when there is none. */
    fun getOverlayId(layerId: Int): Long

    fun getLastTileTime(index: Int): Long

    /** Removes the tiled overlay from the map. */
    fun clearTiledOverlay(id: Int)

    fun onStateChanged(state: Int)

    companion object {
        /** The overlay manager of the map screen act, null for another activity or before the map is set up. */
        fun getOverlayManager(act: android.app.Activity?): MapOverlayManager? = (act as? LayerToggleHost)?.getFeatureSet(0)
    }
}
