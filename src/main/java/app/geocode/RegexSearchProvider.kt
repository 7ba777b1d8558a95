/*
 * Recognizes a plain "latitude longitude" pair typed as the search term, without needing the
 * network. It returns a single "Coordinate" place, or null when the term does not match.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.Logger
import model.BoundingBox
import java.util.regex.Pattern

/**
 * Parse Latitude,Longitude coordinates with a regular expression.
 * Matches: "45,45" "45, 45" "45 45"
 */
class RegexSearchProvider : SearchProvider {

    private val enabled: Boolean = true

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<Place>? {
        val m = pattern.matcher(searchTerm)
        // matches() requires the whole term to fit the pattern, and two capture groups are needed.
        // Example: "45, 45" captures "45" and "45".
        if (m.matches() && m.groupCount() >= 2) {
            try {
                val lat = m.group(1)
                val lon = m.group(2)
                if (lat != null && lon != null) {
                    val latD = lat.toDouble()
                    val lonD = lon.toDouble()
                    val place = Place("Coordinate Lat/Lon", "Lat, Lon: $searchTerm", latD, lonD)
                    place.label = "Coordinate"
                    return listOf(place)
                }
            } catch (e: NumberFormatException) {
                Logger.logException(e)
            }

        }
        return null
    }

    override val isEnabled: Boolean
        get() = enabled

    override fun supportsOffline() = true

    companion object {

        /**
         * Group one allows an optional sign and up to 90, with 90 allowing only zero decimals.
         * Group two allows up to 180 in the same way. The separator is one space or comma, and
         * more whitespace may follow it.
         */
        private val pattern = Pattern.compile("^([-+]?(?:[1-8]?\\d(?:\\.\\d+)?|90(?:\\.0+)?))[ ,]\\s*([-+]?(?:180(?:\\.0+)?|(?:(?:1[0-7]\\d)|(?:[1-9]?\\d))(?:\\.\\d+)?))$")
    }
}
