/*
 * Shows the details screen for one stored map layer, chosen by the "layerId" argument: its name,
 * type, description, cache directory, and the tile count and size of that directory. onCreate
 * loads the layer record and builds the tiled layer. onCreateView binds the views and starts a
 * directory scan, whose result goes into a per-layer cache that all instances share and that stays
 * valid for a minute. The switches write the active and overlay flags back through LayerRepository
 * and notify the list activity. Deleting the cache or the whole layer goes through
 * AlertDialogFragment confirmations, which onResult dispatches by request code, and through a
 * background DirDeleteTask started by a BulkDownloadManager that exists only between onResume and
 * onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.PendingIntent
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lrt.BulkDownloadManager
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.util.FileBrowseActivity
import app.dialogs.AlertDialogFragment
import app.dialogs.NameInputDialog
import app.geo.CancellableTask
import app.geo.DialogHelper
import app.geo.DistanceUnits
import app.geo.FileUtils
import app.geo.NetworkChecker
import app.geo.ScreenHelper
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tasks.DirDeleteTask
import com.miberen.mapapp.lrt.LongRunningTask
import waypoints.LayerRepository
import com.miberen.mapapp.BulkDownloadManager as BulkDownloadStore

/**
 * Acts as the callback target for its own confirmation dialogs. Request code 0 deletes the whole
 * layer, 123 deletes only the cache directory, and 1 (rename) comes back through onActivityResult
 * instead.
 */
class LayerDetailsFragment : Fragment(), AlertDialogFragment.Callback {

    /**
     * Holds the totals from one directory scan. updatedAt is set only when the totals are stored
     * in dirInfoCache, and the cache compares it against the current time.
     */
    private class DirSizeInfo {
        var updatedAt: Long = 0
        var fileCount: Int = 0
        var totalSize: Long = 0
        var totalBlockSize: Long = 0
    }

    /**
     * Stays 0 when the arguments carry no "layerId". Every repository call, task id and cache key
     * uses this value.
     */
    private var layerId = 0L

    private lateinit var layerNameTV: TextView
    private lateinit var tilecountTV: TextView
    private lateinit var dirsizeTV: TextView
    private lateinit var activeSwitch: SwitchCompat
    private lateinit var asOverlaySwitch: SwitchCompat
    private lateinit var deleteButton: Button

    private var layerDir: File? = null
    /**
     * Holds the id saved under "map.layer.id", or -1 when none is saved. Deactivating or deleting
     * a layer with this id is refused with an explanatory dialog.
     */
    private var defaultMapLayerId: Long = 0

    private lateinit var layerManager: LayerRepository
    private var layerInfo: LayerRepository.LayerInfo? = null
    private var tiledMapLayer: TiledMapLayer? = null
    /**
     * Listener input is processed only while this is true. It is set to false just long enough to
     * undo a refused uncheck, so that the programmatic isChecked change is not handled as user
     * input.
     */
    private var ignoreSwitchChanges = true

    /**
     * Is null before the first onResume. Between onPause and the next onResume it refers to a
     * stopped instance, so a delete task can be started only while the fragment is resumed.
     */
    private var taskRunner: BulkDownloadManager? = null

    /**
     * Builds one id, for example "tsk.del.dir_42" for layer 42. It is used both to start the
     * delete task and to recognise that task when it finishes.
     */
    private fun buildDeleteTaskId(): String {
        return "tsk.del.dir_$layerId"
    }

