/*
 * Displays waypoints and folders in a selectable RecyclerView list, and leaves data, sorting,
 * folder navigation and selection state to WaypointListViewModel. Each emission of itemsLiveData
 * refreshes the options menu and builds a fresh WaypointAdapter. Selection changes go from the
 * adapter's listener into the view model, whose selectionSummaryData then starts, retitles or ends
 * a contextual action mode. Action-mode commands read the selected ids from the view model, and
 * the adapter binds rows while loading photo thumbnails off the main thread. The sort order is
 * written to preferences on pause and read back on create.
 */
package com.miberen.mapapp.lists

import android.app.ActivityOptions
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.collection.LongSparseArray
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.AddWaypointFromCoordinatesActivity
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.DimensionHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.EditWaypointActivity
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.TrackingHelper
import com.miberen.mapapp.WaypointDetailsActivity
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.geo.BitmapLruCache
import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.Logger
import app.geo.navigateTo
import app.geo.showInMaps
import app.geo.PhotoHelper
import app.geo.setStringOrHide
import java.io.File
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Waypoint
import waypoints.WaypointRepository

/**
 * Shows a list of waypoints.
 */
class WaypointListActivity : BaseListActivity() {

    /**
     * Owns the list data, the current folder, the sort order and the selection, so these outlive
     * activity recreation.
     */
    private val viewModel: WaypointListViewModel by viewModels()

    override val listViewModel: BaseListViewModel<*>
        get() = viewModel

    override val layoutId: Int = 0

