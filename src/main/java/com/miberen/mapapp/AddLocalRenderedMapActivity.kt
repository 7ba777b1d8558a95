/*
 * Lets the user turn a local map file into a rendered tile cache layer: onCreate reads the file
 * path and a layer class name from the intent, creates the layer and has loadMapFile check that
 * the layer can load the file. On success a coroutine in loadMapConfig reads bounds, projection
 * and image size, suggests zoom limits, initializes the layer against a temporary tile directory
 * and starts the preview. Render configuration changes reported by the layer clear the preview
 * tiles and rebuild the suggested label and cache name. Saving validates the cache name, then
 * registers the layer through LayerRepository on an IO thread, hands the result to BaseMapActivity
 * and finishes. pendingLayer and mapFile are set only after a successful load, and saveCache needs
 * both.
 */
package com.miberen.mapapp

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.parseIntOrDefault
import app.geo.ErrorMessages
import app.geo.Logger
import app.geo.FileUtils
import app.geo.GeoMath
import app.geo.ScreenHelper
import model.BoundingBox
import model.GeoPoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.miberen.mapapp.R
import projection.Projection
import waypoints.LayerRepository
import java.io.File
import java.io.IOException
import java.util.Locale

/**
 * Activity to add a local rendered map.
 */
class AddLocalRenderedMapActivity : AppCompatActivity(), TileMapViewCallback, AlertDialogFragment.Callback, ActivityResultHandler.MapShareCallback {

    /**
     * Created in onCreate from the class name in the intent; stays null if the class cannot be
     * resolved or instantiated, and then no file is ever validated.
     */
    private var layer: LocalMapLayer? = null

    private lateinit var tvErr: TextView
    private lateinit var etLabel: EditText
    private lateinit var etCacheName: EditText

    private lateinit var etMinZoom: EditText
    private lateinit var etMaxZoom: EditText
    private lateinit var groupPreview: View
    private lateinit var groupRenderConfig: ViewGroup
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    private var mapFile: File? = null

    /**
     * Set to layer only once the file loaded successfully; saving and activity result forwarding
     * depend on it.
     */
    private var pendingLayer: LocalMapLayer? = null
    /**
     * Bounds of the map file, written by loadMapConfig; used by the zoom-to-bbox item and the info
     * text, and stored with the layer on save.
     */
    private val mapConfig = BoundingBox()

    /**
     * Read by onPrepareOptionsMenu to enable saving; every change is followed by
     * invalidateOptionsMenu.
     */
    private var layerValid = false

    /**
     * Preview tile directory named with the load timestamp; onDestroy deletes it.
     */
    private var tempFile: File? = null

    /**
     * Kept so onDestroy can cancel a configuration load still running.
     */
    private var loadConfigJob: Job? = null

    private var layerTitle: String? = null
    private var mapSize: Point? = null
    private var sourceSrs: String? = null
    /**
     * Zero means no suggestion, and the max zoom field is then left as it is.
     */
    private var suggestedMaxZoom = 0
    private var configName: String? = null

    /**
     * Supplies the ground resolution per zoom level for the max zoom suggestion.
     */
    private val tileMath = MercatorProjection()

    override fun onMapTouch(event: MotionEvent) {}

