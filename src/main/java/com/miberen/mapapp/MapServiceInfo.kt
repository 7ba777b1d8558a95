package com.miberen.mapapp

/**
 * Map services (e.g. ArcGIS MapServer addresses) a layer offers beside its tiles.
 */
class MapServiceInfo {

    /**
     * One service at [url], shown with the layer [options].
     */
    class Entry(val options: TiledMapLayer.TileCacheInfo, val url: String)
}
