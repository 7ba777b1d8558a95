package model

/**
 * The leg of a route into a corner: it runs from [start] (first of the corner pair until set) to
 * the far side of the corner ([end]).
 */
class RouteLeg(corner: GeoPointPair) {
    var start: GeoPoint2 = corner.first
    val end: GeoPoint2 = corner.second
}
