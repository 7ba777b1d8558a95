/*
 * Describes a local raster map layer backed by an AGDL instance, which it creates lazily and
 * passes to each GdalMapLoader. initialize reads the source projection and an RGB-expansion flag
 * from the layer config's JSON, and getExtras writes them back under the same keys. createOverlay
 * builds one GdalTileExporter per layer, using the projection as it stands at that moment.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.Logger
import model.BoundingBox
import java.io.File
import org.json.JSONException
import org.json.JSONObject

abstract class GdalRasterLayer : LocalMapLayer() {

    private val displayName = "GDAL Raster Map"

    private var fileExtension: String? = ".jpg"
    private var gdal: AGDL? = null
    @Volatile
    private var tileLayer: GdalTileExporter? = null
    private var srs: String? = null
    private var nRgbExpand = false

    override fun setImageFileExtension(s: String?) {
        fileExtension = s
    }

    override fun getImageFileExtension(): String? {
        return fileExtension
    }

    override fun setBoundingBox(value: BoundingBox) {

    }

    override fun getBoundingBox(): BoundingBox {
        return BoundingBox.createDefault()
    }

    /**
     * gdal is created here from the application context only if initialize has not already set it.
     */
    override fun createMapLoader(ctx: Context, mapFile: File, pm: ProjectionManager): MapLoader {
        if (gdal == null) {
            initGdal(ctx.applicationContext)
        }
        return GdalMapLoader(ctx, gdal!!, mapFile, pm)
    }

    override fun createOverlay(ctx: Context): TileOverlay? {
        // tileLayer is volatile, so a second thread sees the exporter once it is set, and the
        // inner check stops two threads from each building one.
        if (tileLayer == null) {
            synchronized(this) {
                if (tileLayer == null) {
                    val mapFile = getLocalMapFile() ?: throw IllegalStateException("Local map file must not be null !!")
                    tileLayer = GdalTileExporter(ctx, mapFile, srs)
                }
            }
        }
        return tileLayer
    }

    override fun initialize(ctx: Context, initConfig: TiledMapLayer.LayerConfig, messageLog: MessageLog?) {
        super.initialize(ctx, initConfig, messageLog)
        // Throws ClassCastException for any other config type. Keys missing from the JSON leave
        // srs and nRgbExpand unchanged, and a malformed string is only logged.
        val c = initConfig as LocalMapLayer.Config
        c.json?.let { json ->
            try {
                val jRoot = JSONObject(json)
                if (jRoot.has(PROP_S_SRS)) {
                    srs = jRoot.getString(PROP_S_SRS)
                }
                if (jRoot.has(PROP_NRGBEXPAND)) {
                    // Any positive value counts as set, e.g. 2 becomes true and getExtras later
                    // writes it as 1.
                    nRgbExpand = jRoot.getInt(PROP_NRGBEXPAND) > 0
                }
            } catch (je: JSONException) {
                Logger.e(je)
            }
        }
        if (gdal == null) {
            initGdal(ctx)
        }
    }

    private fun initGdal(context: Context) {
        gdal = AGDL(context)
    }

    companion object {
        const val PROP_S_SRS = "s_srs"
        const val PROP_NRGBEXPAND = "nRGBExpand"
    }

    override fun getTitle(): String = displayName

    /** The source projection and RGB expansion, as [initialize] reads them back. */
    override fun getExtras(): String? {
        val jRoot = JSONObject()
        srs?.let { jRoot.put(PROP_S_SRS, it) }
        if (nRgbExpand) jRoot.put(PROP_NRGBEXPAND, 1)
        return jRoot.toString()
    }
}
