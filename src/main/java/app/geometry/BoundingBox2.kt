package app.geometry

/**
 * A bounding box in projected coordinates (e.g. a WMTS tile matrix set's ows:BoundingBox), in the
 * units of the coordinate system [srid].
 */
class BoundingBox2(
    var minX: Double = 0.0,
    var minY: Double = 0.0,
    var maxX: Double = 0.0,
    var maxY: Double = 0.0,
    var srid: Int = 0
) {
    override fun toString() = "EPSG:$srid [$minX, $minY, $maxX, $maxY]"
}
