package com.miberen.mapapp

import android.graphics.Bitmap
import android.view.View
import java.io.IOException
import java.util.regex.Pattern
import model.Waypoint
import geocoding.provider.CoordinatePlugin
import app.geo.CoordConverter
import app.geo.Coordinate
import app.geo.CoordinateOption
import app.geo.CoordinateOption.CoordinateFormat.*
import app.geo.Logger
import app.geo.MgrsFormatter
import waypoints.WaypointRepository

/**
 * Reads a coordinate in one of several formats, resolves it to latitude/longitude, and stores it
 * as a waypoint.
 */
class AddWaypointFromCoordinatesActivity {

    private val coordinate by lazy { Coordinate(0.0) }

    private val mgrsFormatter by lazy { MgrsFormatter() }

    private val coordConverter by lazy { CoordConverter() }

    // UTM zone number followed by the latitude band letter
    private val latBandPattern: Pattern by lazy { Pattern.compile("([0-9]{1,2}) *([C-X]{1})") }

    /**
     * Creates a waypoint for the given point and stores it.
     */
    private fun createWaypoint(title: String, coord: LatLonPoint, imgUrl: String?): Waypoint {
        val wp = Waypoint(title, coord.lat, coord.lon, System.currentTimeMillis())

        // A blank URL is treated like no URL, and the preview is not set.
        if (imgUrl != null && imgUrl.isBlank().not()) {
            wp.preview = imgUrl
        }
        if (this.hasHeight) {
            wp.height = this.height
        }
        // -1 marks "no folder", so the waypoint keeps its default folder.
        if (this.folderId != -1L) {
            wp.folderId = this.folderId
        }

        wp.iconType = 12
        WaypointRepository.getInstance(this).insertWaypoint(wp)
        return wp
    }

    private fun createPluginCallback(plugin: CoordinatePlugin) = object : CoordinatePlugin.Callback {
        override fun onCoordinateParsed(coordString: String, latLon: DoubleArray) {
            val point = LatLonPoint(latLon[0], latLon[1])
            point.source = plugin.getLabel(this@AddWaypointFromCoordinatesActivity)
            val suffix = plugin.getCoordinateSuffix(this@AddWaypointFromCoordinatesActivity)
            // The suffix is appended only when the plugin supplies one and the coordinate text is
            // not blank; otherwise the raw text is kept.
            point.description = if (suffix != null && !coordString.isBlank()) "$coordString $suffix" else coordString
            showCoordinate(point)
        }

        override fun onParseError(errMsg: String) {
        }
    }

    private fun createAddressCallback(point: LatLonPoint): (String?) -> Unit = { address ->
        if (address != null && !address.isBlank()) {
            point.description = address
            val view = adrTV
            view.text = address
            view.visibility = View.VISIBLE
        }
    }

    private fun createErrorListener(): ErrorListener = object : ErrorListener {
        override fun onError(errorCode: ErrorListener.ErrorCode, msg: String?) {
            Logger.d(msg)
        }
    }

