package com.miberen.mapapp.lists

import model.DBItem
import model.GeoPoint
import model.GeoPoint2
import android.app.Application
import android.content.res.Resources
import android.location.Location
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.ItemComparators
import com.miberen.mapapp.CoordFormat
import app.geocode.GeocodeLauncher
import app.geo.BitmapLruCache
import app.geo.GeoDistance
import app.geo.LocationProvider
import app.geo.Logger
import app.geo.NetworkChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * Base for ViewModels used within record lists activities.
 */
abstract class BaseListViewModel<T : DBItem>(app: Application) : AndroidViewModel(app) {

    enum class SortOrder {

        /**
         * sort by date
         */
        Date,

        /**
         * sort by name
         */
        Name,

        /**
         * sort by distance to current device location
         */
        DistanceDeviceLocation,

        /**
         * sort by distance to map-center
         */
        DistanceMapCenter,

        /**
         * sort by track-length (a track)
         */
        TrackLength,

        /**
         * sort by route length (a route)
         */
        RouteLength
    }

    /**
     * Set the sort order and resort the current items.
     */
    var sortOrder: SortOrder = SortOrder.Date
        set(value) {
            // The list is sorted in place and assigned back to the same LiveData so observers are
            // notified. If no list is loaded yet, only the order is stored and it applies at the
            // next sort.
            field = value
            itemsLiveData.value?.also {
                sortItems(it, value)
                itemsLiveData.value = it
            }
        }

    val hasCurrentItemData = MutableLiveData<Boolean>(false)

    protected val scope: CoroutineScope = CoroutineScope(Dispatchers.Main)

    /**
     * The current item. Setting it remembers the id of the previous item and updates the items.
     */
    var currentItem: T? = null
        set(value) {
            // Remember the outgoing item's id, or -1 if there was none, so setCurrentItemPosition
            // can store the scroll position under it.
            previousItemId = field?.id ?: -1L
            field = value
            hasCurrentItemData.value = value != null
            // Runs on every assignment, even when the same item is set again.
            updateItems()
        }

    /**
     * Ids checked in the list at the last selection update.
     */
    var checkedIds: Set<Long>? = null

    /**
     * Ids of selected folders.
     */
    val selectedFolderIds = HashSet<Long>()

    /**
     * Ids of selected items (including items in a selected folder).
     */
    val selectedItemIds = HashSet<Long>()

    /**
     * Text to be displayed, when in selection mode.
     */
    val selectionSummaryData = MutableLiveData<String?>(null)

    val databaseHelper: BitmapLruCache by lazy {
        BitmapLruCache(app.applicationContext)
    }

    private val mapCenter: GeoPoint

    private var lastLocation: Location? = null

    abstract val itemsLiveData: MutableLiveData<ArrayList<T>>

    private val positionById = HashMap<Long, Int>()

    private var previousItemId = -1L

    private val locationFormatter: CoordFormat = CoordFormatProvider.createFromDefaultPrefs(app.applicationContext)

    protected val resources: Resources = app.resources

    private val geoDistance = GeoDistance()

    val titleData = MutableLiveData<String>("")

    /**
     * Text to be shown for the last location.
     */
    val locationTextData = MutableLiveData<String?>(null)

    abstract fun updateItems()

    /**
     * TrackLength and RouteLength use date order here unless a subclass overrides this. The
     * distance orders read extras written by computeDistances.
     */
    protected open fun sortItems(items: ArrayList<T>, sortOrder: SortOrder) {
        when (sortOrder) {
            SortOrder.Name -> items.sortWith(ItemComparators.NameComparator())
            SortOrder.DistanceDeviceLocation -> items.sortWith(ItemComparators.ExtraValueComparator("dist"))
            SortOrder.DistanceMapCenter -> items.sortWith(ItemComparators.ExtraValueComparator("distMapCenter"))
            else -> items.sortWith(ItemComparators.DateComparator())
        }
    }

    /**
     * Get the items in the given folder.
     *
     * @param id the id of the folder
     * @param name the name of the folder
     */
    abstract fun getItemsInFolder(id: Long, name: String? = null): List<T>

    abstract fun getLocation(item: T): GeoPoint2

    abstract fun formatSelectionCount(count: Int): String

    abstract fun openFolder(id: Long)

    abstract fun renameItem(id: Long, name: String)

    abstract fun createFolder(name: String)

    abstract fun deleteSelected()

    abstract fun getListTitle(): String

