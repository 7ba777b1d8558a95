/*
 * Queries the public Nominatim search service over HTTP and turns its JSON array into places. Each
 * place gets the localized source name as its first value, the display name as its title, and a
 * subtitle built from the result's class and type. If the response has no content, the method
 * returns null. Any exception is logged and also returns null. This covers network errors,
 * malformed JSON and a missing field.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.HttpClient
import app.geo.Logger
import model.BoundingBox
import com.miberen.mapapp.R
import com.miberen.mapapp.ProviderNames
import java.net.URLEncoder
import org.json.JSONArray

/**
 * Searches places with the nominatim service.
 *
 */
class NominatimSearchProvider : SearchProvider {

    private var enabled = false
    private val httpClient = HttpClient()

    override fun search(ctx: Context, searchTerm: String, mapViewBounds: BoundingBox, location: Location?): List<Place>? {


        try {
            // The term is URL-encoded so that spaces and reserved characters survive in the query
            // string. Asking for format=json makes the service return a JSON array.
            val query = "https://nominatim.openstreetmap.org/search?q=" + URLEncoder.encode(searchTerm, "utf8") + "&format=json"
            val endpoint = getSourceName(ctx)

            val data = httpClient.fetchText(query)
            val json = data.content
            // Content that is present but is an empty array yields an empty list, not null.
            if (json != null) {
                val array = JSONArray(json)
                val l = array.length()
                val list = ArrayList<Place>()

                for (i in 0 until l) {
                    val obj = array.getJSONObject(i)
                    val title = obj.getString("display_name")
                    val lat = obj.getDouble("lat")
                    val lon = obj.getDouble("lon")
                    // getString throws if "class" or "type" is absent. The whole search then falls
                    // to the catch block and returns null.
                    val clazz = obj.getString("class")
                    val type = obj.getString("type")
                    val subtitle = formatAddress(clazz, type)
                    list.add(Place(endpoint, title, lat, lon, subtitle))
                }

                return list
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return null
    }

    override val isEnabled: Boolean
        get() = enabled

    /**
     * Pretty print the nominatim place type.
     *
     * @param clazz The place class, if any.
     * @param type  The place type.
     * @return A string telling the user what exactly was found.
     */
    private fun formatAddress(clazz: String?, type: String): String {
        // The result is the normalized class, then ", ", then the normalized type. With a null
        // class, only the normalized type remains.
        val sb = StringBuilder()

        if (clazz != null) {
            sb.append(ProviderNames.normalize(clazz))
            sb.append(", ")
        }

        sb.append(ProviderNames.normalize(type))
        return sb.toString()
    }

    fun getSourceName(ctx: Context): String {
        return ctx.getString(R.string.osm_nominatim)
    }

}
