/*
 * Shows the live progress of a bulk map tile download and gives the user one menu action to stop
 * it or restart it. On every resume a new BulkDownloadManager is built with taskListener and this
 * fragment as listeners. When onDownloadReady fires, attachTask binds the current MapCacheTask:
 * per-tile callbacks go to bulkDownloadProgressView, and service progress is posted to the labels
 * on the main thread through rootView.post. The state field controls the single menu item, which
 * onPrepareOptionsMenu draws and onOptionsItemSelected acts on. When a task finishes, the fragment
 * opens the cached maps list and closes its host activity.
 */
package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.FileUtils

import com.miberen.mapapp.lrt.BulkDownloadManager
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.views.AdjustingTextView
import com.miberen.mapapp.views.CCirculaProgressView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CirculaProgressValueView
import com.miberen.mapapp.views.MultilineCLabel

import store.BulkDownloadStore

import com.miberen.mapapp.lrt.LongRunningTask

import java.io.File
import java.text.DecimalFormat
import java.text.NumberFormat

/**
 * Managing the download task.
 *
 */
class BulkDownloadFragment : Fragment(), BulkDownloadManager.BulkDownloadListener, TileEventListener {

    /**
     * Modes of the single menu item (id 1): STOP stops the running task, RESTART rebuilds a task
     * from its stored download record, and DISABLED greys the item out.
     */
    private enum class DownloadState {
        STOP,
        RESTART,
        DISABLED
    }

    private lateinit var rootView: View
    private lateinit var bulkDownloadProgressView: BulkDownloadProgressView
    private lateinit var tvDetails: TextView

    private lateinit var dfProgress: CCirculaProgressView
    private lateinit var dfTimeRemain: CLabel
    private lateinit var dfTilesCount: MultilineCLabel
    private lateinit var clTilesLoad: CLabel
    private lateinit var clTilesExisting: CLabel
    private lateinit var clTilesFailed: CLabel
    private lateinit var clBytesLoad: CLabel
    private lateinit var clFreeSpace: CLabel
    private lateinit var clNetSpeed: CLabel

    private lateinit var cacheRoot: File

    /**
     * Replaced in every onResume and paused in onPause, and null before the first resume, so every
     * use goes through a ?. call.
     */
    private var downloadManager: BulkDownloadManager? = null
    /**
     * Set only by attachTask; the label updates read its tile counters, bytes, speed and time
     * estimate.
     */
    private var task: MapCacheTask? = null

    private val numberFormat: DecimalFormat
    private val unitFormat = DistanceFormatter()

    /**
     * Starts at STOP; attachTask, onTaskFinished and the menu actions change it, and each change
     * is followed by invalidateOptionsMenu so onPrepareOptionsMenu redraws the item.
     */
    private var state = DownloadState.STOP
    /**
     * True until the first progress post writes the title and tile coordinates into tvDetails;
     * after that it stays false, so later posts leave tvDetails alone.
     */
    private var showingDetails = true

