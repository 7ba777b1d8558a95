/*
 * Backs a list screen of tracks and folders stored in TrackDatabase, publishing the current
 * folder's contents through the items LiveData and a status text through titleData. Database work
 * runs on Dispatchers.IO inside scope coroutines, and results are applied afterwards on the
 * coroutine's own context. Every mutating action (delete, rename, create folder, move) ends by
 * calling updateItems to re-query the current folder, and most also clear the selection.
 */
package com.miberen.mapapp.lists

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import com.miberen.mapapp.R.plurals as MessageResourceIds
import com.miberen.mapapp.R.string as ResourceIds
import com.miberen.mapapp.R.string as StringRes
import geo.RouteNavigation
import kotlin.math.sign
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.DBItem
import model.GeoPoint
import model.GeoPoint2 as IGeoPoint
import model.TrackItem
import waypoints.TrackDatabase

/**
 * List view model for tracks organised in folders.
 */
class FolderListViewModel(app: Application) : BaseListViewModel<TrackItem>(app) {

    private val store = TrackDatabase.get(app.applicationContext)

    private val _headerTitle = app.getString(ResourceIds.trackListTitle)

    override val title: String
        get() = _headerTitle

    private val items = MutableLiveData<ArrayList<TrackItem>>()

    override fun itemsLiveData(): MutableLiveData<ArrayList<TrackItem>> = items

    /**
     * Only TrackLength gets the local folder-then-length comparator; every other order is
     * delegated to the base class.
     */
    override fun sortItems(items: ArrayList<TrackItem>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.TrackLength -> items.sortWith(TrackLengthComparator())
            else -> super.sortItems(items, sortOrder)
        }
    }

    override fun formatSelectionCount(count: Int): String {
        return resources2.getQuantityString(MessageResourceIds.trackCount, count, count)
    }

    /**
     * Deletes every selected id off the main path, then re-queries the list and clears the
     * selection, in that order so the refreshed list no longer shows the deleted rows.
     */
    override fun reload() {
        scope.launch {
            withContext(Dispatchers.IO) {
                store.deleteItems(allSelectedIds.toList())
            }
            updateItems()
            clearSelection()
        }
    }

    /**
     * Falls back to GeoPoint(0.0, 0.0) when the store has no location for the id, so callers never
     * receive null.
     */
    fun locationOf(item: TrackItem): IGeoPoint {
        return store.getItemLocation(item.id) ?: GeoPoint(0.0, 0.0)
    }

    /**
     * Only the first selected id is used; the lambda that starts RouteListActivity is handed to
     * RouteNavigation.open, which decides whether it runs.
     */
    fun openSelected(ctx: Context, dl: Boolean) {
        selectedItemIds.firstOrNull()?.also { id ->
            RouteNavigation.open(ctx, id, dl) {
                val intent = Intent(ctx, RouteListActivity::class.java)
                ctx.startActivity(intent)
            }
        }
    }

    /**
     * Sets a loading title first, then replaces it with "" when rows exist or with an empty-state
     * message that depends on whether a folder is open; onItemsLoaded runs on the IO thread.
     */
    override fun updateItems() {
        val ctx = getApplication<Application>().applicationContext
        scope.launch {
            titleData.value = ctx.getString(StringRes.loading)

            val items = withContext(Dispatchers.IO) {
                // items of the current folder, or of the root level when no folder is open
                val folderId = currentFolder?.id ?: -1L
                val folderItems = store.query("parentId =?", arrayOf(folderId.toString()), null)
                onItemsLoaded(folderItems)
                folderItems
            }
            if (items.isNotEmpty()) {
                sortItems(items, sortOrder)
                titleData.value = ""
            } else {
                titleData.value =
                    ctx.getString(if (currentFolder == null) ResourceIds.noTracks else StringRes.folderEmpty)
            }
            this@FolderListViewModel.items.value = items
        }
    }

    override fun getLocation(item: DBItem): IGeoPoint {
        return locationOf(item as TrackItem)
    }

    override fun queryItemsInFolder(folderId: Long, filter: String?): List<TrackItem> {
        val whereClause = "parentId =?"
        return store.query(whereClause, arrayOf(folderId.toString()), filter)
    }

    /**
     * Creates a folder named by the argument in the store, then refreshes the list; no filtering
     * of existing items happens here.
     */
    override fun filterItems(name: String) {
        store.createFolder(getApplication<Application>().applicationContext, name)
        updateItems()
    }

    /**
     * Renames the item by writing only the name column, then refreshes and clears the selection.
     */
    override fun openItem(itemId: Long, newName: String) {
        scope.launch {
            withContext(Dispatchers.IO) {
                val values = ContentValues().apply {
                    put("name", newName)
                }
                store.updateItem(itemId, values)
            }
            updateItems()
            clearSelection()
        }
    }

    /**
     * Runs synchronously on the caller's thread; with no selection it returns before clearing
     * anything, and if getItems returns null nothing is saved but the selection is still cleared.
     */
    override fun openFolder(targetFolderId: Long) {
        if (selectedItemIds.isEmpty()) return
        store.getItems(selectedItemIds.toList())?.also { selectedItems ->
            selectedItems.forEach { item ->
                item.setParentId(targetFolderId)
            }
            store.saveItems(selectedItems)
            updateItems()
        }
        clearSelection()
    }

    /**
     * Orders folders ahead of tracks: folder vs track gives 0 - 1 = -1, two items of the same kind
     * give 0.
     */
    private class FoldersFirstComparator : Comparator<TrackItem> {
        override fun compare(o1: TrackItem, o2: TrackItem): Int {
            val f1 = if (o1.isFolder()) 1 else 0
            val f2 = if (o2.isFolder()) 1 else 0
            return f2 - f1
        }
    }

    /**
     * Returns only the sign of the length difference, e.g. lengths 5 and 3 give 1, so shorter
     * tracks come first.
     */
    private class LengthComparator : Comparator<TrackItem> {
        override fun compare(o1: TrackItem, o2: TrackItem): Int {
            return (o1.getLength() - o2.getLength()).sign
        }
    }

    // folders first, then by length
    private class TrackLengthComparator : geo.ComparatorChain<TrackItem>() {

        init {
            addComparator(FoldersFirstComparator())
            addComparator(LengthComparator())
        }
    }

}