    override fun onItemClick(id: Long) {
        listViewModel.openFolder(id)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Reads the same key that onPause writes, so the sort order chosen in one session is
        // restored in the next; a null result keeps the view model's default.
        getSavedSortOrder("wpListSortOrder")?.let {
            viewModel.sortOrder = it
        }

        // Every new list replaces the whole adapter rather than updating it. invalidateOptionsMenu
        // makes onPrepareOptionsMenu run again so "measure all" follows whether the list is empty.
        viewModel.itemsLiveData.observe(this) { items ->
            invalidateOptionsMenu()
            setupAdapter(items)
        }
        // A non-null summary reuses the running action mode or starts one, so repeated selection
        // changes never stack several modes. Null ends the mode and clears the reference so the
        // next selection starts a new one.
        viewModel.selectionSummaryData.observe(this) {
            if (it != null) {
                actionMode = actionMode ?: startSupportActionMode(ActionModeCallback())
                actionMode?.title = it
                actionMode?.invalidate()
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    /**
     * The menu order values 1 and 6 place "add" before "measure all" among the items the base
     * class adds.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, ADD_ITEM, 1, R.string.add).setIcon(R.drawable.ic_add).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_IF_ROOM
        )
        menu.add(Menu.NONE, ACTION_MEASURE_ALL, 6, R.string.measure_all).setShowAsAction(
            MenuItem.SHOW_AS_ACTION_NEVER
        )

        return super.onCreateOptionsMenu(menu)
    }

    override fun onResume() {
        super.onResume()
        // Reloads on every resume so edits made in other screens show up when the user returns.
        viewModel.updateItems()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            ADD_ITEM -> {
                val intent = Intent(this, AddWaypointFromCoordinatesActivity::class.java)
                // Only when a folder is open is its id passed to the add screen; at the top level
                // no folderId extra is sent.
                viewModel.currentFolder?.let { folder ->
                    intent.putExtra("folderId", folder.id)
                }
                startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(this).toBundle())
                true
            }
            ACTION_MEASURE_ALL -> {
                viewModel.measureAll()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Stores the enum ordinal, so reordering the sort-order enum would change what a saved
        // value restores to.
        getPreferences(Context.MODE_PRIVATE).edit()?.apply {
            putInt("wpListSortOrder", viewModel.sortOrder.ordinal)
            apply()
        }
    }

    override fun onDestroy() {
        // Detaching the adapter stops its pending thumbnail loads.
        getRecyclerView().adapter = null
        super.onDestroy()
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        menu.findItem(133).isVisible = viewModel.hasLocation()
        // Hidden both while items are still null and when the list is empty.
        menu.findItem(ACTION_MEASURE_ALL).isVisible = viewModel.itemsLiveData.value?.isNotEmpty() == true
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * Called for each list emission; a new adapter built this way starts with empty per-adapter
     * caches. Assigning it to the RecyclerView detaches the previous adapter, which cancels that
     * adapter's coroutine scope.
     */
    private fun setupAdapter(list: List<Waypoint>) {
        val listener = object : SelectableListAdapter.SelectionListener<Waypoint> {
            override fun isClickBlocked(clickedItem: Waypoint): Boolean = false

            override fun onItemClicked(id: Long) {
                // An id that is no longer in the view model's items is ignored. A folder is
                // entered in place, while a plain waypoint opens its details screen.
                viewModel.findItemById(id)?.let { wp ->
                    if (wp.isFolder) {
                        viewModel.enterFolder(wp)
                    } else {
                        val editIntent = Intent(this@WaypointListActivity, WaypointDetailsActivity::class.java)
                        editIntent.putExtra("wp.id", wp.id)
                        startActivity(editIntent)
                    }
                }
            }

            override fun onSelectionChanged(checkedIDs: Set<Long>, item: Waypoint?) {
                viewModel.selectionChanged(checkedIDs, item)
                // Makes onPrepareActionMode run again so the enabled items match the new selection
                // size.
                actionMode?.invalidate()
            }
        }
        prepareRecyclerView()
        val rv = getRecyclerView()
        // The view model's checked ids are handed over as the initial selection, so a list refresh
        // does not drop what the user had selected.
        val adapter = WaypointAdapter(this, viewModel, list, listener, viewModel.checkedIds)
        adapter.selectionMode = SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode
        adapter.clearOnSelect = true
        rv.adapter = adapter
        updateEmptyView()
    }

    /**
     * Holds a row's views. The icon is not switched here: it is passed separately to
     * bindSelectable.
     */
    private class WaypointViewHolder(itemView: View) : CheckableViewHolder(itemView) {
        val iconView: SelectableImageView =
            itemView.findViewById(R.id.icon)
        val typeView: TextView = itemView.findViewById(R.id.type)
        val nameView: TextView = itemView.findViewById(R.id.name)
        val statusView: TextView = itemView.findViewById(R.id.status)
        val timeView: TextView = itemView.findViewById(R.id.time)
        val subtitleView: TextView = itemView.findViewById(R.id.subtitle)
        val distanceView: TextView = itemView.findViewById(R.id.distance)

        /**
         * Sets the selected state on every text view so that state-dependent styling on them
         * follows the row's checked state.
         */
        override fun onCheckedChanged(checked: Boolean) {
            typeView.isSelected = checked
            nameView.isSelected = checked
            statusView.isSelected = checked
            timeView.isSelected = checked
            subtitleView.isSelected = checked
            distanceView.isSelected = checked
        }
    }

    private class WaypointAdapter(
        ctx: Context,
        private val viewModel: BaseListViewModel<*>,
        waypoints: List<Waypoint>,
        selectionChangeListener: SelectableListAdapter.SelectionListener<Waypoint>,
        selected: Set<Long>?
    ) : SelectableListAdapter<Waypoint>(ctx, waypoints, selectionChangeListener, selected) {

        /**
         * Each of these helpers and caches lives only as long as one adapter, that is, until the
         * next list emission.
         */
        private val iconProvider = MapIcons(ctx)
        private val distanceFormatter = DistanceFormatter()
        /**
         * Despite its name, this maps waypoint ids to formatted coordinate text, so the formatter
         * runs once per waypoint for each adapter.
         */
        private val thumbnailCache = LongSparseArray<String>()
        private val textFormatter = CoordFormatProvider.createFromDefaultPrefs(ctx)
        private val photoRepository = WaypointRepository.getInstance(ctx)
        /**
         * Main dispatcher so results can touch the cache and notify the adapter directly; only the
         * decode is moved to IO.
         */
        private val scope = CoroutineScope(Dispatchers.Main)
        /**
         * Ids whose thumbnails are being decoded; bindPhoto checks it so rebinding a row does not
         * start a second load for the same waypoint.
         */
        private val pendingIds = HashSet<Long>()

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
            val layoutId = R.layout.waypoint_list_item
            val view = inflater.inflate(layoutId, parent, false)
            return WaypointViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            bindItem(holder as WaypointViewHolder, i)
        }

        override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
            super.onDetachedFromRecyclerView(recyclerView)
            scope.cancel()
        }

        private fun loadThumbnail(
            context: Context,
            id: Long,
            position: Int,
            file: File,
            cache: BitmapLruCache
        ) {
            // Marked pending before the coroutine is launched, so a bind that happens before the
            // load finishes already sees the id.
            synchronized(pendingIds) {
                pendingIds.add(id)
            }
            scope.launch {
                val bitmap = withContext(Dispatchers.IO) {
                    PhotoHelper.getThumbnail(
                        context,
                        file,
                        "thumb_wp_",
                        DimensionHelper.getPixelSize(context)
                    )
                }
                // After a successful decode, caching the bitmap and then notifying makes the row
                // rebind, and bindPhoto then finds the bitmap. A null result caches nothing, and
                // once the id is removed below, the next bind tries again.
                if (bitmap != null) {
                    cache.put(id.toString(), bitmap)
                    notifyItemChanged(position)
                }
                synchronized(pendingIds) {
                    pendingIds.remove(id)
                }
            }
        }

        /**
         * Returns true only when a cached thumbnail was placed in view. It returns false while a
         * load is pending, when there are no photos, when the first photo's file is missing, or
         * when a load has just been started, so the caller shows the type icon instead.
         */
        private fun bindPhoto(wp: Waypoint, view: ImageView, position: Int): Boolean {
            var containsPhoto = false

            val skipPhotoHandling = pendingIds.contains(wp.id)
            if (!skipPhotoHandling) {
                val photos = photoRepository.getPhotos(wp.id)
                if (photos.isNotEmpty()) {
                    val photo = photos.first()
                    val photoFile = File(photo.filePath)
                    Logger.i("${wp.name} : containsPhoto $photoFile")
                    if (photoFile.exists()) {
                        // This is the shared thumbnail cache, keyed by the waypoint id as a
                        // string; it lives on the view model, so entries outlast individual
                        // adapters.
                        val cache = viewModel.databaseHelper
                        val bitmap = cache[wp.id.toString()]

                        if (bitmap == null) {
                            view.tag = wp.id
                            loadThumbnail(context, wp.id, position, photoFile, cache)
                        } else {
                            containsPhoto = true
                            view.setImageBitmap(bitmap)
                        }
                    }
                }
            }
            return containsPhoto
        }

        /**
         * Every visibility is set on each bind because ViewHolders are recycled, and a row must
         * not keep a view state left over from another waypoint.
         */
        private fun bindItem(holder: WaypointViewHolder, i: Int) {
            val wp = items[i]
            val isFolder = wp.isFolder

            if (isFolder) {
                holder.iconView.setImageResource(R.drawable.ic_folder)
                holder.timeView.visibility = View.GONE
                holder.subtitleView.visibility = View.GONE
                holder.distanceView.visibility = View.GONE
            } else {
                // A missing or not-yet-loaded photo falls back to the icon matched by wp.iconId.
                if (!bindPhoto(wp, holder.iconView.imageView, i)) {
                    iconProvider.getIcon(wp.iconId)?.let {
                        holder.iconView.setImageResource(it.resId)
                    }
                }
            }

            // typeView shows the formatted time, and timeView below carries the distance line, for
            // example "Distance: 1.2 km" built from the distance string resource.
            holder.typeView.text = DateFormatHelper.format(wp.time)
            holder.nameView.text = wp.name
            holder.statusView.setStringOrHide(wp.description)

            if (!isFolder && wp.hasDistance()) {
                holder.timeView.text =
                    StringBuilder(context.getString(R.string.distance)).append(": ")
                        .append(
                            DistanceUnits.convert(wp.distance, distanceFormatter).format(context)
                        )
                holder.timeView.visibility = View.VISIBLE
            } else {
                holder.timeView.visibility = View.GONE
            }

            // Folders show no coordinate subtitle; for waypoints the formatted coordinate is
            // computed on the first bind and read from thumbnailCache after that.
            if (!isFolder) {
                if (thumbnailCache[wp.id] == null) {
                    val coordWithRef = textFormatter.formatCoordinateWithContext(context, wp)
                    thumbnailCache.put(wp.id, coordWithRef)
                }
                holder.subtitleView.text = thumbnailCache[wp.id]
                holder.subtitleView.visibility = View.VISIBLE
            } else {
                holder.subtitleView.visibility = View.GONE
            }

            // A "dist" extra on the waypoint becomes a third, separate distance line.
            if (wp.hasExtra("dist")) {
                val distVal = wp.getExtra("dist") as Double
                holder.distanceView.text =
                    DistanceUnits.toUnits(distVal, distanceFormatter).format(context)
                holder.distanceView.visibility = View.VISIBLE
            } else {
                holder.distanceView.visibility = View.GONE
            }

            // Applies this row's checked state from the adapter's selection, using the icon view
            // as the selectable image.
            bindSelectable(holder, wp.id, i, holder.iconView)
        }
    }

    override fun viewWaypointsOnMap() {
        // With nothing selected this does nothing; otherwise all selected ids go to the map
        // activity that ServiceLocator provides, with an extra telling it to show waypoints.
        val ids = viewModel.selectedItemIds
        if (ids.isNotEmpty()) {
            val serviceLocator = ServiceLocator.getInstance(this)

            val intent = Intent(this, serviceLocator.mapActivityClass)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            intent.putExtra("wps_ids", ids.toLongArray())
            startActivity(intent)
        }
    }

    private inner class ActionModeCallback(title: String? = null) :
        ListActionModeCallback(this@WaypointListActivity, getRecyclerView(), title) {

        /**
         * Adds the "new based on" entry to the base callback's list, under ACTION_EDIT_BASED.
         */
        override val items: List<ActionItem> = listOf(
            ActionItem(ACTION_EDIT_BASED, R.string.new_based_on)
        )

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(actionMode, menu)
            // IDs 200 to 202 and ACTION_MEASURE_TO_NEXT must stay distinct from each other and
            // from the base callback's item IDs, because onActionItemClicked dispatches on them.
            menu.add(0, 200, 0, R.string.navigate)
                .setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM
                )
            menu.add(0, 201, 0, R.string.view_on_map).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, 202, 0, R.string.navigate_to).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(0, ACTION_MEASURE_TO_NEXT, 0, R.string.measure).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            val size = viewModel.selectedItemIds.size
            // Navigate, view on map, navigate to and "new based on" act on the first selected id, so
            // they are enabled only for exactly one selection.
            val enabled = size == 1
            menu.findItem(200)?.isEnabled = enabled
            menu.findItem(201).isEnabled = enabled
            menu.findItem(202).isEnabled = enabled
            menu.findItem(ACTION_EDIT_BASED).isEnabled = enabled
            // Measuring is offered only for a pair of waypoints, for example two selected gives a
            // visible item and three hides it.
            menu.findItem(ACTION_MEASURE_TO_NEXT)?.isVisible = viewModel.selectedItemIds.size == 2
            return super.onPrepareActionMode(actionMode, menu)
        }

        override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
            return when (menuItem.itemId) {
                ACTION_EDIT_BASED -> {
                    // Opens the add screen with the first selected waypoint's id under wp.id; with
                    // an empty selection nothing starts.
                    viewModel.selectedItemIds.firstOrNull()?.let {
                        val intent = Intent(this@WaypointListActivity, AddWaypointFromCoordinatesActivity::class.java)
                        intent.putExtra("wp.id", it)
                        startActivity(intent)
                    }
                    true
                }
                ACTION_MEASURE_TO_NEXT -> {
                    measureWaypoints()
                    true
                }
                200 -> {
                    navigateToWaypoint()
                    true
                }
                201 -> {
                    shareWaypoint()
                    true
                }
                202 -> {
                    openOnMap()
                    true
                }
                else -> super.onActionItemClicked(actionMode, menuItem)
            }
        }

        private fun openOnMap() {
            viewModel.findItemById(viewModel.selectedItemIds.first())?.let {
                it.navigateTo(this@WaypointListActivity)
            }
        }

        private fun navigateToWaypoint() {
            // Needs a connected tracking service; without one the command does nothing. The
            // activity finishes only when startTrackingAt reports success.
            val binder = trackingServiceConnection?.getService()
            if (binder != null) {
                viewModel.findItemById(viewModel.selectedItemIds.first())?.let { wp ->
                    if (TrackingHelper.startTrackingAt(
                            this@WaypointListActivity,
                            binder,
                            wp
                        )
                    ) {
                        finish()
                    }
                }
            }
        }

        private fun shareWaypoint() {
            viewModel.findItemById(viewModel.selectedItemIds.first())?.let { wp ->
                wp.showInMaps(this@WaypointListActivity)
            }
        }
    }

    /**
     * Same map launch as viewWaypointsOnMap, but with the measure_wps request, so the map activity
     * receives the selected ids for measuring.
     */
    private fun measureWaypoints() {
        val ids = viewModel.selectedItemIds
        if (ids.isNotEmpty()) {
            val serviceLocator = ServiceLocator.getInstance(this)

            val intent = Intent(this, serviceLocator.mapActivityClass)
            intent.action = Intent.ACTION_VIEW
            intent.putExtra("com.miberen.view.what", "measure_wps")
            intent.putExtra("wps_ids", ids.toLongArray())
            startActivity(intent)
        }
    }

    /**
     * The id goes under the key wpId, which differs from the wp.id key used for the details and
     * add screens.
     */
    override fun openWaypointEditor(wpId: Long) {
        Intent(this, EditWaypointActivity::class.java).apply {
            putExtra("wpId", wpId)
            startActivity(this)
        }
    }

    companion object {
        /**
         * ADD_ITEM and ACTION_MEASURE_ALL belong to the options menu, and the other two to the
         * action mode. All four avoid the literal IDs 200 to 202 used there.
         */
        private const val ADD_ITEM = 100
        private const val ACTION_EDIT_BASED = 210
        private const val ACTION_MEASURE_ALL = 101
        private const val ACTION_MEASURE_TO_NEXT = 211
    }
}
