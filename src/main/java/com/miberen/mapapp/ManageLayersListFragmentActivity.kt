/*
 * Shows the list of layers through a ManageLayersListFragment and opens a selected layer in one of
 * two ways: in a detail pane when the layout has detailContainer, or otherwise in
 * ManageLayerDetailsFragmentActivity. The filter flows in a loop: the menu item or the filter text
 * opens a multi-choice dialog, onMultiChoiceResult builds a Filter from the answer and applies it,
 * and the hint and menu icon are refreshed. Other menu actions scan, list or clear the cache on
 * background threads through coroutines and a BulkDownloadManager. That manager exists only
 * between onResume and onPause, so tasks start only while the activity is resumed.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.StatFs
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.AlertDialogFragment
import app.dialogs.ChoiceResultListener
import app.dialogs.MultiChoiceDialogFragment
import geo.ActivityResultHelper
import app.geo.CancellableTask
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.DistanceUnits
import app.geo.FileUtils
import app.geo.Logger
import app.geo.UndoHintHelper
import com.miberen.mapapp.lrt.BulkDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.io.IOException
import tasks.CacheClearTask
import com.miberen.mapapp.lrt.FindFilesTask
import waypoints.LayerRepository

/**
 * An activity displaying a list of layers.
 */
class ManageLayersListFragmentActivity : AppCompatActivity(), ManageLayersListFragment.Listener,
    ChoiceResultListener, AlertDialogFragment.Callback {

    /**
     * Request codes are sent to dialogs as "action" and matched again in onResult and
     * onMultiChoiceResult, so each code must stay distinct.
     */
    companion object {
        private const val DLG_FILTER = 1
        private const val DLG_CACHE_STATS = 134
    }

    private lateinit var listFragment: ManageLayersListFragment
    /**
     * Set in onCreate when the layout holds detailContainer. onLayerSelected and closeDetailPane
     * use it to choose between swapping a fragment and starting an activity.
     */
    private var hasDetailPane = false
    private lateinit var filterTV: TextView
    /**
     * Looked up only in two-pane layouts and null otherwise, which is why every use goes through
     * ?.
     */
    private var noteView: TextView? = null
    /**
     * Recreated in each onResume and stopped in onPause. While it is null, the ?. calls start no
     * task.
     */
    private var downloadManager: BulkDownloadManager? = null
    /**
     * Kept from the last cache scan so that, when the cache dialog returns DLG_CACHE_STATS,
     * onResult knows which directory to clear.
     */
    private var cacheStats: CacheStats? = null
    /**
     * A message to show once fragments resume; onResumeFragments shows it and resets it to null so
     * it appears a single time.
     */
    private var pendingMessage: String? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.manageLayersList)

        // The cast throws if the layout's listFragment is not a ManageLayersListFragment. Every
        // later use relies on this lateinit being set here.
        listFragment = supportFragmentManager.findFragmentById(R.id.listFragment) as ManageLayersListFragment

        filterTV = findViewById(R.id.filterText)
        filterTV.setOnClickListener { showFilterDialog() }

        supportActionBar?.apply {
            setDisplayShowTitleEnabled(true)
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // The detail container exists only in the two-pane layout, so its presence decides the
        // mode.
        if (findViewById<View?>(R.id.detailContainer) != null) {
            hasDetailPane = true
            noteView = findViewById(R.id.noteText)
            // Keeps the note hidden across recreation. onSaveInstanceState writes this key only
            // when the note was gone.
            if (savedInstanceState?.containsKey("ntmtv.hdn") == true) {
                noteView?.visibility = View.GONE
            }
        }

        // Runs only on first creation, so after a rotation the restored detail fragment is not
        // replaced again. The 0 default is never used because hasExtra is checked first.
        if (savedInstanceState == null && intent != null && intent.hasExtra("layerId"))
            onLayerSelected(intent.getLongExtra("layerId", 0L))
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // These numeric ids must match the branches of onOptionsItemSelected. Id 10 is also looked
        // up in onPrepareOptionsMenu to swap its icon.
        menu.add(0, 10, 0, R.string.filter).setIcon(R.drawable.filterInactive)
            .setCheckable(true)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 2300, 0, R.string.help).setIcon(R.drawable.help)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(0, 20, 0, R.string.compareMaps).setIcon(R.drawable.refresh)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // The storage-management intent action is only available from API 25 (N_MR1), so the item
        // is added only on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            menu.add(0, 17, 0, R.string.manageStorage)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return true
    }

    private fun showFilterDialog() {
        val fragment = MultiChoiceDialogFragment()
        val args = Bundle()
        args.putInt("action", DLG_FILTER)
        args.putString("title", getString(R.string.filter))
        args.putStringArray(
            "slct.arr", arrayOf(
                getString(R.string.firstFilterOption),
                getString(R.string.secondFilterOption),
                getString(R.string.thirdFilterOption)
            )
        )

        // All boxes start unchecked when there is no current filter. Otherwise first, second and
        // third prefill them, in the same order as the three option strings.
        val states = booleanArrayOf(false, false, false)
        listFragment.currentFilter()?.apply {
            states[0] = first
            states[1] = second
            states[2] = third
        }

        // The dialog reads these keys, and its answer comes back through onMultiChoiceResult with
        // DLG_FILTER.
        args.putBooleanArray("slct.states.arr", states)
        args.putString("bt.pos.txt", getString(R.string.applyFilterButton))
        fragment.arguments = args
        DialogHelper.show(this, fragment)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                finish()
                return true
            }
            10 -> {
                showFilterDialog()
                return true
            }
            20 -> {
                startActivity(Intent(this, CompareMapsActivity::class.java))
                return true
            }
            17 -> {
                // startActivity throws when no app handles the action. The error is then shown as
                // a toast and logged instead of crashing.
                try {
                    val storageIntent = Intent("android.os.storage.action.MANAGE_STORAGE")
                    startActivity(storageIntent)
                } catch (e: Exception) {
                    Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT).show()
                    Logger.error(e)
                }
                return true
            }
            2300 -> {
                DialogHelper.show(this, HelpDialogFragment())
                return true
            }
            14 -> {
                // The scope runs on Main so the dialog is built on the UI thread, while the file
                // walk runs inside withContext on IO.
                CoroutineScope(Dispatchers.Main).launch {
                    var err: Exception? = null
                    val res = withContext(Dispatchers.IO) {
                        val dirRoot = UnitConverter.getCacheRootDir(this@ManageLayersListFragmentActivity)
                        // With a cache root of /x, the directory scanned is /x/tilecache.
                        val tcdir = File(dirRoot, "tilecache/")

                        CacheStats(tcdir).apply {
                            try {
                                val counter = object : CancellableTask {
                                    private var _isCancelled = false

                                    // walkFiles hands over each file it finds. For example, two
                                    // files of 100 and 250 bytes give count 2 and size 350.
                                    override fun deliver(result: Any?) {
                                        ++count
                                        size += (result as File).length()
                                    }

                                    override fun isCancelled(): Boolean = _isCancelled

                                }
                                FileUtils.walkFiles(tcdir, counter)
                            } catch (e: Exception) {
                                err = e
                            }
                        }
                    }

                    // Stored for onResult, which clears this same directory if the user confirms.
                    cacheStats = res

                    val fragment = AlertDialogFragment()
                    val args = Bundle()
                    val ctx = this@ManageLayersListFragmentActivity
                    args.putString("title", ctx.getString(R.string.cacheDirectory))
                    args.putString("bt.pos.txt", ctx.getString(R.string.positiveButton))
                    res.apply {
                        args.putString("msg", "The directory $file contains $count files (${DistanceUnits.formatSize(ctx, size)})\n${ctx.getString(R.string.cacheDirectory)}")
                    }
                    // Pressing the positive button returns this code to onResult, which starts the
                    // clearing task.
                    args.putInt("action", DLG_CACHE_STATS)
                    fragment.arguments = args
                    DialogHelper.show(ctx.supportFragmentManager, fragment)
                }

                return true
            }
            15 -> {
                // Searches the cache root for files whose names end with "_". Branch 16 does the
                // same for folders. Nothing starts while downloadManager is null.
                val rootDir = UnitConverter.getCacheRootDir(this)
                downloadManager?.startTask(
                    this, supportFragmentManager,
                    FindFilesTask(this, rootDir, FindFilesTask.TargetType.FILE, FindFilesTask.MatchMode.ENDSWITH, "_")
                )
                return true
            }
            16 -> {
                val rootDir = UnitConverter.getCacheRootDir(this)
                downloadManager?.startTask(
                    this, supportFragmentManager, FindFilesTask(
                        this, rootDir, FindFilesTask.TargetType.FOLDER, FindFilesTask.MatchMode.ENDSWITH, "_"
                    )
                )
                return true
            }
            11 -> {
                val b = AlertDialog.Builder(this)
                b.setMessage("Really reset the layers? You will loose all changes you have made.")
                b.setPositiveButton(R.string.reset) { _, _ ->
                }
                b.setNegativeButton(android.R.string.cancel, null)
                b.create().show()
                return true
            }
            18 -> {
                // copies the layers database to the emulator's shared folder
                try {
                    val f = applicationContext.getDatabasePath("layers.db")
                    val fe = File("/mnt/shared/genymotion_shared")
                    // The copy happens only when the shared folder exists. An IOException is only
                    // logged.
                    if (fe.exists()) {
                        FileUtils.copyInto(f, fe)
                    }
                } catch (e: IOException) {
                    Logger.error(e)
                }

                return true
            }
            12 -> {
                val layerRepository = LayerRepository.getInstance(this)
                val dir = UnitConverter.getCacheRootDir(this)
                CoroutineScope(Dispatchers.Main).launch {
                    val info = withContext(Dispatchers.IO) {
                        val versionInfo = layerRepository.getVersionInfo()!!
                        StorageInfo(versionInfo).apply {
                            val absolutePath = dir.absolutePath
                            val stat = StatFs(absolutePath)
                            // Free space is the block size times the free block count, for example
                            // 4096 × 1000 = 4,096,000 bytes.
                            freeBytes = stat.blockSize.toLong() * stat.freeBlocks
                            this.dir = dir
                        }
                    }

                    val builder = AlertDialog.Builder(this@ManageLayersListFragmentActivity)
                    val view = layoutInflater.inflate(R.layout.storageInfo, null)
                    // The version number and the formatted timestamp fill the first two fields,
                    // and the cache path and free space fill the other two.
                    view.findViewById<TextView>(R.id.tileCountText).text = info.versionInfo.version().toString()
                    view.findViewById<TextView>(R.id.dirSizeText).text =
                        DateFormatHelper.DurationFormatter.format(info.versionInfo.timestamp())
                    view.findViewById<TextView>(R.id.dirPathText).text = info.dir!!.absolutePath
                    view.findViewById<TextView>(R.id.freeSpaceText).text =
                        DistanceUnits.formatSize(this@ManageLayersListFragmentActivity, info.freeBytes)
                    builder.setView(view)
                    builder.setPositiveButton(android.R.string.ok, null)
                    builder.create().show()
                }

                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    public override fun onPause() {
        super.onPause()
        // Stops running work while paused; onResume builds a fresh manager.
        downloadManager?.stop()
    }

    public override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // The icon shows whether the current filter is active. It is re-evaluated after
        // invalidateOptionsMenu in showFilterHint and hideFilterHint.
        val favoriteItem = menu.findItem(10)
        favoriteItem.setIcon(
            if (listFragment.currentFilter()?.isActive() == true) R.drawable.filterActive else R.drawable.filterInactive
        )

        return super.onPrepareOptionsMenu(menu)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ActivityResultHelper.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // The helper sees the result before the superclass passes it on to fragments.
        ActivityResultHelper.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onResult(requestCode: Int, data: Intent?) {
        when (requestCode) {
            DLG_CACHE_STATS -> {
                // Acts only when a scan has finished and set cacheStats; other request codes are
                // ignored.
                cacheStats?.apply {
                    clearCacheDir(file)
                }
            }
        }
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {

    }

    override fun onNeutralClick(requestCode: Int) {

    }

    override fun onDismissed(requestCode: Int) {

    }

    override fun onMultiChoiceResult(requestCode: Int, selected: IntArray) {
        when (requestCode) {
            DLG_FILTER -> {
                // Each flag is true when its index was selected. For example, selected [0, 2] sets
                // first and third.
                val filter = ManageLayersListFragment.Filter().apply {
                    first = MultiChoiceDialogFragment.contains(selected, 0)
                    second = MultiChoiceDialogFragment.contains(selected, 1)
                    third = MultiChoiceDialogFragment.contains(selected, 2)
                }

                // The text is rewritten only for an active filter. Otherwise the hint is hidden
                // and the old text stays.
                if (filter.isActive()) {
                    filterTV.text = filter.describe(this)
                    showFilterHint()
                } else {
                    hideFilterHint()
                }

                // The filter is applied in both cases, so unchecking every box gives the list an
                // inactive filter.
                listFragment.applyFilter(filter)
            }
        }
    }

    public override fun onResume() {
        super.onResume()
        downloadManager = BulkDownloadManager(this)
    }

    /** Back from a layer's details on their own screen: the list shows the layer as renamed or deleted there. */
    override fun onRestart() {
        super.onRestart()
        listFragment.reload()
    }

    override fun onResumeFragments() {
        super.onResumeFragments()

        // Inside apply, this is the message string, so the activity has to be named explicitly.
        pendingMessage?.apply {
            DialogHelper.showMessage(this@ManageLayersListFragmentActivity, this)
            pendingMessage = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The flag is written only when the note is hidden; onCreate reads it back.
        noteView?.takeIf { it.visibility == View.GONE }
            ?.apply { outState.putBoolean("ntmtv.hdn", true) }
    }

    fun selectLayer(layerId: Long) {
        // Only moves the list's selection; unlike onLayerSelected, it opens no details.
        listFragment.setSelectedLayer(layerId)
    }

    override fun onLayerSelected(layerId: Long) {
        // In two-pane mode the detail fragment is replaced and the note hidden. In single-pane
        // mode a separate details activity is started.
        if (hasDetailPane) {
            noteView?.visibility = View.GONE
            supportFragmentManager.beginTransaction()
                .replace(R.id.detailContainer, LayerDetailsFragment().apply {
                    arguments = Bundle().apply {
                        putLong("layerId", layerId)
                    }
                })
                .commit()
        } else {
            startActivity(
                Intent(this, ManageLayerDetailsFragmentActivity::class.java)
                    .putExtra("layerId", layerId)
            )
            // Called right after startActivity so the custom enter and exit animations apply to
            // that transition.
            overridePendingTransition(R.anim.enter, R.anim.exit)
        }
    }

    private fun showFilterHint() {
        UndoHintHelper.show(this, filterTV)
        // Makes onPrepareOptionsMenu run again so the filter icon matches the new state.
        invalidateOptionsMenu()
    }

    private fun hideFilterHint() {
        UndoHintHelper.hide(this, filterTV)
        invalidateOptionsMenu()
    }

    private fun clearCacheDir(file: File) {
        downloadManager?.start(
            this,
            supportFragmentManager,
            CacheClearTask(this, file),
            false
        )
    }

    fun closeDetailPane() {
        // Does nothing in single-pane mode. Otherwise it shows the note again and removes whatever
        // fragment fills the detail container.
        if (hasDetailPane) {
            noteView?.visibility = View.VISIBLE
            supportFragmentManager.findFragmentById(R.id.detailContainer)?.apply {
                supportFragmentManager.beginTransaction().remove(this).commit()
            }
        }
    }

    /**
     * Filled on the IO thread during the walk, then read on Main after withContext returns it.
     */
    private class CacheStats(val file: File) {
        var count: Int = 0
        var size: Long = 0L
    }

    /**
     * freeBytes and dir are set in apply on the IO thread before the dialog reads them.
     */
    private class StorageInfo(val versionInfo: LayerRepository.VersionInfo) {
        var freeBytes = 0L
        var dir: File? = null
    }

    /** A layer's settings changed in the details: the list shows it anew. */
    fun onLayerUpdated(layerId: Long) {
        // Reloads first so that the selection lands on the refreshed list.
        listFragment.reload()
        listFragment.setSelectedLayer(layerId)
    }

    /** The layer shown in the details pane was deleted. */
    fun onLayerDeleted() {
        // Closes the pane before reloading so that the deleted layer's details are no longer
        // shown.
        closeDetailPane()
        listFragment.reload()
    }
}
