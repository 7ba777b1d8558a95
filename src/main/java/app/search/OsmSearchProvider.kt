/*
 * Builds a nearby-search GET url from a search term and a centre point, which is either the known
 * location or the map centre. It then hands the url to the base class query for fetching and
 * parsing.
 */
package app.search

import model.BoundingBox
import android.content.Context
import android.location.Location
import app.geo.GeoMath
import app.geo.Logger
import app.geocode.Place
import java.net.URLEncoder
import java.util.Locale

/**
 * SearchProvider which uses the OSM ops server to query for places
 */
class OsmSearchProvider : SearchProviderBase() {

    /**
     * Build the search url
     */
    private fun buildSearchUrl(lat: Double, lon: Double, searchTerm: String, radius: Int): String {
        val sb = StringBuilder("https://tc2.example/ops/searchNearby")
        val lang = Locale.getDefault().language
        // Only the user's search term is URL-encoded. The coordinates go through
        // GeoMath.formatPrecise, and the language comes from the default locale.
        sb.append("?lat=").append(GeoMath.formatPrecise(lat))
                .append("&lon=").append(GeoMath.formatPrecise(lon))
                .append("&xt=").append(radius)
                .append("&lang=").append(lang)
                .append("&limit=25&autoExpand=5&t=").append(URLEncoder.encode(searchTerm, "UTF-8"))

        return sb.toString()
    }

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<Place>? {
        // A blank term returns null without a request. This differs from the empty list that query
        // returns when no text arrives.
        if (searchTerm.isBlank()) return null

        val searchBoundsCenter = resolveBounds(mapViewBounds, location)
        // The fixed 5000 is sent as the xt parameter.
        val searchUrl = buildSearchUrl(searchBoundsCenter.latitude, searchBoundsCenter.longitude, searchTerm, 5000)
        Logger.info("op query: $searchUrl")
        return query(searchUrl)
    }
}
