/*
 * Stores a layer's opacity in the layer repository, truncated to an integer, so 0.75 becomes 0.
 */
package com.miberen.mapapp

import waypoints.LayerRepository

private suspend fun setLayerOpacityCoroutine(
    activity: BaseMapActivity,
    layer: TiledMapLayer,
    opacity: Float
) {
    LayerRepository.getInstance(activity).updateLayerOpacity(layer.id, opacity.toInt())
}
