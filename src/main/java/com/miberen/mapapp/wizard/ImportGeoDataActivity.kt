package com.miberen.mapapp.wizard

import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.geo.Logger
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.ExportShareHelper.ExportFormat
import waypoints.RouteDatabase
import waypoints.TrackDatabase
import waypoints.WaypointRepository

/**
 * Imports the waypoints of the geo data file given as intent data (GPX, KML, KMZ, the app's own
 * waypoint format; the project has no CSV reader) into the waypoint store, a GPX/KML file's route
 * into the route store and its tracks into the track store, says how many came in and closes.
 */
class ImportGeoDataActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent?.data
        if (uri == null) {
            finish()
            return
        }
        val ctx = applicationContext
        lifecycleScope.launch {
            // the tracks of a GPX file go to the track store (a KML line is a route)
            val (ids, tracks) = withContext(Dispatchers.IO) {
                val format = ExportShareHelper.formatFromUri(ctx, uri)
                try {
                    val wps = WaypointRepository.getInstance(ctx).importWaypoints(ctx, format, uri, null, null, null)
                    // a GPX or KML file's route goes to the route store, named after the file
                    val name = uri.lastPathSegment?.substringAfterLast('/')?.substringBeforeLast('.')
                    val routes = RouteDatabase.getInstance(ctx).importWaypoints(ctx, null, uri, name, null, null)
                    (if (wps == null && routes == null) null else (wps ?: LongArray(0)) + (routes ?: LongArray(0))) to
                        if (format == ExportFormat.GPX)
                            TrackDatabase.getInstance(ctx).importWaypoints(ctx, format, uri, null, null, null) else null
                } catch (e: Exception) {
                    Logger.logError(e)
                    null to null
                }
            }
            val msg = if (ids == null && tracks == null) getString(R.string.importFailed)
                else "${getString(R.string.imported)}: ${ids?.size ?: 0}" + (tracks?.let { ", ${getString(R.string.tracks)}: ${it.size}" } ?: "")
            Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    companion object {
        /** Map files the add-map assistant takes (see MapFormatHelper.detectFormat). */
        fun mapFileExtensions() = arrayOf("map", "mbtiles", "pdf", "tif", "tiff", "kmz", "img",
            "jp2", "ecw", "sid", "vrt", "png", "jpg", "jpeg", "gif", "bmp")

        /** Files the waypoint import reads (ExportShareHelper.formatFromUri). */
        fun geoDataExtensions() = arrayOf("gpx", "kml", "kmz", "atlwpz")

        /** Shape files. */
        fun shapeFileExtensions() = arrayOf("shp")
    }
}