    private val taskListener = object : LongRunningTaskService.TaskListener {
        override fun onTaskChanged(task: LongRunningTask?) {
        }

        override fun onTaskProgress(title: String?, value: Long, maxValue: Long, msg: CharSequence?) {
        }

        override fun onTaskFinished(title: String?, msg: String?, successful: Boolean) {
            // The service names the task by its title; the finished task is still its current one.
            val taskId = taskRunner?.currentTask()?.id
            if (taskId == buildDeleteTaskId()) {
                // Runs on the UI thread through the view queue. Passing false skips the one-minute
                // cache, because the files have just been removed and the cached totals are out of
                // date.
                activeSwitch.post {
                    refreshDirInfo(false)
                    deleteButton.isEnabled = true
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args?.containsKey("layerId") == true) {
            layerId = args.getLong("layerId")
        }

        setHasOptionsMenu(true)

        val context = requireActivity()
        // Reads the layer currently shown on the map, used by the active switch and the delete
        // menu item.
        defaultMapLayerId = PreferenceManager.getDefaultSharedPreferences(context).getLong("map.layer.id", -1L)

        layerManager = LayerRepository.getInstance(context)
        layerInfo = layerManager.getLayerInfo(layerId)

        tiledMapLayer = layerManager.getTiledMapLayer(context, layerId)
        // When the layer cannot be built, its record is removed and the host activity finishes.
        // onCreateView then returns the inflated layout without binding any of the lateinit views.
        if (tiledMapLayer == null) {
            Toast.makeText(activity, "Layer could not be created!", Toast.LENGTH_SHORT).show()
            layerManager.removeLayer(layerId)
            context.finish()
        }
    }

    /**
     * Walks the cache directory through CancellableTask's deliver hook and keeps running tile
     * statistics. Files of zero length and non-files are skipped. With no counted files, the
     * average is -1 and min and max keep their starting sentinels.
     */
    private class TileSizeStats : CancellableTask.Base() {

        private var fileCount = 0
        private var totalSize: Long = 0

        private var minSize = Long.MAX_VALUE
        private var maxSize = Long.MIN_VALUE

        override fun deliver(result: Any?) {
            addFile(result as File)
        }

        fun getAverageSize(): Long {
            // Uses integer division, so tiles of 100 and 301 bytes give an average of 200.
            return if (fileCount > 0) totalSize / fileCount else -1L
        }

        fun getMinSize(): Long {
            return minSize
        }

        fun getMaxSize(): Long {
            return maxSize
        }

        fun getFileCount(): Int {
            return fileCount
        }

        fun addFile(file: File) {
            if (file.isFile && file.length() > 0) {
                fileCount++
                val size = file.length()
                totalSize += size
                minSize = min(minSize, size)
                maxSize = max(maxSize, size)
            }
        }
    }

    /**
     * Adds up, for every regular file it is given, the count, the exact byte length and the length
     * rounded by FileUtils.roundUpToBlocks to the volume's block size.
     */
    private class DirSizeVisitor(private val blockSize: Long) : CancellableTask.Base() {
        val dirInfo = DirSizeInfo()

        override fun deliver(result: Any?) {
            addFileSize(result as File)
        }

        fun addFileSize(f: File) {
            if (f.isFile) {
                dirInfo.fileCount += 1
                dirInfo.totalSize += f.length()
                dirInfo.totalBlockSize += FileUtils.roundUpToBlocks(f.length(), blockSize)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Adds no items until the layer record has loaded. Rename appears only for custom layers;
        // delete appears for the layers that isDeletable accepts.
        val info = layerInfo ?: return

        if (info.isCustom) {
            menu.add(0, 1, 0, R.string.renameLayerTitle)
                    .setIcon(R.drawable.renameIcon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }

        if (isDeletable(info)) {
            menu.add(0, 0, 0, R.string.deleteLayerTitle)
                    .setIcon(R.drawable.deleteIcon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.layerDetailsFragment, container, false)

        val context = requireContext()
        val layer = tiledMapLayer

        // All view fields are assigned only inside this branch, so every method that touches them
        // assumes the layer was built in onCreate.
        if (layer != null) {
            layerDir = AppHelper.getLayerCacheFile(context, layer)

            activeSwitch = root.findViewById(R.id.activeSwitch)
            activeSwitch.isChecked = layerManager.isActive(layerId)
            activeSwitch.setOnCheckedChangeListener { button, isChecked -> onActiveSwitchChanged(button, isChecked) }

            asOverlaySwitch = root.findViewById(R.id.overlaySwitch)
            // The overlay switch is shown for every layer type except Overlay. It is checked when
            // the layer already serves as both base layer and overlay.
            val isCustomLayerType = layer.layerType != TiledMapLayer.LayerType.Overlay
            asOverlaySwitch.visibility = if (isCustomLayerType) View.VISIBLE else View.GONE
            if (isCustomLayerType) {
                asOverlaySwitch.isChecked = layer.layerType == TiledMapLayer.LayerType.BaseLayerAndOverlay
                asOverlaySwitch.setOnCheckedChangeListener { button, isChecked -> onOverlaySwitchChanged(button, isChecked) }
            }

            val layerTypeTxt = root.findViewById<TextView>(R.id.layerTypeText)
            layerTypeTxt.setText(if (layer.isBaseLayer) R.string.baseLayer else R.string.overlay)

            layerNameTV = root.findViewById<TextView>(R.id.layerNameText).apply {
                text = layer.displayName(context)
            }

            val description = layer.description(context)
            // The description row's parent is made visible only when there is non-blank text to
            // show.
            if (!description.isNullOrBlank()) {
                val descrTextView = root.findViewById<TextView>(R.id.layerDescriptionText).apply {
                    text = description
                }
                val descParent = descrTextView.parent as ViewGroup
                descParent.visibility = View.VISIBLE
            }

            root.findViewById<TextView>(R.id.layerDirText).apply {
                // Falls back to the "no cache directory" string when AppHelper returned no
                // directory. Tapping the text opens the file browser only when a directory exists.
                text = layerDir?.let {
                    it.absolutePath
                } ?: getString(R.string.noCacheDir)
                setOnClickListener { view -> onLayerDirClick(view) }
            }

            tilecountTV = root.findViewById(R.id.tileCountText)
            dirsizeTV = root.findViewById(R.id.dirSizeText)

            deleteButton = root.findViewById<Button>(R.id.deleteButton).apply {
                // Stays disabled until a scan reports at least one file, which also guarantees
                // that layerDir exists when request 123 later calls startDeleteTask.
                isEnabled = false
                setOnClickListener { view -> onDeleteClick(view) }
            }

            // Allows cached totals on first display, so reopening the same layer within a minute
            // skips the scan.
            refreshDirInfo(true)
        }

        return root
    }

    private fun updateDirInfo(dirSizeInfo: DirSizeInfo) {
        val context = requireContext()
        tilecountTV.text = dirSizeInfo.fileCount.toString()
        dirsizeTV.text = "${DistanceUnits.format(context, dirSizeInfo.totalBlockSize)} (${
            DistanceUnits.format(
                context,
                dirSizeInfo.totalSize
            )
        })"

        // Shows the block-rounded size first and the exact byte total in parentheses, then enables
        // delete only when there is something to delete.
        deleteButton.isEnabled = dirSizeInfo.fileCount > 0
    }

    private fun refreshDirInfo(useCache: Boolean) {
        if (useCache) {
            // dirInfoCache lives in the companion object, so the cache is shared by every instance
            // and keyed by layer id.
            val cached = dirInfoCache[layerId]
            // cached directory info is reused for up to one minute
            if (cached != null && System.currentTimeMillis() - cached.updatedAt < 60000L) {
                updateDirInfo(cached)
                return
            }
        }

        val dir = layerDir
        if (dir != null && dir.exists()) {
            // The walk runs on the IO dispatcher, and the result is applied back on the main
            // dispatcher. All reads and writes of dirInfoCache therefore happen on the main
            // thread.
            CoroutineScope(Dispatchers.Main).launch {
                val dirSizeVisitor = withContext(Dispatchers.IO) {
                    val blockSize = FileUtils.getBlockSize(dir)
                    val dirSizeVisitor = DirSizeVisitor(blockSize)
                    FileUtils.walkFiles(layerDir, dirSizeVisitor)
                    dirSizeVisitor
                }

                val ctx = activity
                // The totals are shown and cached only when the fragment is still attached and
                // NetworkChecker.isOnline reports true. Otherwise the scan result is dropped and
                // the views keep their previous text.
                if (ctx != null && NetworkChecker.isOnline(ctx)) {
                    updateDirInfo(dirSizeVisitor.dirInfo)
                    dirSizeVisitor.dirInfo.updatedAt = System.currentTimeMillis()
                    dirInfoCache[layerId] = dirSizeVisitor.dirInfo
                }
            }
        } else {
            // A missing or absent cache directory shows "not available" instead of counts, and the
            // delete button stays disabled.
            tilecountTV.setText(R.string.notAvailable)
            dirsizeTV.setText(R.string.notAvailable)
        }
    }

    private fun onActiveSwitchChanged(button: CompoundButton, isChecked: Boolean) {
        if (!ignoreSwitchChanges) return

        // the layer currently shown on the map cannot be deactivated
        if (!isChecked && layerId == defaultMapLayerId) {
            // Rechecks the switch without triggering this handler again, then explains why the
            // layer cannot be deactivated.
            ignoreSwitchChanges = false
            activeSwitch.isChecked = true
            ignoreSwitchChanges = true

            showDeleteConfirm()
        } else {
            // Persists the flag, and when the host is the list activity, tells it which layer
            // changed so the list can update.
            layerManager.setActive(layerId, isChecked)
            (activity as? ManageLayersListFragmentActivity)?.onLayerUpdated(layerId)
        }
    }

    private fun onOverlaySwitchChanged(button: CompoundButton, isChecked: Boolean) {
        layerManager.setOverlay(layerId, isChecked)
        (activity as? ManageLayersListFragmentActivity)?.onLayerUpdated(layerId)
    }

    private fun onLayerDirClick(view: View) {
        layerDir?.let { dir ->
            val i = Intent(activity, FileBrowseActivity::class.java)
            i.putExtra("start.dir", dir.absolutePath)
            startActivity(i)
        }
    }

    private fun onDeleteClick(view: View) {
        val dialog = AlertDialogFragment()
        val args = Bundle()
        args.putString("title", getString(R.string.delete))
        args.putString("bt.pos.txt", getString(R.string.delete))
        args.putString(
            "msg", getString(R.string.deleteCacheConfirmMsg)
        )

        dialog.arguments = args
        // Request code 123 makes onResult delete only the cache directory, not the layer record.
        dialog.setTargetFragment(this, 123)
        DialogHelper.showDialog(activity, dialog)
    }

    private fun deleteLayer() {
        CoroutineScope(Dispatchers.Main).launch {
            // Wraps the removal in a ScreenHelper.applyOrientation true/false pair, which resets
            // to false once the record is gone.
            ScreenHelper.applyOrientation(activity, true)

            // Only starts the background directory deletion here and does not wait for it, so the
            // record is removed while the files may still be deleting.
            if (layerDir?.exists() == true) {
                startDeleteTask()
            }

            withContext(Dispatchers.IO) {
                // Removes the layer record off the main thread through the repository singleton.
                LayerRepository.getInstance(requireContext()).removeLayer(layerId)
            }

            ScreenHelper.applyOrientation(activity, false)

            Toast.makeText(activity, R.string.layerDeletedMsg, Toast.LENGTH_SHORT).show()
            val activity = activity
            // The list activity is told about the deletion, while the single-details activity
            // simply closes. Any other host does neither.
            when (activity) {
                is ManageLayersListFragmentActivity -> activity.onLayerDeleted()
                is ManageLayerDetailsFragmentActivity -> activity.finish()
            }
        }
    }

    /**
     * Shows an informational message about the layer currently in use. The positive button is
     * hidden, and because no target fragment is set, no result reaches onResult.
     */
    private fun showDeleteConfirm() {
        val dialog = AlertDialogFragment()
        val args = Bundle()
        args.putString("msg", getString(R.string.currentLayerInUseMsg))
        args.putBoolean("bt.pos.visible", false)
        dialog.arguments = args
        DialogHelper.showDialog(this, dialog)
    }

    private fun startDeleteTask() {
        val act = requireActivity()
        // Removes the bulk-download entries whose tcCachePath matches this cache directory before
        // its files are deleted. layerDir must be non-null here.
        val wpDb = BulkDownloadStore.companion.getInstance(act)
        wpDb.queryIds("tcCachePath=?", arrayOf(layerDir!!.absolutePath))?.also {
            if (it.isNotEmpty()) {
                wpDb.deleteDownloads(it)
            }
        }
        val taskId = buildDeleteTaskId()
        val delTask = DirDeleteTask(act, taskId, layerDir!!)
        // Builds a notification tap intent that reopens this same activity class single-top with
        // the layer id, so the user returns to these details. FLAG_ONE_SHOT lets the intent be
        // used once.
        val detailsIntent = Intent(act.applicationContext, act.javaClass).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("layerId", layerId)
        }
        delTask.setContentIntent(
                PendingIntent.getActivity(
                        act.applicationContext,
                        0,
                        detailsIntent,
                        NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                )
        )

        // Hands the task to the runner created in onResume. When the runner is null, nothing
        // starts.
        taskRunner?.start(act, parentFragmentManager, delTask, false)
    }

    override fun onResult(requestCode: Int, data: Intent?) {
        when (requestCode) {
            // Confirmed from the options-menu delete dialog: removes the cache files and the layer
            // record.
            0 -> {
                deleteLayer()
            }
            // Confirmed from the cache delete button: the button stays disabled until taskListener
            // sees this task finish.
            123 -> {
                deleteButton.isEnabled = false
                startDeleteTask()
            }
        }
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {
    }

    override fun onNeutralClick(requestCode: Int) {}

    override fun onDismissed(requestCode: Int) {}

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            0 -> {
                // For the layer currently on the map, shows the explanation dialog instead of a
                // delete confirmation.
                if (layerId == defaultMapLayerId) {
                    showDeleteConfirm()
                } else {
                    val dialog = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", getString(R.string.deleteLayerTitle))
                    args.putString("msg", getString(R.string.deleteLayerConfirmMsg))
                    args.putString("bt.pos.txt", getString(R.string.delete))
                    dialog.arguments = args
                    dialog.setTargetFragment(this, 0)
                    DialogHelper.showDialog(activity, dialog)
                }
                true
            }
            1 -> {
                val dialog = NameInputDialog()
                val args = Bundle()
                args.putString("title", getString(R.string.renameLayerTitle))
                args.putString("name.hint", getString(R.string.name))
                // Offers the current display name as the suggestion and sends back the layer id in
                // "itemIds", which onActivityResult reads.
                args.putString("name.sug", tiledMapLayer!!.displayName(requireContext()))
                args.putLongArray("itemIds", longArrayOf(layerId))
                dialog.arguments = args

                dialog.setTargetFragment(this, 1)
                DialogHelper.showDialog(this, dialog)
                true
            }
            2 -> {
                CoroutineScope(Dispatchers.Main).launch {
                    // Item 2 walks the cache directory off the main thread to collect tile size
                    // statistics.
                    val tileSizeStats = withContext(Dispatchers.IO) {
                        val tileSizeStats = TileSizeStats()
                        FileUtils.walkFiles(layerDir, tileSizeStats)
                        tileSizeStats
                    }

                    val ctx = activity
                    // As with the size scan, the statistics dialog is shown only while the
                    // fragment is attached and NetworkChecker.isOnline is true.
                    if (ctx == null || !NetworkChecker.isOnline(ctx)) return@launch

                    val statsDialog = AlertDialogFragment()
                    val bundle = Bundle().apply {
                        putString("msg", "Average Tile Size")
                        val avgSizeStr = DistanceUnits.format(ctx, tileSizeStats.getAverageSize()).toString()
                        val minSizeStr = DistanceUnits.format(ctx, tileSizeStats.getMinSize()).toString()
                        val maxSizeStr = DistanceUnits.format(ctx, tileSizeStats.getMaxSize()).toString()
                        val fileCountStr = "\n\nTile count:     ${tileSizeStats.getFileCount()}"
                        putString(
                                "msg",
                                "Avg tile size: $avgSizeStr\nMin tile size: $minSizeStr\nMax tile size: $maxSizeStr$fileCountStr"
                        )
                    }
                    statsDialog.arguments = bundle

                    DialogHelper.showDialog(ctx, statsDialog)
                }

                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only accepted results are handled, and of those only the rename request.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            1 -> {
                if (data != null) {
                    val name = data.getStringExtra("name")
                    val ids = data.getLongArrayExtra("itemIds")
                    // Only the first returned id is updated, under the "label" column. The visible
                    // name is set even when no id came back.
                    val id = ids?.firstOrNull()
                    id?.also {
                        val values = ContentValues().apply {
                            put("label", name)
                        }
                        layerManager.update(it, values)
                    }
                    layerNameTV.text = name
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Stops receiving task events while paused. A fresh runner with the same listener is
        // created on resume.
        taskRunner?.stop()
    }

    override fun onResume() {
        super.onResume()

        taskRunner = BulkDownloadManager(requireActivity(), taskListener, null)
    }

    /**
     * A layer is deletable when it is custom or when its stored class name matches one of the
     * entries in deletableClassNames.
     */
    private fun isDeletable(info: LayerRepository.LayerInfo): Boolean {
        return info.isCustom || deletableClassNames.contains(info.className)
    }

    companion object {
        /**
         * Lives as long as the process, in memory only, and is never pruned. An entry is replaced
         * on each successful scan of its layer.
         */
        private val dirInfoCache = HashMap<Long, DirSizeInfo>()
        private val deletableClassNames = arrayListOf(
                LocalCacheLayer::class.java.name,
                "com.miberen.mapapp.OSCPTCInfo",
                "com.miberen.mapapp.OSSingleCPTCInfo"
        )
    }
}
