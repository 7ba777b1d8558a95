/*
 * Describes a map file by asking warpFactory for JSON source info about its path, then reads
 * bounds, pixel size, projection and GDAL options from that JSON. Everything derives from
 * sourceInfo, which is parsed once in init. initProjection runs there so that srs is cached before
 * getGdalOptions needs it. The load status is fixed at construction, and JSON errors are logged
 * and replaced by defaults or null.
 */
package com.miberen.mapapp

import model.BoundingBox

import android.content.Context
import android.graphics.Point

import app.geo.Logger

import java.io.File

import org.json.JSONException
import org.json.JSONObject

/**
 * Implementation of [MapLoader] for the warped file.
 *
 */
class WarpMapInfo(ctx: Context, warpFactory: AGDLWarpFactory, mapFile: File) : MapLoader() {

    private val boundsParser = JsonBoundsParser(ctx.applicationContext)
    private var srs: String? = null
    /**
     * Null when the source info could not be parsed.
     */
    private var sourceInfo: ResponseData?
    private val infoResult: MapFormatHandler.LoadStatus

    init {
        val filename = mapFile.absolutePath
        val jsonSourceInfo = warpFactory.getSourceInfo(filename)

        sourceInfo = GdalDefsInstaller.parseSourceInfo(jsonSourceInfo)

        initProjection()

        // Null info gives a failure with "Could not retrieve info!". Cancelled info gives a
        // failure carrying its own message. Anything else gives a default LoadStatus.
        infoResult = sourceInfo?.let { re ->
            if (re.isCancelled) {
                MapFormatHandler.LoadStatus(false, re.message)
            } else {
                MapFormatHandler.LoadStatus()
            }

        } ?: MapFormatHandler.LoadStatus(false, "Could not retrieve info!")
    }

    override fun getBounds(): BoundingBox {
        try {
            val json = sourceInfo?.json
            // A missing JSON, a JSON error or a number format error all fall back to
            // BoundingBox.createDefault().
            if (json != null) {
                return boundsParser.parse(json)
            }
        } catch (je: JSONException) {
            Logger.log(je)
        } catch (nfe: NumberFormatException) {
            Logger.log(nfe)
        }

        return BoundingBox.createDefault()
    }

    override fun getGdalOptions(): String? {
        // Returns null only when there is no srs and the info exists but is not successful. When
        // the info is null and there is no srs, the result is "{}".
        if (srs == null) {
            sourceInfo?.let { ri ->
                if (!ri.isSuccess) return null
            }
        }

        return try {
            JSONObject().apply {
                srs?.let { put("s_srs", it) }
                sourceInfo?.let {
                    if (it.isSuccess) {
                        // The nRGBExpand value of 3 is added whenever the info reports success,
                        // with or without an srs.
                        put("nRGBExpand", 3)
                    }
                }
            }.toString()
        } catch (je: JSONException) {
            Logger.log(je)

            null
        }
    }

    override fun getImageSize(): Point? {
        try {
            val json = sourceInfo?.json
            if (json != null && json.has("size")) {
                // Reads "size" as width and height, truncating the doubles, so [1024.7, 512.0]
                // gives Point(1024, 512).
                val wh = json.getJSONArray("size")

                return Point().apply {
                    x = wh.getDouble(0).toInt()
                    y = wh.getDouble(1).toInt()
                }
            }
        } catch (je: JSONException) {
            Logger.log(je)
        }
        return null
    }

    override fun initProjection(): String? {
        try {
            val json = sourceInfo?.json
            // Caches the projection for getGdalOptions. When the key is absent, srs keeps its
            // previous value and null is returned.
            if (json != null && json.has("s_srs")) {
                srs = json.getString("s_srs")
                return srs
            }
        } catch (je: JSONException) {
            Logger.log(je)
        }
        return null
    }

    override val loadResult: MapFormatHandler.LoadStatus get() {
        return infoResult
    }
}
