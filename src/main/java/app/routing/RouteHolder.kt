package app.routing

import model.Route

/** The routes a routing service computed for one request, best first; ready once it holds any. */
class RouteHolder(private val routes: List<Route>) {

    val isValid: Boolean
        get() = routes.isNotEmpty()

    fun isReady(): Boolean = isValid

    fun getRoutes(): List<Route> = routes

    /** The same routes, under the name the planner reads them by. */
    fun getRouteResult(): List<Route> = routes
}