    private val taskListener = object : LongRunningTaskService.TaskListener {

        override fun onTaskFinished(title: String?, details: String?, finished: Boolean) {
            // Nothing is updated once the fragment is no longer attached to an activity.
            val act = activity ?: return

            task?.let {
                // This posts its label refresh before the block below, so the block runs after it;
                // with 100 of 100 the circle is first set to full.
                postProgress(100, 100, finished)
                rootView.post {
                    if (details.isNullOrBlank()) {
                        tvDetails.setText(if (finished) R.string.download_finished else R.string.download_canceled)
                    } else {
                        tvDetails.text = details
                    }

                    // A task id of -1L is never offered for restart, so the item is disabled; an
                    // unfinished task with any other id can be restarted.
                    state = if (finished || it.getTaskId() == -1L) DownloadState.DISABLED else DownloadState.RESTART
                    act.invalidateOptionsMenu()

                    if (finished) {
                        bulkDownloadProgressView.reset()
                        bulkDownloadProgressView.invalidate()
                        // The id goes in "selected_blkDlId" only when it is not -1L; the host
                        // activity is then finished, so this screen does not stay on the back
                        // stack.
                        val i = Intent(context, CachedMapsListFragmentActivity::class.java)
                        if (it.getTaskId() != -1L) i.putExtra("selected_blkDlId", it.getTaskId())
                        act.startActivity(i)
                        act.finish()
                    } else {
                        // The circle shows the real ratio in place of the 100 set above, counting
                        // cached tiles as done: 300 downloaded plus 100 cached of 1000 gives 40.0.
                        val progressVal = ((it.downloadedTileCount + it.cachedTileCount).toDouble() / it.totalTileCount.toDouble()) * 100
                        val dfProgressValueView = dfProgress.valueView as CirculaProgressValueView
                        dfProgressValueView.setCurrentProgress(progressVal)
                        dfProgressValueView.invalidate()
                    }
                }

                // Unhooks the fragment, so tile callbacks from this task no longer reach the
                // progress view.
                it.progressListener = null
            }
        }

        override fun onTaskProgress(title: String?, downloaded: Long, total: Long, message: CharSequence?) {
            // Passes finished as true, so the circle follows downloaded over total: 250 of 1000
            // gives 25.0.
            postProgress(downloaded, total, true)
        }

        override fun onTaskChanged(newTask: LongRunningTask?) {
            // A candidate that is not a MapCacheTask is ignored, and the previous task stays
            // bound.
            attachTask(newTask)
        }

        // The two Long parameters are the numerator and denominator of the percentage, not tile
        // coordinates.
        private fun postProgress(tileX: Long, tileY: Long, finished: Boolean) {
            rootView.post {
                bulkDownloadProgressView.invalidate()

                if (finished) {
                    // This is a double division, so a denominator of 0 gives NaN or infinity
                    // instead of throwing.
                    val progressVal = (tileX.toDouble() / tileY.toDouble()) * 100
                    val dfProgressValueView = dfProgress.valueView as CirculaProgressValueView
                    dfProgressValueView.setCurrentProgress(progressVal)
                    dfProgressValueView.invalidate()
                }

                task?.let {
                    // The labels are refreshed on every post, whatever the value of finished.
                    dfTimeRemain.setValue(DistanceUnits.formatDuration(it.estimateRemainingMillis(), unitFormat))
                    val dfTilesCountValueView = dfTilesCount.valueView as AdjustingTextView
                    // Two lines, done over total, with '.' as the grouping separator: 12345 done
                    // of 100000 reads "12.345" above "100.000".
                    dfTilesCountValueView.text = "${numberFormat.format(it.downloadedTileCount + it.cachedTileCount)}\n${numberFormat.format(it.totalTileCount)}"

                    val clTilesLoadValueView = clTilesLoad.valueView as AdjustingTextView
                    clTilesLoadValueView.text = "${it.downloadedTileCount}"

                    val clTilesExistingValueView = clTilesExisting.valueView as AdjustingTextView
                    clTilesExistingValueView.text = "${it.cachedTileCount}"

                    val clTilesFailedValueView = clTilesFailed.valueView as AdjustingTextView
                    clTilesFailedValueView.text = "${it.failedTileCount}"

                    clBytesLoad.setValue(DistanceUnits.formatBytes(it.bytesCached, unitFormat))
                    // Free space is measured on cacheRoot, which onCreateView must have set before
                    // the first post.
                    clFreeSpace.setValue(DistanceUnits.formatBytes(FileUtils.getFreeSpace(cacheRoot), unitFormat))
                    clNetSpeed.setValue(DistanceUnits.formatSpeed(it.averageSpeed, unitFormat))

                    if (showingDetails) {
                        tvDetails.text = "${buildTitle(it)} (${it.tileX} - ${it.tileY})"
                    }
                    showingDetails = false
                }
            }
        }
    }

