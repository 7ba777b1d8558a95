/*
 * Parses the search term as an MGRS grid reference and returns it as one "Coordinate" place. The
 * provider works offline.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.Logger
import app.geo.MgrsFormatter
import model.BoundingBox

class MgrsSearchProvider : SearchProvider {

    override val isEnabled: Boolean = true

    override fun supportsOffline() = true

    override fun search(ctx: Context, searchTerm: String, mapiewBounds: BoundingBox, location: Location?): List<Place>? {
        // Any exception thrown while parsing is logged, and the method then returns null.
        try {
            val formatter = MgrsFormatter()
            val coord = DoubleArray(2)
            formatter.parse(searchTerm, coord)
            val place = Place("MGRS", searchTerm, coord[0], coord[1])
            place.label = "Coordinate"
            return listOf(place)

        } catch (e: Exception) {
            Logger.logException(e)
        }
        return null
    }

}
