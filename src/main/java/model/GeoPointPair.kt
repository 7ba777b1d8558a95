package model

/**
 * Two positions that belong together, e.g. the left and right offset of a route point.
 */
data class GeoPointPair(val first: GeoPoint, val second: GeoPoint)