    /**
     * Grouping numbers with '.' depends on the default locale returning a DecimalFormat;
     * setHasOptionsMenu makes the menu callbacks below run.
     */
    init {
        numberFormat = (NumberFormat.getInstance() as DecimalFormat).also { df ->
            // getDecimalFormatSymbols() returns a copy, so it has to be set back
            df.decimalFormatSymbols = df.decimalFormatSymbols.also { it.groupingSeparator = '.' }
        }
        setHasOptionsMenu(true)
    }

    /**
     * Returns true only for a MapCacheTask. It registers this fragment for tile callbacks and
     * replays the task's last snapshot so the progress view starts filled in. It stores the task,
     * then on the main thread resets the details text and title and sets state to STOP.
     */
    private fun attachTask(candidate: LongRunningTask?): Boolean{
        return if (candidate != null && candidate is MapCacheTask) {
            val cacheTask = candidate
            candidate.progressListener = this
            candidate.snapshot?.apply {
                // The argument order zoom, x, bytes, y, count matches onTileProgress below.
                this@BulkDownloadFragment.bulkDownloadProgressView.onTileProgress(zoom, x, bytes, y, count)
            }

            task = cacheTask
            // task was assigned just above, so task!! is non-null when this runs.
            rootView.post {
                tvDetails.setText(R.string.starting)
                activity?.title = buildTitle(task!!)
                state = DownloadState.STOP
                activity?.invalidateOptionsMenu()
            }
            true
        } else {
            false
        }
    }

    /**
     * Build the fragment title.
     */
    private fun buildTitle(cacheTask: MapCacheTask): String {
        // Returns an empty string when the fragment has no context.
        return context?.let{
            getString(R.string.bulk_download) + " " + cacheTask.tcInfo.displayName(it)
        } ?: ""
    }

    /*----------------------------------------------*
     * CacheProgressListener interface
     *----------------------------------------------*/
    override fun onTileStart(tileX: Long, tileY: Long, zoom: Int) = bulkDownloadProgressView.onTileStart(tileX, tileY, zoom)

    /**
     * Forwarded unchanged to the progress view, like the other tile callbacks.
     */
    override fun onTileProgress(zoom: Int, x: Long, bytes: Long, y: Long, count: Long) =
        bulkDownloadProgressView.onTileProgress(zoom, x, bytes, y, count)

    override fun onTileFinished(tileX: Long, tileY: Long, zoom: Int) =
        bulkDownloadProgressView.onTileFinished(tileX, tileY, zoom)

    override fun onTileError(tileX: Long, tileY: Long, zoom: Int, message: String?) =
        bulkDownloadProgressView.onTileError(tileX, tileY, zoom, message)

