package app.geo

import org.json.JSONObject

/** Optional string fields of JSON answers: an absent key and a JSON null both read as null. */
object JsonFields {

    @JvmStatic
    fun optString(json: JSONObject, key: String): String? =
        if (json.has(key) && !json.isNull(key)) json.optString(key) else null

    @JvmStatic
    fun optStringOrNull(json: JSONObject, key: String): String? = optString(json, key)

    @JvmStatic
    fun getStringOrDefault(json: JSONObject, key: String, def: String): String = optString(json, key) ?: def
}
