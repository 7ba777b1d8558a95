package model

/**
 * A route being edited or saved: its info and its points in order.
 */
class Route(var info: RouteInfo, val points: ArrayList<GeoPoint> = ArrayList())
