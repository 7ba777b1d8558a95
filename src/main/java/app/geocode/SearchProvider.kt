package app.geocode

import android.content.Context
import android.location.Location
import model.BoundingBox

/** Finds places for a search term, e.g. by name or as a coordinate. */
interface SearchProvider {

    /** Whether the provider can be asked now. */
    val isEnabled: Boolean

    /** Whether the provider answers without a network (the search manager asks only those offline). */
    fun supportsOffline(): Boolean = false

    /**
     * @param mapViewBounds the visible map area, to prefer places in it
     * @param location the last known position, or null
     * @return the places found, or null when the term is not for this provider
     */
    fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<Place>?
}
