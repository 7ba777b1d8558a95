/*
 * Looks up an address for a coordinate at the Photon reverse endpoint and turns the first returned
 * feature into one line of text. reverseGeocode builds the URL, fetches the text and hands the
 * parsed JSON to parseAddress. getFirstName reads the same response shape for a name instead.
 */
package app.geocode

import app.geo.AddressUtil
import app.geo.HttpClient
import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject

class PhotonReverseGeocoder : CoordinateFormatter {

    private val httpClient = HttpClient()

    fun buildReverseUrl(lat: Double, lon: Double): String {
        return "https://photon.komoot.io/reverse?lon=$lon&lat=$lat"
    }

    override fun reverseGeocode(lat: Double, lon: Double): String? {
        var result: String? = null

        try {
            val url = buildReverseUrl(lat, lon)
            val resp = httpClient.fetchText(url, 1000, 2500)
            val respText = resp.text
            if (respText != null) {
                // Parse failures are logged here and fetch failures by the outer catch; either way
                // null is returned.
                try {
                    result = parseAddress(JSONObject(respText))

                } catch (e: Exception) {
                    Logger.logException(e)
                }
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }

        return result
    }

    @Throws(JSONException::class)
    fun parseAddress(json: JSONObject): String? {
        var address: String? = null
        val jArr = json.getJSONArray("features")
        if (jArr.length() > 0) {
            val jByLoc = jArr.getJSONObject(0)
            val jProps = jByLoc.getJSONObject("properties")
            val street = AddressUtil.joinFields(jProps, arrayOf("street", "housenumber"), " ")
            val districtLine = AddressUtil.joinFields(jProps, arrayOf("district", "city", "country"))
            // If joinFields gives "Main St 5" and "Mitte, Berlin, Germany", the result is "Main St
            // 5, Mitte, Berlin, Germany". A blank street leaves just the district line, and an
            // empty features array returns null.
            address = if (!street.isBlank()) "$street, $districtLine" else districtLine
        }
        return address
    }

    @Throws(JSONException::class)
    fun getFirstName(json: JSONObject): String? {
        var name: String? = null
        val jArr = json.getJSONArray("features")
        if (jArr.length() > 0) {
            val jByLoc = jArr.getJSONObject(0)
            val jProps = jByLoc.getJSONObject("properties")
            name = if (jProps.has("name")) {
                jProps.getString("name")
            } else if (jProps.has("street")) {
                jProps.getString("street")
            } else null

        }
        return name
    }
}