    init {
        val pref = PreferenceManager.getDefaultSharedPreferences(app.applicationContext)

        // The map center is stored as int preferences and converted to degrees. Missing keys fall
        // back to a raw value of 0.
        val lat = GeoPoint.toDegrees(pref.getInt("map.lat", 0))
        val lon = GeoPoint.toDegrees(pref.getInt("map.lon", 0))
        mapCenter = GeoPoint(lat, lon)

        // This location is read once, when the ViewModel is created. hasLocation, the "dist"
        // extras and locationTextData all use this snapshot.
        lastLocation = LocationProvider.lastKnownLocation(app.applicationContext)

        lastLocation?.also { loc ->
            val ctx = app.applicationContext
            // Reverse geocoding is only tried with a network. A null or blank result falls back to
            // the formatted coordinates.
            if (NetworkChecker.isNetworkAvailable(ctx)) {
                GeocodeLauncher.reverseGeocodeWithPhoton(ctx, loc.latitude, loc.longitude) {
                    val locText = if (it.isNullOrBlank()) {
                        locationFormatter.formatLocationWithType(ctx, loc)
                    } else it
                    locationTextData.value = locText
                }
            } else {
                locationTextData.value = locationFormatter.formatLocationWithType(ctx, loc)
            }
        }
    }

    /**
     * @return true if a reference location is available.
     */
    fun hasLocation(): Boolean = lastLocation != null

    /**
     * Get the stored list position for the current item.
     */
    fun getPosition(): Int = positionById[currentItem?.id ?: -1L] ?: -1

    /**
     * Store the list position for the previously current item.
     */
    fun setCurrentItemPosition(position: Int) {
        // Keyed by the previous item, so call this after currentItem has changed to keep the
        // position of the item just left.
        positionById[previousItemId] = position
    }

    /**
     * Update the current selection.
     *
     * @param checkedIds set with all selection-ids provided by the [SelectableListAdapter] implementation
     * after evaluating the selection.
     * @param item the item changed its selection
     */
    fun updateSelection(checkedIds: Set<Long>, item: T?) {
        // An empty checked set resets the whole selection, whatever item is passed.
        if (checkedIds.isEmpty()) {

            selectedFolderIds.clear()
            selectedItemIds.clear()

            selectionSummaryData.value = null
        } else {

            // A null item leaves both sets unchanged, and only the summary is recomputed.
            if (item != null) {
                if (checkedIds.contains(item.id)) {
                    Logger.info("item selected: ${item.id}")
                    if (item.isFolder()) {
                        selectedFolderIds.add(item.id)
                        // Selecting a folder also selects every item in it.
                        val itemsInFolder = getItemsInFolder(item.id)
                        val itemIdsInFolder: List<Long> = itemsInFolder.map { it.id }
                        selectedItemIds.addAll(itemIdsInFolder)
                    } else {
                        selectedItemIds.add(item.id)
                    }

                } else {
                    Logger.info("item de-selected: ${item.id}")
                    if (item.isFolder()) {
                        selectedFolderIds.remove(item.id)
                        // Deselecting a folder removes all its item ids, including ones that were
                        // also checked on their own.
                        val itemsInFolder = getItemsInFolder(item.id)
                        val itemIdsInFolder: List<Long> = itemsInFolder.map { it.id }
                        selectedItemIds.removeAll(itemIdsInFolder.toSet())
                    } else {
                        selectedItemIds.remove(item.id)
                    }
                }
            }

            if (selectedFolderIds.isEmpty() && selectedItemIds.isEmpty()) {
                selectionSummaryData.value = null
            } else {
                // Only items are counted. A selected folder with no items still gives a non-null
                // summary for a count of 0.
                val count = selectedItemIds.size
                selectionSummaryData.value = formatSelectionCount(count)
            }
        }
        // Stored in every branch, including the reset.
        this.checkedIds = checkedIds
    }

    fun clearSelection() {
        selectedFolderIds.clear()
        selectedItemIds.clear()
        checkedIds = null
        selectionSummaryData.value = null
    }

    /**
     * Folders get no distances. "dist" is only set when a location exists, while "distMapCenter"
     * is always set.
     */
    protected fun computeDistances(items: List<T>) {
        items.forEach {
            if (!it.isFolder()) {
                val itemLocation = getLocation(it)
                lastLocation?.also { lastLoc ->
                    it.setExtra("dist", geoDistance.distanceFromLocation(lastLoc, itemLocation))
                }
                it.setExtra("distMapCenter", geoDistance.distanceBetweenPoints(mapCenter, itemLocation))
            }
        }
    }

    /**
     * Returns a new list with folder ids first, then item ids.
     */
    fun getAllSelectedIds() = ArrayList<Long>().apply {
        addAll(selectedFolderIds)
        addAll(selectedItemIds)
    }

    /**
     * Get the item with the given id if available.
     *
     * @param id the id of the item
     * @return [DBItem] or null if not available
     */
    fun findItemById(id: Long): T? {
        // Linear search. Returns null when no list is loaded.
        return itemsLiveData.value?.firstOrNull { it.id == id }
    }

    override fun onCleared() {
        scope.cancel()
        super.onCleared()
    }

    companion object
}
