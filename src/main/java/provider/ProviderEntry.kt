package provider

import com.miberen.mapapp.TiledMapLayer

/**
 * A tile provider of a layer, as listed for the layer.
 */
class ProviderEntry(val provider: TiledMapLayer.Provider)
