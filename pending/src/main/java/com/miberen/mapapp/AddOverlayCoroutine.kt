package com.miberen.mapapp

import waypoints.LayerRepository

suspend fun addOverlayCoroutine(
    activity: BaseMapActivity,
    info: LayerRepository.LayerInfo,
    log: MessageLog
) = activity.layerManager.loadOverlay(activity, info.layerId, log)
