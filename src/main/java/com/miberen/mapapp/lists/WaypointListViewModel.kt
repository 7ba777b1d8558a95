/*
 * Works the same way as the route list model, but over the waypoint repository. Loading queries by
 * the open folder's parentId, then computes distances and sorts off the main thread before
 * publishing. Each edit writes through the repository and then reloads. Folders are waypoints with
 * isFolder set, and the open folder is the base class's currentItem, also readable as
 * currentFolder.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GeoPoint2
import model.Waypoint
import waypoints.WaypointRepository

/**
 * The waypoints of the open folder (top level while [currentFolder] is null) for [WaypointListActivity].
 */
class WaypointListViewModel(private val app: Application) : BaseListViewModel<Waypoint>(app) {

    private val repository = WaypointRepository.getInstance(app)

    override val itemsLiveData = MutableLiveData<ArrayList<Waypoint>>()

    val currentFolder: Waypoint?
        get() = currentItem

    fun enterFolder(folder: Waypoint) {
        currentItem = folder
    }

    fun selectionChanged(checkedIds: Set<Long>, item: Waypoint?) {
        updateSelection(checkedIds, item)
    }

    override fun updateItems() {
        // -1 selects the top-level waypoints when no folder is open.
        val folderId = currentItem?.id ?: -1L
        titleData.value = getListTitle()
        scope.launch {
            val items = withContext(Dispatchers.IO) {
                val list = repository.queryWaypoints("parentId=?", arrayOf(folderId.toString()))
                computeDistances(list)
                sortItems(list, sortOrder)
                list
            }
            itemsLiveData.value = items
        }
    }

    override fun getItemsInFolder(id: Long, name: String?): List<Waypoint> =
        repository.queryWaypoints("parentId=?", arrayOf(id.toString()))

    /**
     * A waypoint is its own location, so distance sorting uses its coordinates directly.
     */
    override fun getLocation(item: Waypoint): GeoPoint2 = item

    override fun formatSelectionCount(count: Int): String =
        resources.getQuantityString(R.plurals.x_items, count, count)

    override fun openFolder(id: Long) {
        findItemById(id)?.also { enterFolder(it) }
    }

    override fun renameItem(id: Long, name: String) {
        val values = ContentValues()
        values.put("name", name)
        repository.updateValues(id, values)
        updateItems()
    }

    override fun createFolder(name: String) {
        // A folder is stored as a waypoint at 0,0 stamped with the current time, under the open
        // folder, or under -1 at top level.
        val folder = Waypoint(name, 0.0, 0.0, System.currentTimeMillis())
        folder.isFolder = true
        folder.parentId = currentItem?.id ?: -1L
        repository.insertWaypointRecord(folder)
        updateItems()
    }

    override fun deleteSelected() {
        repository.deleteWaypointIds(getAllSelectedIds().toLongArray())
        clearSelection()
        updateItems()
    }

    override fun getListTitle(): String = currentItem?.name ?: app.getString(R.string.waypoints)

    /**
     * Opens the map measuring along all waypoints of the list.
     */
    fun measureAll() {
        // Folders are left out. If no list is loaded yet the call does nothing, and a list of only
        // folders opens no map.
        val ids = itemsLiveData.value?.filter { !it.isFolder }?.map { it.id } ?: return
        if (ids.isNotEmpty()) {
            val intent = Intent(app, ServiceLocator.getInstance(app).mapActivityClass)
            intent.action = Intent.ACTION_VIEW
            // FLAG_ACTIVITY_NEW_TASK is needed because the application context, not an activity,
            // starts the map screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.putExtra("com.miberen.view.what", "measure_wps")
            intent.putExtra("wps_ids", ids.toLongArray())
            app.startActivity(intent)
        }
    }
}
