package model

import com.miberen.mapapp.model.RouteInstruction

/**
 * A route being edited or saved: its info and its points in order.
 */
class Route(var info: RouteInfo, @JvmField val points: ArrayList<GeoPoint> = ArrayList()) {

    /** The turn instructions of a calculated route, in order. */
    @JvmField
    var instructions: ArrayList<RouteInstruction> = ArrayList()

    /** The travel time of a calculated route in ms. */
    @JvmField
    var routeTime: Long = 0

    /** The vehicle (profile) the route was calculated for. */
    @JvmField
    var vehicle: String? = null

    /** Total climb and descent in metres. */
    @JvmField
    var ascend: Double = 0.0

    @JvmField
    var descend: Double = 0.0

    /** The box around the route's points. */
    fun bbox(): BoundingBox = BoundingBox.fromPoints(points)
}
