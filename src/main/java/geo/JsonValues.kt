package geo

import org.json.JSONObject

/**
 * Typed reads of optional JSON values.
 */
object JsonValues {

    /** The boolean under [key], or [def] if the key is missing or holds no boolean. */
    @JvmStatic
    fun getBoolean(json: JSONObject, key: String, def: Boolean): Boolean =
        if (json.has(key) && !json.isNull(key)) json.optBoolean(key, def) else def
}
