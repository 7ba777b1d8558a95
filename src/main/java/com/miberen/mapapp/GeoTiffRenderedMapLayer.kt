package com.miberen.mapapp

/**
 * Local GeoTIFF map (layer key "tc.geotiff"), rendered into tiles through GDAL.
 */
class GeoTiffRenderedMapLayer : GdalRasterLayer()
