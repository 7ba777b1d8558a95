/*
 * Loading reads the routes whose parentId is the open folder's id, or -1 at top level. The
 * distances are computed and the list sorted on the IO dispatcher, and the list is then published
 * outside that context. Each edit (rename, copy, new folder, delete) writes to the route database
 * and then calls updateItems to reload. A folder is opened by looking its id up among the loaded
 * items.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.GeoPoint
import model.GeoPoint2
import model.RouteInfo
import waypoints.RouteDatabase

/**
 * The routes of the open folder (top level while no folder is open) for [RouteListActivity].
 */
class RouteListViewModel(private val app: Application) : BaseListViewModel<RouteInfo>(app) {

    private val routeDb = RouteDatabase.getInstance(app)

    override val itemsLiveData = MutableLiveData<ArrayList<RouteInfo>>()

    /**
     * Opens the given folder.
     */
    fun setFolderSelection(folder: RouteInfo) {
        currentItem = folder
    }

    override fun updateItems() {
        // -1 is the parentId of top-level routes, so with no open folder the top level is listed.
        val folderId = currentItem?.id ?: -1L
        titleData.value = getListTitle()
        scope.launch {
            val items = withContext(Dispatchers.IO) {
                val list = routeDb.queryRouteInfos("parentId=?", arrayOf(folderId.toString()), null, null)
                computeDistances(list)
                sortItems(list, sortOrder)
                list
            }
            itemsLiveData.value = items
        }
    }

    override fun sortItems(items: ArrayList<RouteInfo>, sortOrder: SortOrder) {
        if (sortOrder == SortOrder.RouteLength) {
            // Folders come first, because false sorts before true on !isFolder; the rest follow by
            // ascending length. For example, a 3 km route, a folder and a 1 km route sort as
            // folder, 1 km, 3 km.
            items.sortWith(compareBy<RouteInfo> { !it.isFolder }.thenBy { it.length })
        } else {
            super.sortItems(items, sortOrder)
        }
    }

    /**
     * The copy dialog's answer: the route is copied, reversed when the option was checked.
     */
    fun updateCheckStatus(routeId: Long, checked: Boolean) {
        scope.launch {
            withContext(Dispatchers.IO) { routeDb.duplicateRoute(routeId, checked) }
            // Runs only after the copy has finished, so the reload includes the new route.
            updateItems()
        }
    }

    fun updateRouteNameAndDescription(id: Long, name: String, description: String) {
        val cols = ContentValues()
        cols.put("name", name)
        cols.put("desc", description)
        routeDb.updateRoute(id, cols)
        updateItems()
    }

    /**
     * Loads the first selected route and hands it (null if gone) to [callback] on the main thread.
     */
    fun fetchRouteInfo(callback: (RouteInfo?) -> Unit) {
        // With nothing selected, -1 is looked up, and the callback gets whatever the database
        // returns for it.
        val routeId = selectedItemIds.firstOrNull() ?: -1L
        scope.launch {
            val info = withContext(Dispatchers.IO) { routeDb.getRouteInfo(routeId) }
            callback(info)
        }
    }

    override fun getItemsInFolder(id: Long, name: String?): List<RouteInfo> =
        routeDb.queryRouteInfos("parentId=?", arrayOf(id.toString()), null, null)

    /**
     * A route without a first point falls back to a default GeoPoint for distance sorting.
     */
    override fun getLocation(item: RouteInfo): GeoPoint2 = routeDb.getFirstPoint(item.id) ?: GeoPoint()

    override fun formatSelectionCount(count: Int): String =
        resources.getQuantityString(R.plurals.n_routes, count, count)

    override fun openFolder(id: Long) {
        // An id that is not in the loaded list leaves the open folder unchanged.
        findItemById(id)?.also { setFolderSelection(it) }
    }

    override fun renameItem(id: Long, name: String) {
        val cols = ContentValues()
        cols.put("name", name)
        routeDb.updateRoute(id, cols)
        updateItems()
    }

    override fun createFolder(name: String) {
        routeDb.createFolder(app, name, currentItem?.id ?: -1L)
        updateItems()
    }

    override fun deleteSelected() {
        // The ids are read before clearSelection, which would otherwise empty them.
        routeDb.deleteRoutes(getAllSelectedIds().toLongArray())
        clearSelection()
        updateItems()
    }

    override fun getListTitle(): String = currentItem?.name ?: app.getString(R.string.routes)
}
