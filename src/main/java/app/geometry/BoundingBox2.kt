package app.geometry

/**
 * A bounding box in the coordinates of a projected reference system [srid] (x = easting,
 * y = northing).
 */
class BoundingBox2 {
    var minX = 0.0
    var minY = 0.0
    var maxX = 0.0
    var maxY = 0.0
    var srid = 0
}
