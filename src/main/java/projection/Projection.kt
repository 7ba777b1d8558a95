package projection

import com.miberen.mapapp.MercatorProjection
import model.BoundingBox
import model.PlanarPoint

/**
 * The coordinate reference system a layer's tiles are cut in.
 */
interface Projection {
    /**
     * EPSG code, e.g. 3857 for spherical Web Mercator.
     */
    val epsgCode: Int

    /**
     * World pixel of the position at the zoom: x from the west edge, y from the north edge of the
     * 2^zoom tiles of tileSize pixels. The tile pyramid of the app is the Web Mercator one.
     */
    fun latLonToPixel(lat: Double, lon: Double, zoom: Int, tileSize: Int, out: PlanarPoint): PlanarPoint {
        val m = MercatorProjection()
        out.x = m.lonToPixelX(lon, zoom, tileSize)
        out.y = m.latToPixelY(lat, zoom, tileSize)
        return out
    }

    /**
     * The area the projection covers (latitude/longitude); null for the whole Mercator world.
     */
    val bounds: BoundingBox?
        get() = null
}
