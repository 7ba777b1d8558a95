/*
 * Loads a tiled map layer by id, notifies the activity, and returns the layer together with its
 * message log.
 */
package com.miberen.mapapp

import app.geo.ErrorMessages
import app.geo.Logger
import waypoints.LayerRepository

suspend fun AddLayerCoroutine(
    activity: BaseMapActivity,
    layerId: Long
): Pair<TiledMapLayer?, MessageLog> {
    val log = MessageLog()
    var layer: TiledMapLayer? = null
    try {
        layer = LayerRepository.getInstance(activity).getTiledMapLayer(activity, layerId, true, log)
        layer?.also {
            activity.onLayerLoaded(it.id)
        }
    } catch (e: Exception) {
        // On any exception the layer comes back null and the error is recorded in the log.
        Logger.logException(e)
        log.addError("Exception", ErrorMessages.getMessage(e))
    }
    return Pair(layer, log)
}
