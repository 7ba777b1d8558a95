/*
 * Imports a map archive as a layer: the intent supplies the archive path and a layer class name,
 * and the layer is built through ServiceLocator. showArchiveInfo loads the file with a loader from
 * that layer, fills in the path, label and zoom range, and starts ArchivePreviewTask, which
 * computes the bounds in the background and then sets up the preview fragment. tileCacheInfo,
 * layerInfo and canSave are set only after a successful load. The Done action then runs
 * saveArchive, which stores the layer through LayerRepository, hands it to BaseMapActivity and
 * finishes.
 */
package com.miberen.mapapp

import model.BoundingBox
import model.GeoPoint
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import app.dialogs.AlertDialogFragment
import app.geo.DialogHelper
import app.geo.ErrorMessages
import app.geo.GeoMath
import app.geo.Logger
import app.geo.ScreenHelper
import app.geo.UndoHintHelper
import app.task.ProgressTask
import java.io.File
import kotlin.math.min
import waypoints.LayerRepository
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.drawable as IconIds

/**
 * Imports a map archive file and adds it as a layer.
 */
class AddOfflineArchiveMapActivity : BaseToolbarActivity(), AlertDialogFragment.Callback {

    private lateinit var pathText: TextView
    private lateinit var errorText: TextView
    private lateinit var labelEdit: EditText
    private lateinit var minZoomEdit: EditText
    private lateinit var maxZoomEdit: EditText
    private lateinit var previewFragment: TileMapPreviewFragment
    private lateinit var previewGroup: View

    private var archiveFile: File? = null
    /**
     * tileCacheInfo and layerInfo stay null until showArchiveInfo sees a successful load, and
     * saveArchive's background step returns null while tileCacheInfo is missing.
     */
    private var tileCacheInfo: FileBasedMapLayer? = null
    private var layerInfo: MapLoader? = null

    /**
     * Gates the Done menu item. onPrepareOptionsMenu reads this flag, so each assignment is
     * followed by invalidateOptionsMenu() to take effect.
     */
    private var canSave: Boolean = false

    override fun onResult(action: Int, data: Intent?) {
        // 4711 is set on the error dialog shown when the preview could not be loaded
        if (action == 4711) {
            finish()
        }
    }

    /**
     * The remaining AlertDialogFragment callbacks ignore every action.
     */
    override fun onResultWithData(action: Int, data: Intent?) {
        // no-op
    }

    override fun onDismissed(action: Int) {
        // no-op
    }

    override fun onNeutralClick(action: Int) {
        // no-op
    }

    /**
     * Reads the archive path from extra "fpath" and a layer class name from "tc_classname". The
     * archive is shown only when the file exists and a layer instance was created; otherwise a
     * toast is shown and the activity finishes.
     */
    @Suppress("UNCHECKED_CAST")
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

        setContentView(R.layout.add_offlinearchive_map)

        var clazz: Class<out FileBasedMapLayer>? = null
        intent?.let {
            if (intent.hasExtra("fpath")) {
                archiveFile = File(intent.getStringExtra("fpath"))
            }

            if (intent.hasExtra("tc_classname")) {
                val cn = intent.getStringExtra("tc_classname")
                if (cn != null) {
                    try {
                        val cls = Class.forName(cn)
                        // A class that cannot be found is only logged, leaving clazz null, so
                        // onCreate ends in the toast-and-finish branch.
                        clazz = cls as Class<out FileBasedMapLayer>
                    } catch (e: ClassNotFoundException) {
                        Logger.log(e)
                    }

                }
            }
        }

        val sl = ServiceLocator.getInstance(this)
        var tc: FileBasedMapLayer? = null
        clazz?.let {
            try {
                // Only IllegalAccessException and InstantiationException are caught here; either
                // one is logged and leaves tc null, which leads to the same finish.
                tc = sl.createLayer(it) as FileBasedMapLayer
            } catch (e: IllegalAccessException) {
                Logger.log(e)
            } catch (e: InstantiationException) {
                Logger.log(e)
            }

        }

        pathText = findViewById(R.id.tv_archive_path)
        errorText = findViewById(R.id.tv_error)
        labelEdit = findViewById(R.id.et_label)
        findViewById<View>(R.id.ll_not_preferred).visibility = View.GONE

