package projection

import model.BoundingBox

/**
 * The coordinate reference system a layer's tiles are cut in.
 */
interface Projection {
    /**
     * EPSG code, e.g. 3857 for spherical Web Mercator.
     */
    val epsgCode: Int

    /**
     * The area the projection covers (latitude/longitude); null for the whole Mercator world.
     */
    val bounds: BoundingBox?
        get() = null
}
