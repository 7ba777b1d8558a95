package routeservice

typealias RouteHolder = app.routing.RouteHolder
