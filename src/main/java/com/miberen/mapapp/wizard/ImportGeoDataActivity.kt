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
import waypoints.WaypointRepository

/**
 * Imports the waypoints of the geo data file given as intent data (GPX, KML, KMZ, the app's own
 * waypoint format; the project has no CSV reader) into the waypoint store, says how many came in and closes.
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
            val ids = withContext(Dispatchers.IO) {
                try {
                    WaypointRepository.getInstance(ctx).importWaypoints(ctx, null, uri, null, null, null)
                } catch (e: Exception) {
                    Logger.logError(e)
                    null
                }
            }
            val msg = if (ids == null) getString(R.string.importFailed) else "${getString(R.string.imported)}: ${ids.size}"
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
