package com.miberen.mapapp

/**
 * Local GeoPDF map (layer key "tc.geopdf"), rendered into tiles through GDAL.
 */
class GeoPDFRenderedMapLayer : GdalRasterLayer()
