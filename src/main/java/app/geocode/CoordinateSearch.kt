/*
 * Turns a search term of two whole numbers into up to two places near the current location. search
 * matches the term, and for each order of the numbers whose first value passes isValidLatLon it
 * calls the Vincenty calculator from the current position and reads the outcome back from result.
 * It then labels the place with formatCoordinate. The single result field is reused by each call,
 * so every point is copied into a Place before the next computation.
 */
package app.geocode

import android.content.Context
import android.location.Location
import com.miberen.mapapp.R
import app.geo.DistanceCalculator
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.Logger
import model.BoundingBox
import model.GeoPoint
import java.util.regex.Pattern

/**
 * Parses a search term of two numbers separated by spaces, something like "48 10".
 *
 * For each order of the two numbers ("48 10" and the swapped "10 48") whose first number lies within
 * -360..360, a place computed from the current location is returned.
 */
class CoordinateSearch : SearchProvider {

    /**
     * matches() needs the whole term to fit, so "48 10" matches but "48.5 10", "-5 10" or "48 10
     * x" do not.
     */
    private val coordinatePattern = Pattern.compile("([0-9]+) +([0-9]+)")
    private val result = GeoPoint(0.0, 0.0)
    private val unitFormatter = DistanceFormatter()
    private val distanceCalc = DistanceCalculator.VincentyCalculator()

    override val isEnabled: Boolean
        get() {
        return true
    }

    private fun formatCoordinate(ctx: Context, lat: Double, azimuth: Double): String {
        val d = lat.toFloat()
        return "${DistanceUnits.formatDegrees(azimuth, unitFormatter).format(ctx)} / ${DistanceUnits.formatDistance(d)} (${
            DistanceUnits.convert(d, unitFormatter).format(ctx)
        })"
    }

    private fun isValidLatLon(d: Double) = d >= -360.0 && d <= 360.0

    /**
     * For "48 10", both numbers pass the range check. The first place comes from
     * computeDestination(…, 10, 48) and is shown as (48, 10); the second has the numbers swapped.
     * Without a location the list is empty.
     */
    override fun search(ctx: Context, searchTerm: String, mapViewbounds: BoundingBox, location: Location?): List<Place> {
        val ret: MutableList<Place> = mutableListOf()

        if (location != null) {
            val matcher = coordinatePattern.matcher(searchTerm)
            if (matcher.matches() && matcher.groupCount() >= 2) {
                try {
                    val lat1 = matcher.group(1).toDouble()
                    val lon1 = matcher.group(2).toDouble()

                    val title = ctx.getString(R.string.coordinateTitle)

                    val curLat = location.latitude
                    val curLon = location.longitude

                    if (isValidLatLon(lat1)) {
                        distanceCalc.computeDestination(curLat, curLon, lon1, lat1, result)
                        ret.add(Place("GEOAPP", title, result.latitude, result.longitude, formatCoordinate(ctx, lat1, lon1)).apply { label = "Coordinate" })
                    }

                    if (isValidLatLon(lon1)) {
                        distanceCalc.computeDestination(curLat, curLon, lat1, lon1, result)
                        ret.add(Place("GEOAPP", title, result.latitude, result.longitude, formatCoordinate(ctx, lon1, lat1)).apply { label = "Coordinate" })
                    }

                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        }

        return ret
    }

    companion object CoordinateSearchCompanion
}