    /**
     * Returns null when the input cannot be parsed. In the easting/northing formats, parseDouble
     * throws NumberFormatException on empty or non-numeric text instead.
     */
    private fun parseCoordinateInput(
                                     cooFormatType: CoordinateOption,
                                     point: LatLonPoint?): LatLonPoint? {
        var parsedPoint: LatLonPoint? = null
        when (cooFormatType.type) {
            LatLon -> {
                val lonEdit = lonET
                val lonStr = lonEdit.text.toString().trim()
                val latEdit = latET
                val latStr = latEdit.text.toString().trim()
                parsedPoint = parseDecimalLatLon(lonStr, latStr)

                if (!this.noProj && this.refType != null) {
                    // the transformed values are written as (lon, lat) into tmpLatLon
                    projReg.transform(
                        this.refType!!.position, parsedPoint!!.lon, parsedPoint!!.lat, tmpLatLon, true, false
                    )

                    // The transform leaves (lon, lat) in tmpLatLon, but LatLonPoint takes latitude
                    // first, so index 1 goes first. Swapping them would mirror the point across
                    // the diagonal.
                    parsedPoint = LatLonPoint(tmpLatLon[1], tmpLatLon[0])
                    parsedPoint!!.source = this.refType!!.label
                } else {
                    // A safe call is used because parseDecimalLatLon may return null when no
                    // projection is applied.
                    parsedPoint?.source = cooFormatType.label
                }
            }
            LatLonDegMin, LatLonDegMinSec -> {
                val isMin = cooFormatType.type === LatLonDegMin

                val lonDegEdit = lonDegET
                val lonDegStr = lonDegEdit.text.toString().trim()

                val lonMinEdit = lonMinET
                val lonMinStr = lonMinEdit.text.toString().trim()

                val lonSecStr: String
                if (isMin) {
                    // The degree-minute format has no seconds fields, so empty strings stand in
                    // for seconds.
                    lonSecStr = ""
                } else {
                    val lonSecEdit = lonSecET
                    lonSecStr = lonSecEdit.text.toString().trim()
                }

                val latDegEdit = latDegET
                val latDegStr = latDegEdit.text.toString().trim()

                val latMinEdit = latMinET
                val latMinStr = latMinEdit.text.toString().trim()

                val latSecStr: String
                if (isMin) {
                    latSecStr = ""
                } else {
                    val latSecEdit = latSecET
                    latSecStr = latSecEdit.text.toString().trim()
                }
                parsedPoint = parseDmsLatLon(lonDegStr, lonMinStr, lonSecStr, latDegStr, latMinStr, latSecStr)
                parsedPoint?.let { pnt ->
                    if (!this.noProj && this.refType != null) {
                        projReg.transform(
                            refType!!.position, pnt.lon, pnt.lat, tmpLatLon, true, false
                        )
                        // This is the same index swap as in the decimal branch. Here it runs only
                        // when parsing produced a point.
                        parsedPoint = LatLonPoint(tmpLatLon[1], tmpLatLon[0])
                        parsedPoint!!.source = refType?.label

                    } else {
                        pnt.source = cooFormatType.label
                    }
                }

            }
            Proj4 -> {
                val eastingEdit = eastingET
                val eastingStr = eastingEdit.text.toString().trim()
                val northingEdit = northingET
                val northingStr = northingEdit.text.toString().trim()
                parsedPoint = projectToLatLon(
                    cooFormatType,
                    java.lang.Double.parseDouble(eastingStr),
                    java.lang.Double.parseDouble(northingStr)
                )
            }
            // The plugin callback has already resolved this point, so it is returned unchanged and
            // may be null.
            Plugin -> parsedPoint = point
            MGRS -> {
                val mgrsEdit = mgrsET
                // The text is passed without trimming, unlike the other fields.
                val mgrsStr = mgrsEdit.text.toString()
                parsedPoint = parseProj4(mgrsStr)
                parsedPoint?.source = cooFormatType.label
            }
            UTM -> {
                val utmEastingEdit = eastingET
                val utmEastingStr = utmEastingEdit.text.toString().trim()
                val utmNorthingEdit = northingET
                val utmNorthingStr = utmNorthingEdit.text.toString().trim()

                val utmZoneEdit = utmZoneET
                // The zone text is passed without trimming; latBandPattern allows spaces between
                // the zone number and the band letter.
                val utmZoneStr = utmZoneEdit.text.toString()
                parsedPoint = parseUtmOrMgrs(utmZoneStr, utmEastingStr, utmNorthingStr)
                parsedPoint?.source = cooFormatType.label
            }
            else -> {
                val eastingEdit = eastingET
                val eastingStr = eastingEdit.text.toString().trim()

                val northingEdit = northingET
                val northingStr = northingEdit.text.toString().trim()

                parsedPoint = projectToLatLon(
                    cooFormatType,
                    java.lang.Double.parseDouble(eastingStr),
                    java.lang.Double.parseDouble(northingStr)
                )
            }
        }
        return parsedPoint
    }

    private fun loadMinimapBitmap(point: LatLonPoint): Bitmap? {
        var bmp: Bitmap? = null

        // If rendering fails with an IOException, the stale preview is cleared and null is
        // returned instead of throwing.
        try {
            bmp = minimapRenderer.renderTile(point.lat, point.lon)
        } catch (e: IOException) {
            Logger.logException(e)
            previewImage = null
        }

        return bmp
    }
}