    /**
     * The gesture callbacks return false, reporting the event as not handled.
     */
    override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
        return false
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        return false
    }

    override fun onHeadingChanged(geoAzimuthDegrees: Float) {
    }

    override fun onMapRotated(rotationHeading: Float) {}

    override fun onZoomLevelChanged(zoomLevel: Int) {}

    override fun onProjectionChanged(newProjection: Projection) {
    }

    override fun onLongPress(e: MotionEvent): Boolean = false

    override fun onResultWithData(requestCode: Int, data: Intent?) {
    }

    override fun onResumeMap() {
        // Redraws the preview 250 ms later through the preview group's message queue rather than
        // immediately.
        groupPreview.postDelayed({
            val tmv = mapPreviewFragment.getMapView()
            tmv.invalidate()
        }, 250)
    }

    override fun onDismissed(requestCode: Int) {
    }

    /**
     * Called by the layer once loadMapConfig has registered this activity as its render config
     * callback, so mapFile is already set. Old tiles are cleared, the map refreshes after 500 ms,
     * and label and cache name are rebuilt with the new configuration name.
     */
    override fun onRenderConfigChanged(ctx: Context, configNameSuggestion: String) {
        this.configName = configNameSuggestion
        mapPreviewFragment.refreshMap()
        val tmv = mapPreviewFragment.getMapView()
        tmv.clearTiles()
        groupPreview.postDelayed({
            tmv.refresh()
            tmv.invalidate()
        }, 500)

        etLabel.setText(buildLabel(mapFile!!))
        etCacheName.setText(buildCacheName(mapFile!!))
    }

    override fun onNeutralClick(requestCode: Int) {}

    override fun onResult(requestCode: Int, data: Intent?) {
        // Only the load error dialog's action is handled; it closes the activity.
        when (requestCode) {
            ACTION_LOAD_ERROR -> finish()
        }
    }

    /**
     * Save/cache the selected map.
     */
    private fun saveCache() {
        // The fallback values 0 and 20 match the zoom range the preview layer is initialized with
        // in loadMapConfig.
        val minZoom = etMinZoom.parseIntOrDefault(0)
        val maxZoom = etMaxZoom.parseIntOrDefault(20)
        val label = etLabel.text.toString().trim()
        val cacheName = etCacheName.text.toString().trim()

        if (cacheName.isEmpty()) {
            etCacheName.error = getString(R.string.err_empty_name)
            return
        }

        // This check uses the trimmed name as typed, while buildCacheName checks the sanitized
        // form.
        val cacheFile = AppHelper.getTileCacheFile(applicationContext, cacheName)
        if (cacheFile.exists()) {
            val msg = getString(R.string.err_file_exists_x, cacheFile.absolutePath)
            etCacheName.error = msg
            return
        }

        etCacheName.error = null

        // Without a loaded layer or an existing file the save silently does nothing.
        val l = pendingLayer ?: return
        val mapFile = mapFile ?: return

        if (!mapFile.exists()) {
            return
        }

        // Called with true before the background work and with false after it, whether or not a
        // layer info came back.
        ScreenHelper.applyOrientation(this, true)

        val activity = this

        CoroutineScope(Dispatchers.Main).launch {
            val li = withContext(Dispatchers.IO) {

                // remove from cache, if already there
                val cacheLayer = mapPreviewFragment.getMapView().tiledMapLayer
                // Looks up the cache directory of the layer shown in the preview and deletes it
                // recursively; a failed delete is only logged and registration still goes ahead.
                val removeFromCacheFile = AppHelper.getLayerCacheFile(applicationContext, cacheLayer)
                if (removeFromCacheFile != null && removeFromCacheFile.exists()) {
                    try {
                        FileUtils.deleteRecursive(removeFromCacheFile)
                    } catch (e: IOException) {
                        Logger.logException(e)
                    }
                }

                val appCtx = applicationContext

                val layerRepository = LayerRepository.getInstance(appCtx)
                // A fresh loader on the file provides the description stored with the layer.
                val loader = l.createMapLoader(appCtx, mapFile, MapAppSpecificsLoader.getInstance(appCtx).getRenderer(appCtx))
                val loaderDesc = loader.description
                val configFragment = l.getActivityResultHandler()
                val configNote = configFragment?.requestKey
                val extras = l.getExtras()

                // The withContext result is the layer info from this call; a null result leaves
                // the activity open.
                layerRepository.addLocalRenderedLayer(
                    l, mapFile, label, true, cacheName,
                    extras ?: "", mapConfig, minZoom, maxZoom, configNote, loaderDesc
                )
            }

            l.cleanup()
            ScreenHelper.applyOrientation(activity, false)

            if (li != null) {
                // Passes the new layer's state to BaseMapActivity before closing.
                BaseMapActivity.Companion.setPendingState(BaseMapActivity.ActivityState.factory.fromLayerInfo(applicationContext, li))
                finish()
            }
        }
    }

    /**
     * Example: file "alps.map", layer title "OSM" and configuration "Winter" give "Alps (OSM,
     * Winter)"; without a configuration it is "Alps (OSM)".
     */
    private fun buildLabel(f: File): String {
        val baseName = formatBaseName(f)
        val sb = StringBuilder(baseName.trim())
        sb.append(" (")
        sb.append(layerTitle)
        if (configName != null) {
            sb.append(", ").append(configName)
        }
        sb.append(")")
        return sb.toString()
    }

    /**
     * Example: "alps.map" with title "OSM" and no configuration starts from "Alps-OSM"; the loop
     * below then appends a counter if needed.
     */
    private fun buildCacheName(f: File): String {
        val baseName = formatBaseName(f)

        val sb = StringBuilder(baseName.trim())
        sb.append("-")
            .append(layerTitle)
        if (configName != null) {
            sb.append("-").append(configName)

        }

        var cb = sb.toString()

        // append a counter until no cache with that name exists
        var count = 0
        // Appends 1, 2, … until no tile cache directory has that name, so "Alps-Layer" becomes
        // "Alps-Layer1" when the first exists. The existence check uses the name after
        // sanitizing.
        do {
            val tmp = StringBuilder(cb)
            if (count > 0) {
                tmp.append(count.toString())
            }
            val canonicalName = FileUtils.sanitizeFileName(tmp.toString())
            val f = AppHelper.getTileCacheFile(this, canonicalName)
            if (f.exists()) {
                count++
                continue;
            } else {
                cb = tmp.toString()
                break;
            }
        } while (true)

        // cb holds the unsanitized candidate, so it is sanitized again to return exactly the name
        // whose absence was checked.
        return FileUtils.sanitizeFileName(cb)
    }

    /**
     * File name without extension and with an upper case first letter.
     */
    private fun formatBaseName(f: File): String {
        var baseName = f.name
        // The last dot counts, so "alps.v2.map" becomes "Alps.v2"; a name without a dot is
        // returned unchanged and not capitalized.
        val idx = baseName.lastIndexOf('.')
        if (idx != -1) {
            baseName = baseName.substring(0, idx)
            val sb = StringBuilder(baseName)
            sb.replace(0, 1, baseName.substring(0, 1).uppercase(Locale.ROOT))
            baseName = sb.toString()
        }
        return baseName
    }

    /**
     * Try to load the map file and show result in field for validation.
     *
     * @param f The file to load.
     */
    private fun loadMapFile(f: File) {
        // If the layer is null or does not support the file, nothing is validated and only an
        // earlier pendingLayer leads to config loading.
        val l = layer

        if (l != null) {
            if (l.supportsFile(applicationContext, f)) {
                val mapAppSpecs = MapAppSpecificsLoader.getInstance(this@AddLocalRenderedMapActivity)
                val loader = l.createMapLoader(applicationContext, f, mapAppSpecs.getRenderer(applicationContext))
                val li = loader.loadResult
                if (li.isSuccess) {
                    layerValid = true
                    // Rebuilding the menu makes onPrepareOptionsMenu enable saving.
                    super.invalidateOptionsMenu()

                    // save for later
                    pendingLayer = l

                    mapFile = f
                    layerTitle = l.getTitle()

                    etLabel.setText(buildLabel(f))
                    etCacheName.setText(buildCacheName(f))
                } else {
                    // On failure the loader's message is shown, the label is disabled and the
                    // method returns before any config load.
                    tvErr.text = li.message
                    tvErr.visibility = View.VISIBLE
                    etLabel.isEnabled = false
                    layerValid = false
                    super.invalidateOptionsMenu()
                    return
                }
            }
        }

        pendingLayer?.let { pl -> loadMapConfig(f, pl) }

    }

    /**
     * The suspending part runs on Dispatchers.Default and writes sourceSrs, mapSize,
     * suggestedMaxZoom and mapConfig there; all view work happens after it returns on the main
     * thread.
     */
    private fun loadMapConfig(f: File, l: LocalMapLayer) {
        val activity = this

        loadConfigJob = CoroutineScope(Dispatchers.Main).launch {
            lateinit var initValues: MapLoader
            val center = GeoPoint()
            var ex: Exception? = null
            // Yields the map bounds, or null with the exception kept in ex so the error dialog can
            // be shown on the main thread.
            val bbox = withContext<BoundingBox?>(Dispatchers.Default) {
                try {
                    val mapAppSpecs = MapAppSpecificsLoader.getInstance(applicationContext)
                    initValues = l.createMapLoader(applicationContext, f, mapAppSpecs.getRenderer(applicationContext))
                    sourceSrs = initValues.initProjection()

                    val tmpBbox = initValues.getBounds()
                    tmpBbox.getCenter(center)
                    mapConfig.set(tmpBbox)
                    mapSize = initValues.getImageSize()
                    mapSize?.let { size ->
                        val tl = GeoPoint()
                        tmpBbox.getTopLeft(tl)
                        val br = GeoPoint()
                        tmpBbox.getBottomRight(br)
                        val helper = GeoMath.helper
                        val deltaX = helper.distanceBetween(tl.latitude, tl.longitude, tl.latitude, br.longitude)
                        val deltaY = helper.distanceBetween(tl.latitude, tl.longitude, br.latitude, tl.longitude)
                        // The map's own metres per pixel, taking the coarser axis. Example: 10,000
                        // m across 2,000 px and 6,000 m across 1,500 px give max(5, 4) = 5.
                        val requiredMapSize = Math.max(deltaX / size.x, deltaY / size.y)
                        // first zoom level whose resolution is finer than the map's own resolution
                        for (z in 5..20) {
                            // With 5 m/px required, the first zoom from 5 to 20 whose resolution
                            // at the centre latitude drops below 5 is chosen; if none does,
                            // suggestedMaxZoom keeps its previous value.
                            val z20TileMpp = tileMath.getGroundResolution(center.latitude, z, 256)
                            if (z20TileMpp < requiredMapSize) {
                                suggestedMaxZoom = z
                                break
                            }
                        }
                    } ?: run {
                        // Without an image size the suggestion is the top zoom, 20.
                        suggestedMaxZoom = 20
                    }
                    return@withContext tmpBbox
                } catch (e: Exception) {
                    ex = e
                    null
                }
            }

            if (bbox != null) {
                mapConfig.set(bbox)
                if (suggestedMaxZoom > 0) {
                    etMaxZoom.setText(suggestedMaxZoom.toString())
                }
                onMapPreviewReady()
            } else if (ex != null) {
                // The dialog carries ACTION_LOAD_ERROR so that onResult closes the activity once
                // it is answered.
                val errDlg = DialogHelper.errorDialog(getString(R.string.error), ErrorMessages.getMessage(ex!!))
                errDlg.arguments?.putInt("action", ACTION_LOAD_ERROR)
                DialogHelper.showDialog(activity, errDlg)
                return@launch
            } else {
                return@launch // no success but no error either
            }

            val cacheDir = AppHelper.getCacheRootDir(activity)
            // The timestamp serves both as the temp directory name and as the layer ID passed in
            // LoadParams.
            val knownId = System.currentTimeMillis().toString()
            tempFile = File(File(cacheDir, "tilecache/"), knownId)

            // The preview layer is set up with the file's bounds, zoom 0 to 20, 256-pixel tiles
            // and ".jpg" tiles in the cache root.
            val params = LocalMapLayer.LoadParams(
                applicationContext as Application, f.absolutePath, etLabel.text.toString(),
                cacheDir, knownId, ".jpg", bbox, 0, 20, 256, null, null
            )
            var mapToolsLoader = MapAppSpecificsLoader.getInstance(activity)
            params.setRenderer(mapToolsLoader.getRenderer(activity))
            l.initialize(activity, params, null)
            val renderSize = activity.resources.getDimensionPixelSize(R.dimen.preview_render_size)
            val layerMinZoom2 = l.getMinZoomLevel()
            // The loader's own minimum wins unless it is -1; otherwise one level above the zoom at
            // which the bounds fit the preview render size, but not below the layer's minimum.
            // Example: layer minimum 3 and fitting zoom 8 give 9.
            val minZoom: Int = when {
                initValues.minZoom != -1 -> {
                    initValues.minZoom
                }
                else -> {
                    Math.max(
                        layerMinZoom2,
                        GeoMath.helper.computeZoomLevel(bbox, renderSize, renderSize, 1f, 20, 256) + 1
                    )
                }
            }

            etMinZoom.setText(minZoom.toString())
            // The preview opens centred on the bounds at the minimum zoom, which is also written
            // into the min zoom field.
            val mapOpts = TileMapPreviewFragment.MapOptions(l, center.latitude, center.longitude, minZoom, true, true, true)
            mapOpts.setZoomButtonsVisible(false)
            mapOpts.setCacheDir(params.getCacheDir())
            mapPreviewFragment.initMap(
                activity, mapOpts
            )

            // Only layers that supply a config view get one shown and receive this activity as
            // callback, so onRenderConfigChanged can only fire after a successful config load.
            val renderConfigView = l.createRenderConfigView(activity, layoutInflater)
            renderConfigView?.let {
                groupRenderConfig.addView(renderConfigView)
                groupRenderConfig.visibility = View.VISIBLE
                l.setRenderConfigCallback(activity)
            }
        }
    }

    override fun onShareResult(errMsg: String) {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results are forwarded to the loaded layer's handler, if it has one.
        pendingLayer?.getActivityResultHandler()?.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        setContentView(R.layout.activity_add_local_rendered_map)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // get specifics from intent
        val intent = intent
        // Stays null if the extra is missing or the class cannot be loaded; the failure is only
        // logged.
        var layerClass: Class<out LocalMapLayer>? = null
        if (intent != null) {
            if (intent.hasExtra("fpath")) {
                val fPath = intent.getStringExtra("fpath")
                mapFile = File(fPath!!)
            }
            if (intent.hasExtra("tc_classname")) {
                val className = intent.getStringExtra("tc_classname")
                if (className != null) {
                    try {
                        @Suppress("UNCHECKED_CAST")
                        layerClass = Class.forName(className) as Class<out LocalMapLayer>
                    } catch (e: Exception) {
                        Logger.logException(e)
                    }
                }
            }
        }
        val mapAppSpecsHelper = MapAppSpecificsLoader.getInstance(this@AddLocalRenderedMapActivity)

        // load layer based on info passed
        if (layerClass != null) {
            try {
                // Instantiation errors are logged and leave layer null, so no file gets validated.
                layer = mapAppSpecsHelper.createLayer(layerClass) as LocalMapLayer
            } catch (e: IllegalAccessException) {
                Logger.logException(e)
            } catch (e: InstantiationException) {
                Logger.logException(e)
            }

        }

        tvErr = findViewById(R.id.error_text)
        etLabel = findViewById(R.id.label_edit)
        etCacheName = findViewById(R.id.cache_name_edit)
        etMinZoom = findViewById(R.id.min_zoom_edit)
        etMaxZoom = findViewById(R.id.max_zoom_edit)
        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.map_preview_fragment) as TileMapPreviewFragment
        groupPreview = findViewById(R.id.map_preview_group)
        groupRenderConfig = findViewById(R.id.render_config_group)

        // A missing file shows a toast and finishes; an exception during loading shows a toast but
        // keeps the activity open.
        try {
            val f = mapFile
            if (f != null && f.exists()) {
                loadMapFile(f)
            } else {
                val txt = getString(R.string.x_not_found, getString(R.string.map_file))
                Toast.makeText(this@AddLocalRenderedMapActivity, txt, Toast.LENGTH_LONG).show()
                finish()
            }
        } catch (e: Exception) {
            Toast.makeText(this@AddLocalRenderedMapActivity, ErrorMessages.getMessage(e), Toast.LENGTH_LONG).show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The save item is always added; its enabled state comes from onPrepareOptionsMenu.
        menu.add(Menu.NONE, MENU_SAVE_CACHE, Menu.NONE, R.string.save)
            .setIcon(R.drawable.ic_save)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, MENU_RELOAD_PREVIEW, Menu.NONE, R.string.zoom_to_bbox)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops a pending config load before the temporary preview tiles are deleted; a
        // failed delete is only logged.
        loadConfigJob?.cancel()

        if (tempFile != null && tempFile!!.exists()) {
            try {
                FileUtils.deleteRecursive(tempFile!!)
            } catch (e: IOException) {
                Logger.logException(e)
            }

        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_SAVE_CACHE -> {
                saveCache()
                return true
            }
            MENU_RELOAD_PREVIEW -> {
                val tmv = mapPreviewFragment.getMapView()
                // Zooms the preview back to the file's bounds as stored in mapConfig.
                mapPreviewFragment.zoomToBoundingBox(mapConfig)
                return true
            }
            MENU_FILE_INFO -> {
                // Size and source SRS appear only when loadMapConfig found them; the corners use
                // the coordinate format from the default preferences.
                val sb = StringBuilder()
                mapSize?.let {
                    sb.append(getString(R.string.size)).append(":\n")
                    sb.append(it.x.toString()).append(" x ").append(it.y.toString()).append("\n")
                }
                sourceSrs?.let {
                    sb.append("\n").append("Source SRS:\n").append(it).append("\n")
                }
                val cf = CoordFormatProvider.createFromDefaultPrefs(this)
                val tl = GeoPoint()
                mapConfig.getTopLeft(tl)
                val br = GeoPoint()
                mapConfig.getBottomRight(br)
                sb.append("\nBBox:\n")
                    .append(cf.formatCoordinate(tl))
                    .append(" - ")
                    .append(cf.formatCoordinate(br))

                val info = DialogHelper.createAlert(mapFile!!.name, sb.toString())
                DialogHelper.showDialog(this, info)
                return true;
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(MENU_SAVE_CACHE)?.let {
            // Saving is possible only after a file loaded successfully.
            it.isEnabled = layerValid
        }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        // Same key as written in onSaveInstanceState. The file is only reloaded if it still
        // exists and is not the one onCreate already loaded.
        if (savedInstanceState.containsKey("vctr.map.fpath")) {
            val sfPath = savedInstanceState.getString("vctr.map.fpath")
            val f = File(sfPath!!)
            // A path different from the one onCreate loaded is validated again; a missing file is
            // skipped.
            if (f.exists() && f.absolutePath != mapFile?.absolutePath) {
                loadMapFile(f)
            }

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        if (mapFile != null) {
            // Written so onRestoreInstanceState can reload the same file.
            outState.putString("vctr.map.fpath", mapFile!!.absolutePath)
        }
    }

    /**
     * Called after the bounds are loaded, before the preview is set up; it does nothing.
     */
    private fun onMapPreviewReady() = Unit

    companion object {
        private const val MENU_SAVE_CACHE = 1
        private const val MENU_RELOAD_PREVIEW = 2
        private const val MENU_FILE_INFO = 10

        // action of the load error dialog, closes the activity
        private const val ACTION_LOAD_ERROR = 4711
    }
}
