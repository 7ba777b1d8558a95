package routing

/** A routing service a map flavour offers; the preference "routeprovider_id" names the chosen one. */
interface RouteProvider {
    fun getId(): String
}
