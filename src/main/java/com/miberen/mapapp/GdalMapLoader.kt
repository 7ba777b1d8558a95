/*
 * Loads a raster map file through the GDAL wrapper and answers bounds, image size, projection and
 * warp options from the JSON info that GDAL reports for it. The constructor reads that info once
 * into mapInfo and then resolves the projection. Every later getter works only from the stored
 * mapInfo, proj4 and srsInfo. A .prj file beside the map wins over the info's own s_srs, and the
 * projection feeds both getBounds, which may reproject corner coordinates, and getGdalOptions.
 * Errors are logged and turned into empty bounds or null results rather than thrown.
 */
package com.miberen.mapapp

import model.BoundingBox

import android.content.Context
import android.graphics.Point

import app.geo.FileUtils
import app.geo.Logger

import java.io.File

import kotlin.math.max
import kotlin.math.min

import org.json.JSONException
import org.json.JSONObject

class GdalMapLoader(ctx: Context, private val gdal: AGDL, private val mapFile: File, private val projector: ProjectionManager?) :
    MapLoader() {

    override val loadResult: MapFormatHandler.LoadStatus

    private val infoParser = WarpConfigBuilder()
    private val boundsParser = JsonBoundsParser(ctx)

    private var mapInfo: ResponseData? = null
    private var proj4: String? = null
    private var srsInfo: String? = null

    init {
        // Info must be read before initProjection, because its fallback path takes s_srs from this
        // info.
        mapInfo = infoParser.readGdalInfo(gdal, mapFile)
        if (proj4 == null) {
            initProjection()
        }

        // No info yields a fixed failure message, and a cancelled read passes its own message on.
        // Anything else gets a LoadStatus with its default values.
        loadResult = if (mapInfo == null) {
            MapFormatHandler.LoadStatus(false, "Could not retrieve info!")
        } else if (mapInfo?.isCancelled == true) {
            MapFormatHandler.LoadStatus(false, mapInfo?.message)
        } else {
            MapFormatHandler.LoadStatus()
        }
    }

    override fun getBounds(): BoundingBox {
        try {
            val info = mapInfo?.json ?: return BoundingBox.empty()
            // Valid corners go to the bounds parser. Otherwise a corners object plus a known proj4
            // is turned into an envelope by hand, and anything else ends in empty bounds.
            if (WarpConfigBuilder.hasValidCorners(info)) {
                return boundsParser.parse(info)
            } else if (info.has("corners")) {
                val s = proj4 ?: return BoundingBox.empty()
                try {
                    val corners = info.getJSONObject("corners")
                    val ul = corners.getJSONArray("ul")
                    val ll = corners.getJSONArray("ll")
                    val ur = corners.getJSONArray("ur")
                    val lr = corners.getJSONArray("lr")

                    // Each edge takes the outer value of its two corners. For example, ul (0,10),
                    // ll (0,0), ur (20,10) and lr (20,0) give w 0, e 20, s 0 and n 10.
                    val w = min(ul.getDouble(0), ll.getDouble(0))
                    val e = max(ur.getDouble(0), lr.getDouble(0))
                    val s1 = min(ll.getDouble(1), lr.getDouble(1))
                    val n = max(ul.getDouble(1), ur.getDouble(1))

                    val proj = projector

                    // Coordinates already in longitude/latitude, or a missing projector, are used
                    // as they are. Otherwise only the south-west and north-east corners are
                    // projected.
                    return if (s.contains("proj=longlat") || proj == null) {
                        BoundingBox(n, e, s1, w)
                    } else {
                        // Both calls reuse tmp, so each result is copied out before the next
                        // transform overwrites it.
                        val tmp = DoubleArray(2)

                        proj.transformTo(s, w, s1, tmp, true)
                        val transformedW = tmp[0]
                        val transformedS = tmp[1]
                        proj.transformTo(s, e, n, tmp, true)
                        val transformedE = tmp[0]
                        val transformedN = tmp[1]

                        BoundingBox(transformedN, transformedE, transformedS, transformedW)
                    }
                } catch (nfe: Exception) {
                    Logger.error(nfe)
                }
            }
        } catch (je: JSONException) {
            Logger.error(je)
        } catch (nfe: NumberFormatException) {
            Logger.error(nfe)
        }
        return BoundingBox.empty()

    }

    override fun getGdalOptions(): String? {
        // A null mapInfo does not take this return, because null == false is false, so the method
        // goes on and yields an empty JSON object. s_srs is added only when a .prj file set
        // srsInfo, and nRGBExpand 3 only when the info read succeeded.
        if (srsInfo == null && mapInfo?.isSuccess == false) return null

        try {
            val options = JSONObject()
            srsInfo?.let {
                options.put("s_srs", it)
            }
            mapInfo?.let {
                if (it.isSuccess) {
                    options.put("nRGBExpand", 3)
                }
            }
            return options.toString()
        } catch (je: JSONException) {
            Logger.error(je)
        }
        return null
    }

    override fun getImageSize(): Point? {
        try {
            val info = mapInfo?.json

            if (info != null && info.has("size")) {
                val ja = info.getJSONArray("size")
                val point = Point()
                // Sizes are read as doubles and truncated, so 1024.9 becomes 1024.
                point.x = ja.getDouble(0).toInt()
                point.y = ja.getDouble(1).toInt()
                return point
            }
        } catch (je: JSONException) {
            Logger.error(je)
        }
        return null
    }

    /**
     * A sidecar file with the prj extension comes first, and its proj4 goes into both proj4 and
     * srsInfo. Without that file, only proj4 is taken from the info's s_srs, so srsInfo stays
     * null. A .prj file that lacks proj4 returns null without trying the fallback.
     */
    override fun initProjection(): String? {
        try {
            val prj = File(FileUtils.withExtension(mapFile, "prj"))
            if (prj.exists()) {
                val info = gdal.getSRSInfo(prj.absolutePath)
                Logger.info(info)
                if (info != null) {
                    val jso = JSONObject(info)
                    if (jso.has("proj4")) {
                        proj4 = jso.getString("proj4")
                        srsInfo = proj4
                        return proj4
                    }
                }
            } else {
                val info = mapInfo?.json
                if (info != null && info.has("s_srs")) {
                    proj4 = info.getString("s_srs")
                    return proj4
                }
            }
        } catch (je: JSONException) {
            Logger.error(je)
        }
        return null
    }

    /** The map's GDAL info. */
    override val description: String?
        get() = mapInfo?.json?.toString()
}
