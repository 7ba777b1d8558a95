/*
 * Carries one search hit, with a name, a url, a size and a lat/lon bounding box, and builds it
 * from a JSON object.
 */
package com.miberen.mapapp

import app.geo.Logger
import org.json.JSONException
import org.json.JSONObject

data class MFSearchResult(
    val name: String,
    val url: String,
    val size: Long,
    val minLat: Double,
    val minLon: Double,
    val maxLat: Double,
    val maxLon: Double
) {

    companion object {
        /**
         * Every field is read with a required getter, so a missing or unconvertible key throws
         * JSONException, which is logged and yields null instead of a partial result.
         */
        fun fromJson(json: JSONObject): MFSearchResult? {
            return try {
                MFSearchResult(
                    json.getString("name"),
                    json.getString("url"),
                    json.getLong("size"),
                    json.getDouble("minLat"),
                    json.getDouble("minLon"),
                    json.getDouble("maxLat"),
                    json.getDouble("maxLon")
                )
            } catch (e: JSONException) {
                Logger.logException(e)
                null
            }
        }
    }

}
