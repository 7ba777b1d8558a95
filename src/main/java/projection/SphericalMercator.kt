package projection

/**
 * Spherical (Web) Mercator, EPSG:3857: the projection of layers that name none.
 */
class SphericalMercator : Projection {
    override val epsgCode: Int = 3857
}
