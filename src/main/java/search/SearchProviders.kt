package search

import core.Criteria
import core.Marker
import core.Symbol
import geocoding.provider.CoordinatePlugin

/** The coordinate plugins of a map flavour; [findPlugin] picks the first that matches a query. */
class SearchProviders private constructor() {

    private val providers = ArrayList<CoordinatePlugin>()

    fun addProvider(provider: CoordinatePlugin): SearchProviders {
        providers.add(provider)
        return this
    }

    fun findPlugin(criteria: Criteria): CoordinatePlugin? = providers.firstOrNull { it.matches(criteria) }

    /** The markers of the plugins whose marker is of [type]. */
    fun getMarkerStyles(type: Symbol.Type): List<Marker> = providers.map { it.getMarker() }.filter { it.type == type }

    /** Disposes every plugin; the instance holds none afterwards. */
    fun release() {
        providers.forEach { it.dispose() }
        providers.clear()
    }

    companion object {
        @JvmStatic
        fun create(): SearchProviders = SearchProviders()
    }
}
