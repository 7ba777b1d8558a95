package model

/**
 * The corner of a route at one point: the offset pair around it and where the leg into it starts.
 */
class RouteLeg(val corner: GeoPointPair) {
    var start: GeoPoint2? = null
}
