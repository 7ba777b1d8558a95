package app.geo

import org.json.JSONObject

/** Builds address lines from the fields of geocoder answers. */
object AddressUtil {

    /** The non-blank values of [keys] present in [json], in key order, joined by [separator]. */
    @JvmStatic
    @JvmOverloads
    fun joinFields(json: JSONObject, keys: Array<String>, separator: String = ", "): String =
        keys.mapNotNull { key -> JsonFields.optString(json, key)?.takeIf { it.isNotBlank() } }
            .joinToString(separator)

    /**
     * The zoom level under [key], or under [fallbackKey] when the entry has no [key] (servers
     * name it either way); JSONException when it has neither.
     */
    @JvmStatic
    fun getZoomLevel(json: JSONObject, key: String, fallbackKey: String): Int =
        if (json.has(key)) json.getInt(key) else json.getInt(fallbackKey)
}
