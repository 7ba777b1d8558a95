/*
 * Loads the tiled layer for an overlay's info id, writing messages into the caller's log.
 */
package com.miberen.mapapp

import waypoints.LayerRepository

suspend fun addOverlayCoroutine(
    activity: BaseMapActivity,
    info: LayerRepository.LayerInfo,
    log: MessageLog
) = LayerRepository.getInstance(activity).getTiledMapLayer(activity, info.id, false, log)
