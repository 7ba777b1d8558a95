/*
 * Shows waypoints and waypoint folders from WaypointRepository in a list and runs menu and
 * contextual actions on them: filtering, folders, import, export, sharing, routing, sync and
 * deletion. The "req_code" extra of the hosting activity's intent sets the mode. 0 is browsing
 * with the full WaypointActionModeCallback, 1 is single-choice picking, and any other value keeps
 * multiple choice but only offers a Done action. Loads run through onFolderSelectionChanged, which
 * queries on the IO dispatcher and then installs a fresh adapter on the main thread. The selection
 * sets and filterMode are shared with the base class. A ServiceBinder is bound in onResume and
 * unbound in onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.app.ActivityOptions
import android.content.ContentValues
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.Filter
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import com.miberen.mapapp.ui.WaypointListAdapter
import com.miberen.mapapp.wizard.ImportLauncher
import com.google.android.material.snackbar.Snackbar
import app.dialogs.AlertDialogFragment
import app.dialogs.ExportFormatDialog
import app.dialogs.FolderSelectDialog
import app.dialogs.NameInputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.DBItem
import model.RouteInfo
import model.Waypoint
import org.json.JSONException
import sync.SyncClient
import app.imagegrid.HttpExportTask
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkChecker
import util.locationToPoint
import util.sendWaypointFrom
import util.shareWaypointFrom
import waypoints.RouteDatabase
import waypoints.WaypointRepository

/**
 * List fragment to edit waypoints and waypoint-folders.
 */
