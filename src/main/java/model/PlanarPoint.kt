package model

/**
 * A point in a planar (projected) coordinate system, e.g. UTM easting/northing in metres.
 */
data class PlanarPoint(var x: Double = 0.0, var y: Double = 0.0)
