package com.miberen.mapapp

private suspend fun setLayerOpacityCoroutine(
    activity: BaseMapActivity,
    layer: TiledMapLayer,
    opacity: Float
) {
    // The layer is passed to the manager by its id only.
    activity.layerManager.setLayerOpacity(layer.layerId, opacity)
}