open class WaypointListFragment : AbstractFolderSupportingItemSelectListFragment<Waypoint>(
    R.string.no_items_hint_waypoints,
), NameInputDialog.NameResultListener, FolderSelectDialog.FolderSelectListener,
    Filter.FilterListener {

    /**
     * Read from the "req_code" intent extra and left at 0 when absent. 0 picks
     * WaypointActionModeCallback, REQ_CODE_SELECT_WAYPOINT (1) gives single choice and
     * click-to-pick, and any nonzero value picks ExportActionModeCallback. onActivityResult's
     * parameter of the same name shadows this field.
     */
    private var requestCode: Int = 0
    /**
     * Null until the first onFolderSelectionChanged finishes, then replaced by a new adapter on
     * every load; callers use safe calls, and the filter menu passes null to applyFilter before
     * the first load.
     */
    private var adapter: WaypointListAdapter? = null

    /**
     * Recreated in every onResume. deleteWaypoint returns early when it or its service is null,
     * but onCreateActionMode dereferences it with !!, so the action mode must not start before
     * onResume.
     */
    private var trackingManager: ServiceBinder? = null

    /**
     * Kept from onCreateView for building adapters; onFolderSelectionChanged needs onCreateView to
     * have run first or this lateinit access throws.
     */
    private lateinit var inflater: LayoutInflater

    /**
     * Also read by GlobalIdCallback through its fragment reference to write the global id.
     */
    private lateinit var wpMan: WaypointRepository

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true)

        // With no activity or intent, requestCode stays 0 (browse mode).
        activity?.intent?.let {
            requestCode = it.getIntExtra("req_code", 0)
        }

        // Fetched with the application context, so the repository singleton does not keep the
        // activity.
        wpMan = WaypointRepository.getInstance(requireContext().applicationContext)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val coordinatesView = super.onCreateView(inflater, container, savedInstanceState)
        this.inflater = inflater

        // Only the pick-one-waypoint mode allows a single checked row; every other mode allows
        // multi-select for the action mode.
        listView().choiceMode = if (requestCode != REQ_CODE_SELECT_WAYPOINT) {
            AbsListView.CHOICE_MODE_MULTIPLE
        } else {
            AbsListView.CHOICE_MODE_SINGLE
        }
        return coordinatesView
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // On tablets Import is always in the bar while Add and New folder go to the overflow; on
        // phones all three show if room.
        menu.add(MENU_GROUP_ID, MENU_ID_IMPORT, 0,
            R.string.wizard_import_wizard).setIcon(R.drawable.ic_menu_insert)
            .setShowAsAction(if (isTablet()) MenuItem.SHOW_AS_ACTION_ALWAYS else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(MENU_GROUP_ID, MENU_ID_ADD_WP, 0,
            R.string.add_wp).setIcon(R.drawable.ic_menu_mylocation)
            .setShowAsAction(if (isTablet()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(MENU_GROUP_ID, MI_ID_NEW_FOLDER, 0,
            R.string.action_new_folder).setIcon(R.drawable.ic_action_add_folder)
            .setShowAsAction(if (isTablet()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // The submenu's own id is REQUEST_CODE_FILTER (130); its children 131–133 map to filter
        // modes 0, 1 and 2 in onOptionsItemSelected.
        val sm = menu.addSubMenu(MENU_GROUP_ID, REQUEST_CODE_FILTER, 0, R.string.filter)
        sm.add(Menu.NONE, FILTER_ID_ALL, 0, R.string.fltr_all)
        sm.add(Menu.NONE, FILTER_ID_FOLDERS, 0, R.string.folders)
        sm.add(Menu.NONE, FILTER_ID_WAYPOINTS, 0, R.string.wp)
        sm.item.setIcon(R.drawable.ic_menu_filter)
        sm.item.setShowAsAction(if (isTablet()) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(MENU_GROUP_ID, MI_ID_SELECT_ALL, 0, R.string.select_all).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    /**
     * Every handled id returns true at the end; unknown ids go to the base class.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            MENU_ID_IMPORT -> {
                ImportLauncher.startImport(requireActivity())
            }
            MENU_ID_ADD_WP -> {
                val intent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                activity?.let {
                    // The scene-transition bundle makes the activity launch animated; nothing is
                    // started when the fragment has no activity.
                    it.startActivity(intent, ActivityOptions.makeSceneTransitionAnimation(it).toBundle())
                }
            }
            MI_ID_NEW_FOLDER -> NameInputDialog().apply {
                arguments = Bundle().apply { putString("title", this@WaypointListFragment.getString(R.string.action_new_folder)) }
                // The chosen name comes back through onNameChosen with request code 120.
                setTargetFragment(this@WaypointListFragment, MI_ID_NEW_FOLDER)
                show(this@WaypointListFragment.parentFragmentManager, "dialog")
            }
            MI_ID_SELECT_ALL -> {
                // Every row of the list view is cast to Waypoint and checked. Folders and
                // waypoints go into separate sets so folder-only selections can be told apart.
                for (i in 0 until listView().count) {
                    val item = (listView().getItemAtPosition(i) as Waypoint)
                    if (item.isFolder()) selectedFolderItems.add(item)
                    else selectedItems.add(item)
                    listView().setItemChecked(i, true)
                }
                // The action mode is refreshed once, after all rows are checked, so its enabled
                // items reflect the full selection.
                updateActionMode()
            }
            FILTER_ID_ALL -> {
                // Filter mode 0 shows everything, 1 only folders, 2 only waypoints; the same
                // numbers are kept in filterMode and reapplied on reload.
                applyFilter(adapter, 0)
            }
            FILTER_ID_FOLDERS -> {
                applyFilter(adapter, 1)
            }
            FILTER_ID_WAYPOINTS -> {
                applyFilter(adapter, 2)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        when (requestCode) {
            // The "sel.items" long array holds the ids to delete; a null or empty array does
            // nothing, and any exception is logged instead of propagating.
            REQ_CODE_DELETE -> if (intent != null) {
                try {
                    val tmpSelItemIDs = intent.getLongArrayExtra("sel.items")
                    if (tmpSelItemIDs != null && tmpSelItemIDs.isNotEmpty()) {
                        removeSelectedWaypoints(tmpSelItemIDs)
                    }
                } catch (e: Exception) {
                    Logger.log(e)
                }
            }
        }
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // A null adapter yields a null item, which falls through to the base click handling.
        val item = adapter?.getItem(position) as Waypoint?
        if (item != null && !item.isFolder() && requestCode == REQ_CODE_SELECT_WAYPOINT) {
            // Only a WaypointListFragmentActivity host receives the picked waypoint; with another
            // host the click does nothing.
            val a = activity
            if (a is WaypointListFragmentActivity) {
                a.addWaypoint(item)
            }
        } else {
            // Folders, and every click outside pick mode, use the base class behaviour.
            super.onItemClick(parent, view, position, id)
        }
    }

    override fun onPause() {
        super.onPause()
        trackingManager?.unbind()
    }

    override fun onResume() {
        super.onResume()
        trackingManager = ServiceBinder(requireContext())
        // The flag lives in the companion object, so it is shared by all instances; the first
        // instance to resume reloads and clears it.
        if (reloadPending) {
            reload()
            reloadPending = false
        }
    }

    private fun exportWaypoints() {
        // selectedIds comes from the base class; with nothing selected no dialog is shown.
        val selIds: List<Long> = selectedIds
        if (selIds.isEmpty()) {
            return
        }

        val exportFrag = ExportFormatDialog()
        exportFrag.arguments = Bundle().apply {
            // Type 0 and the selected ids tell ExportFormatDialog what to export; this variant
            // omits "export_only".
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", selIds.toLongArray())
        }
        DialogHelper.showDialog(activity, exportFrag)
    }

    private fun exportWaypointsOnly() {
        val selIds: List<Long> = selectedIds
        if (selIds.isEmpty()) {
            return
        }

        val exportFrag = ExportFormatDialog()
        exportFrag.arguments = Bundle().apply {
            // Same as exportWaypoints, with "export_only" set to true as the only difference.
            putBoolean("export_only", true)
            putInt("dbItemType", 0)
            putLongArray("dbItemIDs", selIds.toLongArray())
        }
        DialogHelper.showDialog(activity, exportFrag)
    }

    override fun onFilterComplete(count: Int) {
        // Only an empty result changes the info text; a nonzero count leaves whatever text is
        // already shown.
        if (count == 0) {
            infoTextView().text = getString(R.string.filter_no_results)
        }
    }

    /**
     * A names has been chosen.
     */
    override fun onNameChosen(requestCode: Int, name: String, selectedIDs: LongArray?, extras: Bundle?) {
        // The toast echoes the chosen name, then a record built by
        // WaypointRepository.createWaypoint is inserted and the list reloads.
        if (requestCode == MI_ID_NEW_FOLDER) {
            Toast.makeText(activity, name, Toast.LENGTH_SHORT).show()

            val wp = WaypointRepository.createWaypoint(requireActivity(), name)
            wpMan.insertWaypointRecord(wp)
            reload()
        } else if (requestCode == MI_ID_RENAME && selectedIDs != null && selectedIDs.size == 1) {
            val wp: Waypoint? = wpMan.getWaypoint(selectedIDs[0])
            if (wp != null) {
                wp.setName(name)
                wpMan.updateWaypointWithSave(wp)
            }
            reload()
        }
    }

    /**
     * Deletes on the IO dispatcher, then removes the rows from the current adapter on the main
     * thread instead of reloading.
     */
    private fun removeSelectedWaypoints(ids: LongArray) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                wpMan.deleteWaypointIds(ids)

                // routePoints is created on first use, and each deleted id is appended after any
                // existing entries; ids [4, 9] add 4 then 9.
                if (WaypointRegistry.routePoints == null) WaypointRegistry.routePoints = ArrayList()
                for (id in ids) {
                    WaypointRegistry.routePoints?.add(id)
                }
            }

            // The list is only touched when an activity is attached and NetworkChecker.isAlive
            // accepts it, since the coroutine can finish after the fragment has gone.
            activity?.let {
                if (NetworkChecker.isAlive(it)) {
                    listView().clearChoices()
                    // Both selection sets and the list's checked state are cleared together, so no
                    // deleted row stays selected.
                    selectedFolderItems.clear()
                    selectedItems.clear()
                    for (id in ids) {
                        val wp = adapter?.findItemById(id) as Waypoint?
                        adapter?.remove(wp)
                    }
                    adapter?.notifyDataSetChanged()
                    updateActionMode()
                }
            }
        }
    }

    /**
     * On tablets the host gets the list when it implements OnWaypointSelectedListener, even if the
     * list is null or empty. On phones a map activity opens only for a non-empty selection.
     */
    private fun handleSelectedFrom(selItems: ArrayList<Waypoint>?) {
        val a = activity
        if (isTablet()) {
            if (a is OnWaypointSelectedListener) {
                a.onWaypointsChosen(selItems)
            }
        } else if (selItems != null && selItems.size > 0) {
            // The map activity class comes from ServiceLocator. The extras name the payload kind
            // and carry the ids built by DBItem.toIdArray.
            val mapIntent = Intent(a, ServiceLocator.getInstance(a).mapActivityClass)
            mapIntent.action = Intent.ACTION_VIEW
            mapIntent.putExtra("com.miberen.view.what", "com.miberen.view.wpoints_ids")
            mapIntent.putExtra("wps_ids", DBItem.toIdArray(selItems))
            startActivity(mapIntent)
        }
    }

    /**
     * Exactly two waypoints start a route calculation from the first to the second geo point; any
     * other count does nothing here.
     */
    protected fun handleSelectedWaypoints(selItems: ArrayList<Waypoint>?) {
        if (selItems != null && selItems.size == 2) {
            val calcRouteIntent = Intent(activity, CalcRouteFragmentActivity::class.java)
            calcRouteIntent.putExtra("start.gp", selItems[0].getGeoPoint())
            calcRouteIntent.putExtra("end.gp", selItems[1].getGeoPoint())
            startActivity(calcRouteIntent)
        }
    }

    /**
     * Only waypoints in selectedItems are moved; selected folders are kept in selectedFolderItems
     * and stay where they are. An empty selection is a no-op.
     */
    override fun onFolderSelected(folderId: Long) {
        if (selectedItems.isEmpty()) {
            return
        }

        for (wp in selectedItems) {
            wp.setParentId(folderId)
        }

        // All changed parents are written in one repository call before the list is reloaded.
        wpMan.updateWaypoints(selectedItems)

        reload()
        reload()
    }

    override fun getFolderItems(folderId: Long): List<DBItem> {
        val wpList = getChildren(folderId)
        return wpList
    }

    override fun onItemClick(item: Waypoint) {
        editWaypoint(item)
    }

    /**
     * Open so subclasses can change what a tap on a waypoint does; the id travels under the "wpId"
     * extra.
     */
    open fun editWaypoint(item: Waypoint) {
        val editIntent = Intent(activity, EditWaypointActivity::class.java)
        editIntent.putExtra("wpId", item.getId())
        startActivity(editIntent)
    }

    override fun getItemAt(pos: Int): Waypoint? {
        return adapter?.getItem(pos) as Waypoint?
    }

    private fun sendWaypoint(wp: Waypoint) {
        sendWaypointFrom(wp, requireActivity())
    }

    /**
     * The !! turns a null repository result into a NullPointerException.
     */
    fun getWaypointsByIds(ids: LongArray): ArrayList<Waypoint> {
        return wpMan.getWaypointsByIds(ids)!!
    }

    override fun getChildren(folderId: Long): ArrayList<Waypoint> {
        // Children are matched by parentId and sorted by itemType descending, then by name; folder
        // 7 is queried with the argument "7".
        val list = wpMan.queryWaypoints("parentId =?", arrayOf(folderId.toString()), "itemType DESC, name")
        return list
    }

    /**
     * Starts tracking at the waypoint through the bound service; without a binder or service it
     * returns at once. Only a successful start closes the UI.
     */
    private fun deleteWaypoint(wp: Waypoint) {
        val tm = trackingManager ?: return
        val service = tm.getService() ?: return
        if (TrackActions.startTrackingAt(activity, service, wp)) {
            if (isTablet()) {
                // On tablets only this fragment is removed from the activity; on phones the whole
                // activity is finished.
                activity?.let {
                    it.supportFragmentManager.beginTransaction().remove(this).commit()
                }
            } else {
                activity?.finish()
            }
        }
    }

    private fun shareWaypoint(wp: Waypoint) {
        shareWaypointFrom(wp, requireActivity())
    }

    open fun indexOfWaypoint(item: Waypoint): Int {
        // Gives -1 when no adapter exists yet; otherwise the adapter's position for the waypoint's
        // id.
        return adapter?.indexOfId(item.getId()) ?: -1
    }

    override fun indexOfItem(item: Waypoint): Int {
        return indexOfWaypoint(item)
    }

    override fun reload() {
        super.reload()

        // onFolderSelectionChanged also reapplies filterMode when it installs a new adapter, so
        // the chosen filter survives adapter replacement.
        applyFilter(adapter, filterMode)
    }

    override fun getCountLabel(count: Int): String {
        // count is passed twice: once to pick the plural form and once as the format argument.
        return resources.getQuantityString(R.plurals.x_items, count, count)
    }

    override fun onFolderSelectionChanged(selection: String, selectionArgs: Array<String>,
                                 cb: RefreshCallback?) {
        // The "please wait" text stays until the load finishes and selectionText replaces it.
        infoTextView().setText(R.string.please_wait)

        CoroutineScope(Dispatchers.Main).launch {
            val list = withContext(Dispatchers.IO) {
                // The query runs off the main thread; selection and selectionArgs come from the
                // base class's folder navigation.
                val wpList = wpMan.queryWaypoints(selection, selectionArgs)

                // store the distance to the last known location for each waypoint
                val location = currentLocation()
                // Location.distanceTo gives metres, stored as the "length" extra on waypoints
                // only; folders and loads without a known location get no extra.
                if (location != null && wpList.isNotEmpty()) {
                    for (wp in wpList) {
                        if (!wp.isFolder()) {
                            wp.setExtra("length", location.distanceTo(wp.toLocation()))
                        }
                    }
                }
                wpList
            }

            activity?.let {
                // The view is only updated when an activity is attached and NetworkChecker.isAlive
                // accepts it, since the load can end after the fragment has left.
                if (NetworkChecker.isAlive(it)) {
                    updateEmptyState()

                    // A new adapter is built for every load and gets the current location, read
                    // again on the main thread, plus this fragment as listener.
                    adapter = WaypointListAdapter(it, inflater, list).apply {
                        setCurrentLocation(this@WaypointListFragment.currentLocation())
                        setListener(this@WaypointListFragment)
                    }
                    listView().adapter = adapter
                    applyFilter(adapter, filterMode)
                    // The refresh callback runs only after the new adapter and filter are in
                    // place.
                    cb?.onRefreshDone()

                    infoTextView().text = selectionText()
                }
            }
        }
    }

    override fun getActionModeCallback(): ActionMode.Callback? {
        // Only requestCode 0 gets the full action set; every other mode, picking included, gets
        // the single Done action.
        return if (requestCode == 0) WaypointActionModeCallback() else ExportActionModeCallback()
    }

    /**
     * Callback for contextual actions.
     */
    inner class WaypointActionModeCallback : ShapeActionCallbackBase(
        ACTION_IDS,
        mutableListOf(MI_ID_TRACKING, MI_ID_SHARE, MI_ID_SEND, MI_ID_DETAILS)
    ) {
        // 200 is "Share to" here; Delete (202) asks with the waypoints' ids itself
        override val deleteMenuId = -1

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // The base callback handles its own items first; only ids it declines reach
            // handleActionItem.
            return if (super.onActionItemClicked(mode, item)) true else handleActionItem(mode, item)
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // In browse mode the first item reads "add to"; otherwise it reads "done".
            menu.add(0, MI_ID_ADD,
                0, if (requestCode == 0) R.string.add_to else R.string.done).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )

            // The photo entry exists only when the support_photo_attachment resource is true.
            if (resources.getBoolean(R.bool.support_photo_attachment)) {
                menu.add(Menu.NONE, MI_ID_DETAILS, 0, R.string.photo).setShowAsAction(
                    MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }

            // Navigate is only offered when TrackActions reports no recording; a null
            // trackingManager throws here.
            if (TrackActions.isNotRecordingState(trackingManager!!.getService())) menu.add(
                Menu.NONE, MI_ID_TRACKING, 0, R.string.navigate
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The ellipsis marks that Delete opens a confirmation rather than deleting at once.
            menu.add(Menu.NONE,
                MI_ID_DELETE,
                Menu.NONE,
                getString(R.string.delete) + "…").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MI_ID_SHARE_TO, Menu.NONE,
                R.string.share_to).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // The submenu uses id MI_ID_EDIT and holds MI_ID_RENAME, labelled share, and
            // MI_ID_EDIT_COORDS, labelled edit.
            val shareSubMenu =
                menu.addSubMenu(Menu.NONE, MI_ID_EDIT, 0, "${getString(R.string.share)}…")
            shareSubMenu.add(
                Menu.NONE, MI_ID_RENAME, Menu.NONE, R.string.share
            ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            shareSubMenu.add(Menu.NONE, MI_ID_EDIT_COORDS, Menu.NONE, R.string.action_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE,
                MI_ID_EXPORT_WAYPOINTS_ONLY,
                Menu.NONE,
                R.string.export_waypoints_only).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE,
                MI_ID_EXPORT,
                Menu.NONE,
                R.string.export_data).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE,
                MI_ID_SHARE,
                Menu.NONE,
                R.string.export_data_as_route).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, MI_ID_SEND, Menu.NONE,
                R.string.send).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // No show-as-action flag is set, so the synchronize entry keeps the menu default.
            menu.add(Menu.NONE, MI_ID_CREATE_GLOBAL_ID, Menu.NONE, R.string.synchronize)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(mode, menu)

            // Only waypoints count; selected folders sit in selectedFolderItems and never enable
            // these items.
            val selItemsCount = selectedItems.size

            // With two waypoints selected, add, export, open-route and calc-route are enabled,
            // while edit-coordinates and details are disabled.
            setItemEnabled(menu, MI_ID_ADD, selItemsCount > 0)
            setItemEnabled(menu, MI_ID_EXPORT, selItemsCount > 0)
            setItemEnabled(menu, MI_ID_EXPORT_WAYPOINTS_ONLY, selItemsCount > 0)
            setItemEnabled(menu, MI_ID_EDIT_COORDS, selItemsCount == 1)

            setItemEnabled(menu, MI_ID_OPEN_ROUTE, selItemsCount > 1)

            setItemEnabled(menu, MI_ID_CALC_ROUTE, selItemsCount == 2)
            // This call sets the final state: one waypoint also enables route calculation when a
            // current location is known.
            setItemEnabled(menu, MI_ID_CALC_ROUTE,
                (selItemsCount == 2 || (selItemsCount == 1 && currentLocation() != null)))
            setItemEnabled(menu, MI_ID_DETAILS, selItemsCount == 1)
            return true
        }

        private fun handleActionItem(mode: ActionMode, item: MenuItem): Boolean {
            // A folder-only selection returns false here, so none of these actions runs.
            if (selectedItems.isEmpty()) return false

            when (item.itemId) {
                MI_ID_ADD -> {
                    // Browse mode shows or hands over the waypoints; other modes return them to a
                    // WaypointListFragmentActivity host.
                    if (requestCode == 0) {
                        handleSelectedFrom(selectedItems)
                    } else if (activity is WaypointListFragmentActivity) {
                        (activity as WaypointListFragmentActivity).setResultWaypoints(selectedItems)
                    }
                }
                // Only the first selected waypoint is used, however many are selected.
                MI_ID_TRACKING -> deleteWaypoint(selectedItems.first())
                MI_ID_EXPORT_WAYPOINTS_ONLY -> exportWaypointsOnly()
                MI_ID_EXPORT -> exportWaypoints()
                // Three menu ids lead to the same share of the first selected waypoint.
                MI_ID_SHARE, MI_ID_SHARE_TO, MI_ID_RENAME -> shareWaypoint(selectedItems.first())
                MI_ID_SEND -> sendWaypoint(selectedItems.first())
                MI_ID_EDIT_COORDS -> {
                    val wp = selectedItems.first()
                    val editIntent = Intent(activity, AddWaypointFromCoordinatesActivity::class.java)
                    // The coordinates editor reads the id under "wp.id", not the "wpId" key used
                    // by editWaypoint.
                    editIntent.putExtra("wp.id", wp.getId())
                    startActivity(editIntent)
                }
                MI_ID_DETAILS -> {
                    val detailsIntent = Intent(activity, WaypointDetailsActivity::class.java)
                    detailsIntent.putExtra("wp.id", selectedItems.first().getId())
                    startActivity(detailsIntent)
                }
                MI_ID_CALC_ROUTE -> handleSelectedWaypoints(selectedItems)
                MI_ID_CONVERT_TO_DIST -> {
                    // With no activity the click still counts as handled.
                    val a = activity ?: return true
                    // Two waypoints give their mutual distance; one waypoint is measured from the
                    // current location, named by R.string.current; any other count, or no
                    // location, shows nothing.
                    if (selectedItems.size == 2) {
                        UnitConverter.showDistance(a, selectedItems[0], selectedItems[1])
                    } else if (selectedItems.size == 1) {
                        val cl = currentLocation()
                        if (cl != null) {
                            val currentPoint = locationToPoint(cl, getString(R.string.current))
                            UnitConverter.showDistance(a, currentPoint, selectedItems[0])
                        }
                    }
                }
                MI_ID_WAYPOINT_TASK -> {
                    // The task gets the first selected waypoint's id; activity!! throws when the
                    // fragment is detached.
                    HttpExportTask(activity!!, selectedItems.first().getId()).execute()
                }
                MI_ID_OPEN_ROUTE -> {
                    CoroutineScope(Dispatchers.Main).launch {
                        val routeCreated = withContext(Dispatchers.IO) {
                            // Runs on the IO dispatcher; the route is named after the first and
                            // last waypoint, for example "Home - Lake".
                            val wpList = selectedItems

                            val routeDb = RouteDatabase.getInstance(context!!)

                            val route = RouteInfo(wpList.first().getName() + " - " + wpList.last().getName())

                            val routePoints = wpList.mapTo(ArrayList()) { it.getGeoPoint() }

                            // A null ordering means no route is stored and no activity starts.
                            val orderedPoints = RouteOrderer().orderPoints(routePoints)
                            if (orderedPoints != null) {
                                routeDb.insertRoutePoints(route, orderedPoints)
                                true
                            } else {
                                false
                            }
                        }

                        // The route list opens only if the fragment is still added when the
                        // background work ends.
                        if (routeCreated && isAdded) {
                            startActivity(Intent(activity, P2PRouteListFragmentActivity::class.java))
                        }
                    }
                    // Returns false right after launching, without waiting for the route to be
                    // written.
                    return false
                }
                MI_ID_CREATE_GLOBAL_ID -> {
                    try {
                        // The first selected waypoint is serialised to JSON and sent through
                        // SyncClient; GlobalIdCallback stores the id returned for it.
                        val wpId = selectedItems.first().getId()
                        val json = wpMan.toJSON(wpId)
                        SyncClient(requireContext()).sync(requireActivity(), R.string.waypoint, json,
                            GlobalIdCallback(this@WaypointListFragment, wpId))
                    } catch (e: JSONException) {
                        // A serialisation failure is logged and the click still counts as handled.
                        Logger.log(e)
                    }
                }
                MI_ID_EXPORT_AS_JSON -> {
                    // Every selected waypoint id goes into one JSON document, shown as plain text
                    // in an alert dialog.
                    val selectedItemIds = selectedItems.map { wp -> wp.getId() }.toLongArray()
                    val json = wpMan.toJSON(*selectedItemIds)

                    DialogHelper.showDialog(
                        activity,
                        AlertDialogFragment().apply {
                            arguments = Bundle().apply {
                                putString("title", "Waypoint Sync JSON")
                                putString("msg", json.toString())
                            }
                        })
                }
                MI_ID_EXPORT_SELECTED -> {
                    // Unlike exportWaypoints, no empty check happens on selectedIds before the
                    // dialog opens.
                    DialogHelper.showDialog(
                        activity,
                        ExportFormatDialog().apply {
                            arguments = Bundle().apply {
                                putInt("dbItemType", 0)
                                putLongArray("dbItemIDs", selectedIds.toLongArray())
                            }
                        })
                }

                MI_ID_EXPORT_SELECTED_WAYPOINTS_ONLY -> {
                    DialogHelper.showDialog(
                        activity,
                        ExportFormatDialog().apply {
                            arguments = Bundle().apply {
                                putBoolean("export_only", true)
                                putInt("dbItemType", 0)
                                putLongArray("dbItemIDs", selectedIds.toLongArray())
                            }
                        })
                }

                // Deletion waits for the user to confirm; the prompt gets the selected waypoints
                // and the confirmation text.
                MI_ID_DELETE -> showDeleteConfirmation(selectedItems, getString(R.string.delete_waypoints_confirm))
                else -> return false
            }
            return true
        }
    }

    /**
     * Action mode callback that hands the selected waypoints back to the hosting activity.
     */
    inner class ExportActionModeCallback : ShapeActionCallbackBase(emptyList(), emptyList()) {
        /**
         * Only Done is handled; it needs at least one selected waypoint and a
         * WaypointListFragmentActivity host to return them.
         */
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (selectedItems.isEmpty()) return false

            when (item.itemId) {
                MI_ID_OK -> {
                    val a = activity
                    if (a is WaypointListFragmentActivity) {
                        a.setResultWaypoints(selectedItems)
                    }
                }
                else -> return false
            }
            return true
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // The single Done item is always shown in the action bar.
            menu.add(Menu.NONE, MI_ID_OK, Menu.NONE, R.string.done).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_ALWAYS)
            return true
        }
    }

    /**
     * Holds a fragment reference so that a reported global id is written back through that
     * fragment's repository.
     */
    class GlobalIdCallback(private val fragment: WaypointListFragment, private val wpId: Long) :
        SyncClient.ResultCallback() {

        override fun onGlobalId(globalId: Long) {
            // Only the "global_id" column of waypoint wpId is updated; id 42 shows the snackbar
            // "Item created with global id 42", which stays until dismissed.
            val cv = ContentValues()
            cv.put("global_id", globalId)
            fragment.wpMan.updateValues(wpId, cv)
            Snackbar.make(fragment.rootView(), "Item created with global id $globalId", Snackbar.LENGTH_INDEFINITE).show()
        }
    }

    /**
     * Implemented by hosts that receive chosen waypoints directly, which handleSelectedFrom uses
     * on tablets.
     */
    interface OnWaypointSelectedListener {
        fun onWaypointsChosen(waypoints: ArrayList<Waypoint>?)

        fun onWaypointsListed(waypoints: List<Waypoint>)
    }

    companion object {
        /**
         * Ids 100–133 belong to the options menu, 0–24 and 200–202 to the action modes; the same
         * number must not be reused within one menu.
         */
        private const val MENU_GROUP_ID = 100
        private const val MENU_ID_IMPORT = 104
        private const val MENU_ID_ADD_WP = 105
        private const val MI_ID_SELECT_ALL = 108
        private const val MI_ID_NEW_FOLDER = 120
        private const val REQUEST_CODE_FILTER = 130
        private const val FILTER_ID_ALL = 131
        private const val FILTER_ID_FOLDERS = 132
        private const val FILTER_ID_WAYPOINTS = 133

        private const val MI_ID_ADD = 0
        private const val MI_ID_TRACKING = 1
        private const val MI_ID_EXPORT_WAYPOINTS_ONLY = 4
        private const val MI_ID_EXPORT = 5
        private const val MI_ID_SHARE = 6
        private const val MI_ID_SEND = 7
        private const val MI_ID_EDIT = 8
        private const val MI_ID_EDIT_COORDS = 9
        private const val MI_ID_DETAILS = 10
        private const val MI_ID_CALC_ROUTE = 11
        private const val MI_ID_CONVERT_TO_DIST = 12
        private const val MI_ID_WAYPOINT_TASK = 14
        private const val MI_ID_OPEN_ROUTE = 15
        private const val MI_ID_OK = 20
        private const val MI_ID_CREATE_GLOBAL_ID = 21
        private const val MI_ID_EXPORT_AS_JSON = 22
        private const val MI_ID_EXPORT_SELECTED = 23
        private const val MI_ID_EXPORT_SELECTED_WAYPOINTS_ONLY = 24
        private const val MI_ID_SHARE_TO = 200
        private const val MI_ID_RENAME = 201
        private const val MI_ID_DELETE = 202

        /**
         * The req_code value that switches the list into single-choice picking.
         */
        private const val REQ_CODE_SELECT_WAYPOINT = 1

        /**
         * Passed to the base callback together with its own list of ids.
         */
        private val ACTION_IDS = arrayListOf(MI_ID_TRACKING, MI_ID_SHARE, MI_ID_SEND, MI_ID_DELETE)

        /**
         * Shared by every instance; set from outside through setReloadPending and cleared by the
         * next onResume that reloads.
         */
        private var reloadPending = false

        fun setReloadPending(pending: Boolean) {
            this@Companion.reloadPending = pending
        }
    }
}
