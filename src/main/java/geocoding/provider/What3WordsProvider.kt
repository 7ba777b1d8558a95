/*
 * Turns what3words addresses into latitude/longitude and back by calling the online what3words v2
 * API, and supplies the text field the user types an address into. createView must run before
 * validateAndGeocode, which reads that field, runs forwardGeocode on an IO thread and reports to
 * the callback on the main thread. forwardGeocode fills the shared latLon array and the status
 * fields that validation then checks. A preference listener, registered at construction and
 * removed by dispose, keeps the marker-overlay display location in step with a setting.
 */
package geocoding.provider

import android.content.Context
import android.content.SharedPreferences
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.geo.Logger
import core.Marker
import core.Plugin
import core.Symbol
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R
import java.io.IOException
import java.net.URLEncoder
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

/**
 * Name and coordinate support are both declared true, so a MUST requirement on either never
 * excludes this provider in matches.
 */
class What3WordsProvider(ctx: Context) : AbstractProvider(
    "w3w_online",
    true,
    true
),
    SharedPreferences.OnSharedPreferenceChangeListener {

    companion object {
        // Base64-decodes the input and XORs it with the key bytes (the last key byte is not used)
        private fun decode(enc: String, key: String): String {
            val dec = Base64.decode(enc, Base64.DEFAULT)
            val decSize = dec.size
            val keyBytes = key.toByteArray(Charsets.UTF_8)
            val keyLength = keyBytes.size - 1
            val out = ByteArray(decSize)
            for (i in 0 until decSize) {
                out[i] = (dec[i].toInt() xor keyBytes[i % keyLength].toInt()).toByte()
            }
            return String(out, Charsets.UTF_8)
        }
    }

    private val apiKey: String
    private val locale: Locale
    private val prefs: SharedPreferences
    private var editText: EditText? = null
    /**
     * The same array is used for every forward lookup and is handed to the callback as is, so a
     * caller that keeps it sees later lookups overwrite it.
     */
    private val latLon: DoubleArray = DoubleArray(2)
    /**
     * US symbols keep the decimal separator a dot whatever the device locale, since a comma would
     * clash with the comma between lat and lon in the coords parameter. Up to nine fraction digits
     * are kept, e.g. 12.3456789012 formats as 12.345678901.
     */
    private val coordFormat: DecimalFormat = DecimalFormat(
        "##.#########", DecimalFormatSymbols(
            Locale.US
        )
    )
    private val marker: Marker = Marker(Symbol.Type.MapMarker, R.drawable.ic_w3w)
    /**
     * forwardGeocode sets these three from the response's status block and validateAndGeocode
     * reads them. All three keep their previous values when a response has no status block.
     */
    private var statusCode: Int = 0
    private var errorCode: Int = 0
    private var errorMessage: String? = null
    private val ready: Boolean = true
    private var available: Boolean

    init {

        this.locale = Locale.getDefault()
        this.apiKey = decode("bmd+GHh+fxg=", "///")
        this.prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        this.prefs.registerOnSharedPreferenceChangeListener(this)
        this.available = false

        // The default is true when the setting was never stored, the same default that
        // onSharedPreferenceChanged uses.
        if (this.prefs.getBoolean("mrkr_coord_w3w", true)) {
            getDisplayLocations().add(CoordinatePlugin.DisplayLocation.MarkerOverlay)
        }
    }

    override fun getMarker(): Marker {
        return marker
    }

    override fun getAddressPrefix(ctx: Context): String {
        return "///"
    }

    override fun getLabel(ctx: Context): String {
        return "what3words"
    }

    override fun isReady(): Boolean {
        return this.ready
    }

    override fun isAvailable(): Boolean {
        return this.available
    }

    override fun createView(
        inflater: LayoutInflater, parent: ViewGroup, textWatcher:
        TextWatcher, onEditorActionListener: TextView.OnEditorActionListener
    ): View {
        val ret = inflater.inflate(
            R.layout.w3w_input, parent, false
        )
        val txtLocation = ret.findViewById<EditText>(R.id.txt_location)
        txtLocation.addTextChangedListener(textWatcher)
        txtLocation.setOnEditorActionListener(onEditorActionListener)
        editText = txtLocation
        return ret
    }

    override fun dispose() {
        prefs.unregisterOnSharedPreferenceChangeListener(this)
    }

    override fun validateAndGeocode(callback: CoordinatePlugin.Callback) {
        // Nothing happens, and the callback is never called, until createView has supplied the
        // input field.
        val editText = editText ?: return

        // Reading the text and touching the view stay on the main thread; only the network call
        // moves to the IO dispatcher.
        CoroutineScope(Dispatchers.Main).launch {

            val addr = editText.text.toString()

            // Valid when the lookup returns geometry, the status is 200 and the code is either
            // absent (-1) or 200. These fields are set by forwardGeocode's status block.
            val valid = withContext(Dispatchers.IO) {

                val found = forwardGeocode(addr, latLon)


                // Example: a geometry plus a status block with status 200 and no code gives found
                // true and errorCode -1, so the input is valid.
                found && (statusCode == 200 && (errorCode == -1 || errorCode == 200))

            }
            if (valid) {
                editText.error = null
                callback.onSuccess(addr, latLon)
            } else {
                val err = errorMessage ?: "An unknown error occurred"
                this@What3WordsProvider.editText?.error = err
                callback.onError(err)
            }
        }


    }

    /**
     * d1 and d2 go into coords as latitude then longitude, and the result language follows the
     * device locale captured at construction. Returns null when the request or JSON parsing fails,
     * or when the response has no words field.
     */
    override fun reverseGeocode(d1: Double, d2: Double): String? {
        val lat = formatCoord(d1)
        val lon = formatCoord(d2)
        val lang = "&lang=" + locale.language
        val key = "&key=" + this.apiKey

        val url =
            "https://api.what3words.com/v2/reverse?coords=$lat,$lon&display=minimal$lang$key"
        return try {
            val result = Plugin.http.get(url)
            optString(JSONObject(result), "words", null)

        } catch (ioException: IOException) {
            Logger.instance.report(ioException)

            null
        } catch (jsonException: JSONException) {
            Logger.instance.report(jsonException)
            null
        }

    }

    override fun forwardGeocode(coord: String, latLonReuse: DoubleArray): Boolean {
        // The first two slots receive latitude and longitude, so a shorter array is rejected
        // before any request is made.
        if (latLonReuse.size < 2) {
            throw IllegalArgumentException()
        }

        try {
            // The address is URL-encoded as UTF-8 so that spaces or slashes in user input do not
            // break the query.
            val url =
                "https://api.what3words.com/v2/forward?addr=${URLEncoder.encode(coord, "UTF-8")}&display=minimal&format=json&key=${this.apiKey}"
            val result = Plugin.http.get(url)
            val json = JSONObject(result)

            // Check status
            val status = optObject(json, "status")
            if (status != null) {
                statusCode = optInt(status, "status", 200)
                errorCode = optInt(status, "code", -1)
                errorMessage = optString(status, "message", null)
            }

            // Retrieve the coordinates
            val geometry = optObject(json, "geometry")
            if (geometry != null) {
                // getDouble throws JSONException if lat or lng is missing; that exception is
                // caught below and the method returns false.
                latLonReuse[0] = geometry.getDouble("lat")
                latLonReuse[1] = geometry.getDouble("lng")
            }

            return geometry != null
        } catch (ioException: IOException) {
            Logger.instance.report(ioException)
        } catch (jsonException: JSONException) {
            Logger.instance.report(jsonException)
        }
        return false
    }


    /**
     * Only the marker-coordinate setting is handled. Adding or removing MarkerOverlay changes
     * whether matches accepts criteria that ask for that display location.
     */
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {

        if (sharedPreferences != null && key != null) {
            if ("mrkr_coord_w3w" == key) {
                if (sharedPreferences.getBoolean(key, true))
                    getDisplayLocations().add(CoordinatePlugin.DisplayLocation.MarkerOverlay)
                else
                    getDisplayLocations().remove(CoordinatePlugin.DisplayLocation.MarkerOverlay)
            }
        }
    }

    /**
     * These helpers return the default only when the key is absent. A present value of the wrong
     * type makes the JSONObject getter throw JSONException, which the calling geocode methods
     * catch.
     */
    private fun optString(json: JSONObject, key: String, default: String?): String? {
        return if (json.has(key)) json.getString(key) else default
    }

    private fun optInt(json: JSONObject, key: String, default: Int): Int {
        return if (json.has(key)) json.getInt(key) else default
    }

    private fun optObject(json: JSONObject, key: String): JSONObject? {
        return if (json.has(key)) json.getJSONObject(key) else null
    }

    private fun formatCoord(coord: Double): String {
        return coordFormat.format(coord)
    }

}