    /*----------------------------------------------*
     * BulkDownloadListener interface
     *----------------------------------------------*/
    override fun onDownloadReady() {
        // With no MapCacheTask to show, the user gets a toast and the host activity closes.
        if (!attachTask(downloadManager?.currentTask())) {
            Toast.makeText(activity, R.string.no_download_task, Toast.LENGTH_SHORT).show()
            activity?.finish()
        }
    }
    /*----------------------------------------------*/

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the id that onPrepareOptionsMenu and onOptionsItemSelected look up.
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.stop).setIcon(R.drawable.ic_stop_action).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = requireContext()
        // cacheRoot must be set before any progress post reads the free space from it.
        cacheRoot = AppHelper.getCacheRootDir(ctx)

        rootView = inflater.inflate(R.layout.frag_bulk_download, container, false)
        bulkDownloadProgressView = rootView.findViewById(R.id.bulk_download_progress)
        tvDetails = rootView.findViewById(R.id.tv_details)

        // Every value view is cast to a concrete view type; a layout giving a different type would
        // throw ClassCastException here.
        dfProgress = rootView.findViewById<CCirculaProgressView>(R.id.df_progress).also { dfProgress ->
            dfProgress.unitView?.text = "%"
            dfProgress.valueView.apply {
                this as CirculaProgressValueView
                setColorRemain(ContextCompat.getColor(ctx, R.color.progress_remain))
            }

        }

        dfTimeRemain = rootView.findViewById<CLabel>(R.id.df_time_remain).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        dfTilesCount = rootView.findViewById<MultilineCLabel>(R.id.df_tiles_count).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        clTilesLoad = rootView.findViewById<CLabel>(R.id.cl_tiles_load).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        clTilesExisting = rootView.findViewById<CLabel>(R.id.cl_tiles_existing).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        clTilesFailed = rootView.findViewById<CLabel>(R.id.cl_tiles_failed).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        clBytesLoad = rootView.findViewById<CLabel>(R.id.cl_bytes_load).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        clFreeSpace = rootView.findViewById<CLabel>(R.id.cl_free_space).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        clNetSpeed = rootView.findViewById<CLabel>(R.id.cl_net_speed).also {
            it.valueView.apply {
                this as AdjustingTextView
                typeface = Typeface.DEFAULT_BOLD
            }
        }

        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        // The screen stays on unless the preference has been set to false; a missing preference
        // counts as true.
        if (prefs.getBoolean("cb_keep_display_active", true)) {
            rootView.keepScreenOn = true
        }

        return rootView
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            1 -> {
                when (state) {
                    DownloadState.STOP -> {
                        (downloadManager?.currentTask() as? MapCacheTask)?.let { cacheTask ->
                            cacheTask.stop()
                            // After a stop, RESTART is offered only if the task id is not -1L;
                            // otherwise the item is disabled.
                            state = if (cacheTask.getTaskId() != -1L) DownloadState.RESTART else DownloadState.DISABLED
                            activity?.invalidateOptionsMenu()
                        }
                    }
                    // Reloads the stored download by the current task id. From its layer, bbox,
                    // zoom range and id it builds a new MapCacheTask and hands that task to the
                    // manager.
                    DownloadState.RESTART -> {
                        activity?.apply {
                            task?.let { t ->
                                val taskId = t.getTaskId()
                                val blkDlStore = BulkDownloadStore.companion.getInstance(this)
                                var wasCanceledOrRestarted = false

                                blkDlStore.getDownload(taskId)?.also { btci ->
                                    val layer = blkDlStore.getTileCacheInfo(this, btci)
                                    // With no layer info, a toast is shown and state stays
                                    // RESTART, so the user can try again.
                                    if (layer == null) {
                                        Toast.makeText(activity, "tcInfo is null!", Toast.LENGTH_SHORT).show()
                                    } else {
                                        val newTask = MapCacheTask(this, layer, btci.bbox!!, btci.fromZoom, btci.toZoom, 1.0f, btci.id)
                                        downloadManager?.let {
                                            // If start returns -1, state is left unchanged; any
                                            // other result, or a null manager, disables the item
                                            // below.
                                            wasCanceledOrRestarted = it.start(this@apply, parentFragmentManager, newTask) == -1
                                        }
                                        if (!wasCanceledOrRestarted) {
                                            state = DownloadState.DISABLED
                                            this@apply.invalidateOptionsMenu()
                                        }
                                    }
                                }

                            }//task != null
                        }
                    }//DownloadState.RESTART
                    else -> {}
                }
                // Item 1 is always reported as handled, even when the state is DISABLED or nothing
                // was done.
                return true
            }
            else -> return false
        }
    }

    override fun onPause() {
        super.onPause()
        // The paused manager is not reused, because onResume creates a new one.
        downloadManager?.pause()
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        // findItem(1) finds the item that onCreateOptionsMenu added.
        val m1 = menu.findItem(1)

        when (state) {
            DownloadState.STOP -> {
                m1.setIcon(R.drawable.ic_stop)
                m1.setTitle(R.string.stop)
            }
            DownloadState.RESTART -> {
                m1.setIcon(R.drawable.ic_restart)
                m1.setTitle(R.string.restart)
            }
            DownloadState.DISABLED -> {
                m1.setIcon(R.drawable.ic_stop_disabled)
                // DISABLED keeps the item's previous title and only swaps the icon and disables
                // it.
                m1.isEnabled = false
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The new manager reports to taskListener for task events and to this fragment for
        // onDownloadReady, which then attaches the current task.
        downloadManager = BulkDownloadManager( requireActivity(), taskListener, this)
    }

    companion object
}
