/*
 * Searches a free-text term on the Photon API and turns up to five returned features into places.
 * search fetches the JSON and reads each feature's coordinates and properties. It builds the title
 * from getStreetLine and the type from getDistrictLine, and both of those go through joinFields.
 * isEnabled reports the available field, which starts false.
 */
package app.geocode

import android.content.Context
import android.location.Location
import app.geo.HttpClient
import app.geo.JsonFields
import app.geo.Logger
import org.apache.commons.lang3.StringUtils
import model.BoundingBox
import org.json.JSONObject
import java.net.URLEncoder

class PhotonSearch : SearchProvider {

    private var available: Boolean = false
    private val httpClient = HttpClient()

    private fun getDistrictLine(json: JSONObject) =
        joinFields(json, arrayOf("district", "city", "country"))

    private fun getStreetLine(json: JSONObject): String {
        val streetLine = joinFields(json, arrayOf("name", "street"))
        return if (streetLine.isBlank())
            joinFields(json, arrayOf("district"))
        else {
            streetLine
        }
    }

    /**
     * Fields for which JsonFields.optString gives null are skipped, so no empty entries or doubled
     * separators appear.
     */
    private fun joinFields(json: JSONObject, names: Array<String>): String {
        val tmp = ArrayList<String>()
        names.forEach {
            JsonFields.optString(json, it)?.let { it1 -> tmp.add(it1) }
        }

        return StringUtils.join(tmp.toTypedArray(), ", ")
    }

    override fun search(
        ctx: Context,
        searchTerm: String,
        mapViewBounds: BoundingBox,
        location: Location?
    ): List<Place> {
        val result = ArrayList<Place>()

        // the search term is encoded so that it stays a single query parameter
        val searchUrl = "https://photon.komoot.io/api/?q=" + URLEncoder.encode(searchTerm, "UTF-8") + "&limit=5"
        val resp = httpClient.fetchText(searchUrl)
        val respText = resp.text

        if (respText != null) {
            try {
                val json = JSONObject(respText)
                val features = json.getJSONArray("features")
                val fcount = features.length()
                for (i in 0 until fcount) {
                    val feature = features.getJSONObject(i)
                    val geom = feature.getJSONObject("geometry")
                    val coords = geom.getJSONArray("coordinates")
                    // GeoJSON puts longitude before latitude in the coordinates array.
                    val lon = coords.getString(0).toDouble()
                    val lat = coords.getString(1).toDouble()

                    val props = feature.getJSONObject("properties")

                    // Name "Station", street "Main St", district "Mitte", city "Berlin" and
                    // country "Germany" give the title "Station, Main St" and the type "Mitte,
                    // Berlin, Germany". With no name or street, the title falls back to "Mitte".
                    val street = getStreetLine(props)
                    val district = getDistrictLine(props)

                    result.add(Place("photon.komoot.io", street, lat, lon, district))
                }

            } catch (e: Exception) {
                Logger.logException(e)
            }
        }

        return result
    }

    override val isEnabled get() = available
}
