package com.miberen.mapapp

/**
 * The earth at night base map. Its tile URL comes from the tile service only (no fallback), so
 * the layer has no tiles until the service has answered.
 */
class AtlEarthAtNightTileCacheInfo : AtlTileCacheInfo(
    R.string.earthAtNightName,
    "EarthAtNight",
    ".jpg",
    8,
    false,
    "atlEan",
    null
)
