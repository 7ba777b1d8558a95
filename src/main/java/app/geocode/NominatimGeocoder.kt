package app.geocode

import android.content.Context
import com.miberen.mapapp.R
import app.geo.GeoMath
import app.geo.HttpClient
import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject

/**
 * Reverse geocoding based on Nominatim service.
 */
class NominatimGeocoder(ctx: Context) : CoordinateFormatter {

    private val httpClient = HttpClient()
    /**
     * Sent as the email parameter on every reverse request. Built from a string resource plus a
     * fixed domain.
     */
    private val contactEmail = ctx.getString(R.string.contactName) + "@geoapp.example"

    /**
     * With zoom set, the request asks for zoom 18 with address details. Without it, no address
     * details are requested. Coordinates go through GeoMath.Helper.formatPrecise.
     */
    private fun buildReverseUrl(lat: Double, lon: Double, zoom: Boolean): String {
        val sb = StringBuilder("https://nominatim.openstreetmap.org/reverse")
            .append("?format=json")
            .append("&lat=").append(GeoMath.Helper.formatPrecise(lat))
            .append("&lon=").append(GeoMath.Helper.formatPrecise(lon))
            .append(if (zoom) "&zoom=18&addressdetails=1" else "&addressdetails=0")
            .append("&email=").append(contactEmail)

        return sb.toString()
    }

    /**
     * Returns the response's display_name. Returns null when the body is missing or when fetching
     * or parsing fails; such failures are logged and never thrown to the caller.
     */
    override fun reverseGeocode(lat: Double, lon: Double): String? {
        var result: String? = null
        try {
            val url = getReverseUrl(lat, lon)
            val resp = httpClient.fetchText(url, 1000, 2500)
            val respText = resp.text
            if (respText != null) {
                val jObj = JSONObject(respText)
                result = jObj.getString("display_name")
            }
        } catch (e: Exception) {
            Logger.logException(e)
        }
        return result
    }

    /**
     * This URL always asks for address details, so a response to it carries the "address" object
     * that getSuburb and getRoad read.
     */
    fun getReverseUrl(lat: Double, lon: Double) = buildReverseUrl(lat, lon, true)

    @Throws(JSONException::class)
    fun getSuburb(json: JSONObject): String {
        val adr = json.getJSONObject("address")
        return AddressFormatter.joinDistinct(adr, "suburb", "city_district", "county")
    }

    @Throws(JSONException::class)
    fun getRoad(json: JSONObject): String? {
        val adr = json.getJSONObject("address")
        return if (adr.has("road"))
            adr.getString("road")
        else null
    }

    companion object AddressFormatter {

        /**
         * Join SOME fields of the addressdetails - a value equal to the previously added one is skipped.
         *
         * @param adr JSONObject with all data
         * @param jsKeys the keys to pick from the JSONObject
         * @return the joined String, separated by ", "
         */
        fun joinDistinct(adr: JSONObject, vararg jsKeys: String): String {
            // Only the previously added value is compared. Suburb "Mitte", city_district "Mitte",
            // county "Berlin" gives "Mitte, Berlin", but a repeat that is not adjacent is kept.
            val sb = StringBuilder()
            var lastValue: String? = null
            jsKeys.forEach {
                try {
                    if (adr.has(it)) {
                        val value = adr.getString(it)
                        if (lastValue == null || lastValue != value) {
                            if (sb.isNotEmpty()) sb.append(", ")
                            sb.append(value)
                            lastValue = value
                        }
                    }
                } catch (jsone: JSONException) {
                    Logger.logException(jsone)
                }
            }
            return sb.toString()
        }

        /**
         * Shorten the given address: the first field is skipped, up to four of the following fields are joined,
         * stopping before the specified max. length would be exceeded.
         *
         * @param address String to shorten - assuming that the fields are separated by ','
         * @param maxLen maximum length of the String to return
         * @return the shortened address, or null if the address is null or contains no ','
         */
        fun truncateAddress(address: String?, maxLen: Int): String? {
            if (address == null) return null
            var commaPos = address.indexOf(',', 0)
            // With maxLen 15, "10, Main St, Town, County" gives "Main St" (7), then "Main St,
            // Town" (13). ", County" would bring it to 21, so "Main St, Town" is returned.
            return if (commaPos != -1) {
                val sb = StringBuilder()
                for (i in 0..3) {
                    val nextCommaPos = address.indexOf(',', commaPos + 1)
                    if (nextCommaPos != -1) {
                        val part = address.substring(commaPos + 1, nextCommaPos).trim()
                        val curSBLen = sb.length
                        if (curSBLen + (if (curSBLen > 0) 2 else 0) + part.length > maxLen) return sb.toString()
                        if (curSBLen > 0) sb.append(", ")
                        sb.append(part)
                        commaPos = nextCommaPos
                    } else {
                        if (address.length > commaPos + 1) {
                            val last = address.substring(commaPos + 1).trim()
                            if (sb.length + (if (sb.isNotEmpty()) 2 else 0) + last.length <= maxLen) {
                                if (sb.isNotEmpty()) sb.append(", ")
                                sb.append(last)
                            }
                        }
                        break
                    }
                }
                sb.toString()
            } else null
        }

        /**
         * Returns the text before the first comma, the whole string when there is no comma, or
         * null for null.
         */
        fun firstPart(address: String?): String? {
            if (address == null) return null
            val commaPos = address.indexOf(',')
            return if (commaPos != -1) address.substring(0, commaPos) else address
        }
    }
}
