package routing

/** A calculated route: the routes a route holder carries are the model's routes. */
typealias Route = model.Route

/** A turn instruction of a calculated route, as [Route.instructions] holds them. */
typealias Instruction = com.miberen.mapapp.model.RouteInstruction
