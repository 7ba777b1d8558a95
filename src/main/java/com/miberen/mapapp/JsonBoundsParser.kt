package com.miberen.mapapp

import android.content.Context
import model.BoundingBox
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Reads the geographic bounds from the "cornersLatLon" of a GDAL info JSON (each corner as
 * [lon, lat]); the box takes the outer extremes of the four corners.
 */
class JsonBoundsParser(ctx: Context) {

    private val context: Context = ctx

    fun parse(json: JSONObject): BoundingBox {
        val corners = json.getJSONObject("cornersLatLon")
        val ul = corners.getJSONArray("ul")
        val ll = corners.getJSONArray("ll")
        val ur = corners.getJSONArray("ur")
        val lr = corners.getJSONArray("lr")

        val w = min(ul.getDouble(0), ll.getDouble(0))
        val e = max(ur.getDouble(0), lr.getDouble(0))
        val s = min(ll.getDouble(1), lr.getDouble(1))
        val n = max(ul.getDouble(1), ur.getDouble(1))
        return BoundingBox(n, e, s, w)
    }
}
