package projection

/**
 * The coordinate reference system a layer's tiles are cut in.
 */
interface Projection {
    /**
     * EPSG code, e.g. 3857 for spherical Web Mercator.
     */
    val epsgCode: Int
}
