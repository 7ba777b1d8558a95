/*
 * Turns a search term that the coordinate plugin can parse into a single "Coordinate" place. The
 * provider counts as enabled whenever the plugin is not disabled.
 */
package app.geocode

import android.content.Context
import android.location.Location
import model.BoundingBox
import geocoding.provider.CoordinatePlugin

class CoordinateSearchProvider(private val coordinatePlugin: CoordinatePlugin) : SearchProvider {

    override val isEnabled: Boolean
        get() = !coordinatePlugin.isDisabled

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): ArrayList<Place>? {
        val coords = DoubleArray(2)
        // The plugin fills the two-slot array. Its values go where the other providers put
        // latitude and longitude. A term it cannot parse yields null, not an empty list.
        if (coordinatePlugin.parseCoordinates(searchTerm, coords)) {
            val list = ArrayList<Place>()
            val place = Place(coordinatePlugin.getLabel(ctx), searchTerm, coords[0], coords[1])
            place.label = "Coordinate"
            list.add(place)
            return list
        }
        return null
    }
}
