package app.search

import model.BoundingBox
import model.GeoPoint
import android.location.Location
import app.geo.HttpClient
import app.geo.JsonFields
import app.geo.Logger
import app.geocode.Place
import app.geocode.SearchProvider
import org.json.JSONObject

/**
 * A base class for place search providers.
 */
abstract class SearchProviderBase : SearchProvider {

    companion object

    final override val isEnabled: Boolean = false

    private val httpRequester = HttpClient()

    /**
     * Parse the JSON search results from the service.
     */
    private fun parseResults(s: String): List<Place> {
        val result = mutableListOf<Place>()
        try {
            val jqry = JSONObject(s)

            // A response without "success" counts as failed and yields no places.
            if (if (jqry.has("success")) jqry.getBoolean("success") else false) {
                if (jqry.has("results")) {
                    val results = jqry.getJSONArray("results")
                    for (i in 0 until results.length()) {
                        val m = results.getJSONObject(i)

                        // name, centerLat and centerLon are required. A missing one throws to the
                        // outer catch, which keeps the places parsed so far and drops the rest.
                        val name = m.getString("name")
                        val lat = m.getDouble("centerLat")
                        val lon = m.getDouble("centerLon")

                        val mp = OsmPlace("Example OSM", name, lat, lon).apply {
                            website = JsonFields.optStringOrNull(m, "website")
                            phone = JsonFields.optStringOrNull(m, "phone")
                            openingHours = JsonFields.optStringOrNull(m, "openingHours")
                            label = "Nearby"
                            if (m.has("shape")) {
                                // A malformed shape only leaves the description unset, and the
                                // place is still added.
                                try {
                                    description = m.getJSONObject("shape").toString()
                                } catch (e: Exception) {
                                    Logger.error(e)
                                }

                            }
                            if (m.has("rawTags")) {
                                // rawTags holds JSON text that is parsed separately, and each
                                // value is read as a string. A parse failure here reaches the
                                // outer catch and ends parsing.
                                val rawTags = m.getString("rawTags")
                                val json = JSONObject(rawTags)
                                json.keys().forEach { k ->
                                    this.extras[k] = json.getString(k)
                                }
                            }
                        }
                        result.add(mp)
                    }
                }
            }

        } catch (e: Exception) {
            Logger.error(e)
        }
        return result
    }

    /**
     * If no location is known, use the map's bounds.
     * If a location is available, use it instead.
     *
     * @param mapBounds the bounds of the map view.
     * @param location a known location, if any.
     * @return the position to base the search on.
     */
    protected fun resolveBounds(mapBounds: BoundingBox, location: Location?): GeoPoint {
        // A known location takes precedence over the center of the map bounds.
        val searchBoundsCenter = if (location != null)
            GeoPoint.fromLocation(location)
        else
            mapBounds.center()
        return searchBoundsCenter
    }

    /**
     * Run the query for the given url.
     *
     * @param query the query url.
     * @return a list of found places.
     */
    protected fun query(query: String): List<Place> {
        // A missing body gives an empty list, the same as a response that fails to parse.
        val jsonStr = httpRequester.fetchText(query).text ?: return emptyList()
        return parseResults(jsonStr)
    }
}
