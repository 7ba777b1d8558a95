package navigation

/** The route points from [startIndex] to [endIndex] (both inclusive) that lead to the next turn. */
class RouteSegment(val points: List<RoutePoint>, val startIndex: Int, val endIndex: Int) {
    val start: RoutePoint
        get() = points.first()
    var active: Boolean = false
}
