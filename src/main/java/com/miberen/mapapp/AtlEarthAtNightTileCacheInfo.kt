package com.miberen.mapapp

import com.miberen.mapapp.R.string as AppStrings

/**
 * The earth at night base map. Its tile URL comes from the tile service only (no fallback), so
 * the layer has no tiles until the service has answered.
 */
class AtlEarthAtNightTileCacheInfo : AtlTileCacheInfo(
    AppStrings.earthAtNightName,
    "EarthAtNight",
    ".jpg",
    8,
    false,
    "atlEan",
    null
)
