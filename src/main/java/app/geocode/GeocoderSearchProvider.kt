/*
 * Looks up a place name with the platform Geocoder and maps each address to a Place. The name
 * comes from the address's first line. An IOException is logged and turns into null.
 */
package app.geocode

import android.content.Context
import android.location.Geocoder
import android.location.Location
import app.geo.Logger
import model.BoundingBox
import java.io.IOException

/**
 * A simple Geocoder implementation based on Android's own Geocoder.
 *
 */
class GeocoderSearchProvider : SearchProvider {

    private var enabled = false

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<Place>? {
        // the search is not limited to the map view bounds.
        try {
            val locator = Geocoder(ctx)
            val places = ArrayList<Place>()

            // At most five results are requested.
            val hits = locator.getFromLocationName(searchTerm, 5)
            // A null result counts as zero hits. In that case an empty list is returned, and null
            // is kept for the IOException path.
            val hitCnt = hits?.size ?: 0

            for (i in 0 until hitCnt) {
                val addr = hits!![i]

                val name = addr.getAddressLine(0)

                val lat = addr.latitude
                val lon = addr.longitude
                places.add(Place("Google Geocoder", name, lat, lon))
            }

            return places
        } catch (e: IOException) {
            Logger.logException(e)
        }

        return null
    }

    override val isEnabled: Boolean
        get() = enabled

}