        minZoomEdit = findViewById(R.id.et_min_zoom)
        // The zoom fields only display the loader's range. saveArchive takes minZoom and maxZoom
        // from layerInfo, not from these fields.
        minZoomEdit.isFocusableInTouchMode = false
        maxZoomEdit = findViewById(R.id.et_max_zoom)
        maxZoomEdit.isFocusableInTouchMode = false

        previewFragment = supportFragmentManager.findFragmentById(R.id.add_geotiff_preview_f) as TileMapPreviewFragment
        previewGroup = findViewById(R.id.add_geotiff_preview_group)
        findViewById<View>(R.id.ll_preview_status).visibility = View.GONE

        // The local copy f allows a smart cast; tc is a var captured by the lambda above, hence
        // tc!! below.
        val f = archiveFile
        if (f != null && f.exists() && tc != null) {
            showArchiveInfo(f, tc!!)
        } else {
            Toast.makeText(this, "Map file does not exist!", Toast.LENGTH_LONG).show()
            finish()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item id 1 is the Done action, and onPrepareOptionsMenu and onOptionsItemSelected find it
        // by that same id.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.done)
                .setIcon(IconIds._default).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(1)?.let { it.isEnabled = this.canSave }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                saveArchive()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Only the archive path goes into the bundle; on recreation, onCreate builds the layer and
        // loader again from the intent.
        archiveFile?.let { outState.putString("vctr.map.fpath", it.absolutePath) }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)

