package com.miberen.mapapp

/**
 * Local OziExplorer map (.map file with its image; layer key "tc.ozi"), rendered into tiles
 * through GDAL.
 */
class OZIRenderedTiledMapLayer2 : GdalRasterLayer()
