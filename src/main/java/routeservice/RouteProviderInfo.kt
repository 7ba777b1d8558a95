package routeservice

typealias RouteProviderInfo = routing.RouteProviderInfo