        if (savedInstanceState.containsKey("vctr.map.fpath")) {
            val fPath = savedInstanceState.getString("vctr.map.fpath")!!
            File(fPath).exists()
        }
    }

    /**
     * Casts the layer to MapFormatHandler to get a loader for the file. A failed load shows its
     * message, disables the label and Done, and returns before any state is stored or the preview
     * starts.
     */
    private fun showArchiveInfo(file: File, tc: FileBasedMapLayer) {
        pathText.text = file.absolutePath

        val ctx = applicationContext
        val sl = ServiceLocator.getInstance(ctx)
        val layerInfo = (tc as MapFormatHandler).createLoader(ctx, file, sl.getRenderer(ctx))

        val loadStatus = layerInfo.loadResult
        if (!loadStatus.isSuccess) {
            errorText.text = loadStatus.message
            errorText.visibility = View.VISIBLE
            labelEdit.isEnabled = false
            canSave = false
            invalidateOptionsMenu()
            return
        }

        canSave = true
        invalidateOptionsMenu()

        tileCacheInfo = tc
        archiveFile = file

        // A null label leaves the field with whatever text the layout gave it.
        layerInfo.label?.let { labelEdit.setText(it) }

        minZoomEdit.setText(layerInfo.minZoom.toString())
        maxZoomEdit.setText(layerInfo.maxZoom.toString())

        this.layerInfo = layerInfo

        startPreviewTask(file, tc, layerInfo)
    }

    private fun startPreviewTask(file: File, tc: FileBasedMapLayer, layerInfo: MapLoader) {
        // getBounds runs off the main thread, and the preview is built in onPostExecute back on
        // the main thread.
        ArchivePreviewTask(layerInfo, this, file, tc).execute()
    }

    private class ArchivePreviewTask(
            private val layerInfo: MapLoader,
            private val activity: AddOfflineArchiveMapActivity,
            private val archiveFile: File,
            private val tileCacheInfo: FileBasedMapLayer)
        : AsyncTask<Void, Void, BoundingBox>() {

        /**
         * Filled by getCenter in doInBackground and read in onPostExecute. AsyncTask runs these in
         * that order, so the center is written before it is read.
         */
        private val center = GeoPoint()
        /**
         * Set when getBounds throws. A null result with an exception shows an error dialog, while
         * a null result without one shows nothing.
         */
        private var exception: Exception? = null

        @Deprecated("Deprecated in Java")
        override fun doInBackground(vararg params: Void?) = try {
            layerInfo.getBounds().also {
                it.getCenter(center)
            }
        } catch (e: Exception) {
            exception = e
            null
        }

        @Deprecated("Deprecated in Java")
        override fun onPostExecute(boundingBox: BoundingBox?) {
            super.onPostExecute(boundingBox)

            // Non-null bounds build the preview, and the preview group is hidden first.
            boundingBox?.let { bb ->
                activity.hidePreviewGroup()

                val cache_root = UnitConverter.getCacheRootDir(activity)
                val now = System.currentTimeMillis()
                // The current time in milliseconds is passed as text in the second FileConfig
                // position.
                val params = FileBasedMapLayer.FileConfig(archiveFile.absolutePath, now.toString(), layerInfo.minZoom, layerInfo.maxZoom)
                // The tile cache is set up with the archive path and zoom range before the preview
                // options are built from it (its area comes from the file).
                tileCacheInfo.initialize(activity, params, null)

                // One pixel size serves as both width and height when fitting the bounds.
                var previewTileSize = activity.resources.getDimensionPixelSize(DimenRes.relLayoutHeight)
                // This is read after initialize(), so it reflects what the file gave.
                val maxZoom = tileCacheInfo.maxZoom
                val zoom = if (layerInfo.preferredZoom != -1) {
                    layerInfo.preferredZoom
                } else {
                    // The zoom is never above the cache's maxZoom. With maxZoom 14 and a bounds
                    // fit of 9, 9 + 1 = 10 is used; a fit of 16 gives 17, which is clamped to 14.
                    // A preferredZoom other than -1 bypasses both.
                    min(maxZoom, GeoMath.helper.computeZoomLevel(bb, previewTileSize, previewTileSize, 1f, 20, 256) + 1)
                }

                // The center of the bounds and the chosen zoom position the preview, which is made
                // non-interactive and uses the app's cache root.
                val options = TileMapPreviewFragment.MapOptions(tileCacheInfo, center.latitude, center.longitude, zoom, true, true, true).apply {
                    setInteractive(false)
                    setCacheDir(cache_root)
                }

                activity.previewFragment.initMap(activity, options)
            } ?: run {
                exception?.also { e ->
                    val title: String = activity.getString(R.string.error)

                    val frag = DialogHelper.createAlert(title, ErrorMessages.format(e)).apply {
                        // The action is put only if the fragment already has an arguments bundle;
                        // without one, onResult never sees 4711 and the activity stays open.
                        arguments?.putInt("action", 4711)
                    }
                    DialogHelper.show(activity, frag)
                }
            }
        }
    }

    private fun hidePreviewGroup() {
        UndoHintHelper.hide(previewGroup)
    }

    private fun saveArchive() {
        // The label is read and trimmed on the main thread before the task starts, so
        // doInBackground uses this string rather than the view.
        val label = labelEdit.text.toString().trim()

        object : ProgressTask(this) {

            override fun onPreExecute() {
                super.onPreExecute()
                // Paired with the false call in onPostExecute, which runs whatever the result is.
                ScreenHelper.applyOrientation(this@AddOfflineArchiveMapActivity, true)
            }

            override fun onPostExecute(result: Any?) {
                super.onPostExecute(result)
                ScreenHelper.applyOrientation(this@AddOfflineArchiveMapActivity, false)

                // Only a LayerInfo result hands pending state to BaseMapActivity and finishes. A
                // null result leaves the activity open with no message.
                if (result is LayerRepository.LayerInfo) {
                    BaseMapActivity.setPendingState(BaseMapActivity.ActivityState.factory.fromLayerInfo(this@AddOfflineArchiveMapActivity.applicationContext, result))
                    this@AddOfflineArchiveMapActivity.finish()
                }
            }

            override fun doInBackground(vararg params: Void?): LayerRepository.LayerInfo? {
                val tc = tileCacheInfo
                val file = archiveFile

                // The file is checked again here because it may have gone away since it was
                // loaded.
                if (tc == null || file == null || !file.exists()) return null

                layerInfo?.let { layerInfo ->
                    if (!layerInfo.loadResult.isSuccess) return null

                    val r = LayerRepository.getInstance(this@AddOfflineArchiveMapActivity.applicationContext)
                    // Bounds and zoom range come from the loader, and getBounds runs again here on
                    // the background thread.
                    return r.saveLayer(tc, file, label, null, layerInfo.getBounds(), layerInfo.minZoom, layerInfo.maxZoom, null, true)
                }
                return null
            }
        }.execute()
    }

    companion object
}
