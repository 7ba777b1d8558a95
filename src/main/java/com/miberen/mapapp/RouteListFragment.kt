/*
 * Lists routes and folders from the route database, loading them through a loader whose Bundle
 * carries a sort order and an optional parent-folder filter, then adds each non-folder route's
 * distance from the current location. The options menu and a contextual action mode open dialogs
 * and activities for the selected routes. Dialog answers come back through the listener callbacks
 * and onActivityResult, matched by request codes such as 120, 201, 2 and 16. routeMan is set in
 * onCreate, and adapter and loaderMan in onActivityCreated, before any loader restart. The
 * tracking service binding lasts from onResume to onPause.
 */
package com.miberen.mapapp

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.view.ActionMode
import androidx.loader.app.LoaderManager
import androidx.loader.content.Loader
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import com.miberen.mapapp.ui.P2PRouteListAdapter
import com.miberen.mapapp.wizard.ImportLauncher
import com.google.android.material.snackbar.Snackbar
import app.dialogs.CheckBoxDialogFragment2
import app.dialogs.EnterMultiTextDialog
import app.dialogs.FolderSelectDialog
import app.dialogs.NameInputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.BoundingBox
import model.DBItem
import model.RouteInfo
import routing.RouteAnalyzer
import sync.SyncClient
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.StringUtil
import app.geo.NetworkStateReceiver
import waypoints.RouteDatabase
import java.io.File
import java.io.FileWriter
import java.util.ArrayList

/**
 * Shows a list of routes.
 */
class RouteListFragment :
    AbstractFolderSupportingItemSelectListFragment<RouteInfo>(R.string.routes),
    LoaderManager.LoaderCallbacks<ArrayList<RouteInfo>>, EnterMultiTextDialog.EnterMultiTextListener,
    NameInputDialog.NameResultListener, FolderSelectDialog.FolderSelectListener {

    /** Connection to the tracking service. */
    private var trackingSession: ServiceBinder? = null
    /**
     * Route store obtained in onCreate. The queries, updates, deletes and duplicates in this class
     * go through it.
     */
    private lateinit var routeMan: RouteDatabase
    /**
     * Created in onActivityCreated. It holds the loaded rows and maps list positions and ids back
     * to RouteInfo items for the base class's selection logic.
     */
    private lateinit var adapter: P2PRouteListAdapter
    /**
     * Set only in onActivityCreated, so restartRouteLoader and onFolderSelectionChanged depend on
     * that having run.
     */
    private lateinit var loaderMan: LoaderManager

    /**
     * Sent as the "ob" loader argument on every reload, so rows come in descending _id order.
     */
    private val sortOrder = "_id DESC"

    /**
     * Stored by onFolderSelectionChanged and notified at the end of onLoadFinished. It stays set,
     * so later loads from restartRouteLoader notify it too.
     */
    private var refreshCallback: RefreshCallback? = null

    /**
     * Opens the map activity class supplied by MapAppSpecificsLoader in route edit mode for one
     * route. SINGLE_TOP lets a map activity already on top receive the intent instead of a new
     * instance being started.
     */
    private fun openRouteEditor(routeId: Long) {
        val intent = Intent(activity, MapAppSpecificsLoader.getInstance(context).mapActivityClass)
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.edit.route")
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
    }

    /**
     * The point list screen takes a single id under "route_id", while the map and details screens
     * take a "routeIds" array.
     */
    private fun openPointList(routeId: Long) {
        startActivity(Intent(activity, P2PRoutePointListActivity::class.java).apply {
            putExtra("route_id", routeId)
        })
    }

    private fun shareRoutes(routeIds: LongArray) {
        // The spread operator passes the array as the varargs of exportRoutes.
        RouteDialogs.exportRoutes(requireActivity(), *routeIds)
    }

    /**
     * Export a route.
     */
    private fun exportRoute(routeId: Long) {
        RouteDialogs.exportRoute(requireActivity(), routeId)
    }

    private fun openRouteDetails(routeId: Long) {
        // The details screen expects an array, so the single id is wrapped in a one-element array.
        val intent = Intent(activity, P2PRouteDetailsFragmentActivity::class.java)
        intent.putExtra("routeIds", longArrayOf(routeId))
        startActivity(intent)
    }

    private fun viewRoutes(routeIds: LongArray) {
        if (isLandscape) {
            activity
        }
        // Same intent shape as openRouteEditor but with the view value, so every id in routeIds is
        // shown on the map together.
        val intent = Intent(activity, MapAppSpecificsLoader.getInstance(context).mapActivityClass)
        intent.action = Intent.ACTION_VIEW
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
        intent.putExtra("com.miberen.view.what", "com.miberen.view.route")
        intent.putExtra("routeIds", routeIds)
        startActivity(intent)
    }

    private fun navigateToRoute(routeId: Long) {
        // Does nothing unless the service is bound and resumeTrackingById reports success. Then
        // the route is shown on the map and this screen is closed: through DialogHelper in
        // landscape, or by finishing the activity in portrait.
        trackingSession?.service()?.also {
            if (TrackingHelper.resumeTrackingById(requireActivity(), it, routeId)) {
                viewRoutes(longArrayOf(routeId))
                if (isLandscape) {
                    DialogHelper.closeDialog(this)
                } else {
                    activity?.finish()
                }
            }
        }
    }

    private fun restartRouteLoader() {
        // The loader arguments always include "ob". The parentId filter is added only when
        // parentId() is not -1. For example, parent 7 gives wc "parentId=?" and wa ["7"], while -1
        // sends no where clause. Loader id 0 is reused, so each restart replaces the previous
        // query.
        val args = Bundle()
        args.putString("ob", sortOrder)
        if (parentId() != -1L) {
            args.putString("wc", "parentId=?")
            args.putStringArray("wa", arrayOf(parentId().toString()))
        }
        loaderMan.restartLoader(0, args, this)
    }

    private fun showTrackOrRouteDialog(routeId: Long) {
        // The dialog reads "type" 1 and the route id from its arguments. It is opened after a
        // recording result (request 16) and after startRouteRecording succeeds.
        val dlg = TrackOrRouteDialog()

        val args = Bundle()
        args.putInt("type", 1)
        args.putLong("trackOrRouteId", routeId)
        dlg.arguments = args

        DialogHelper.show(this, dlg)
    }

    private fun resetSelection() {
        // Clears checked rows, reloads the list and ends the action mode. Used after routes are
        // duplicated or deleted, when the old selection no longer matches the rows.
        listView().clearChoices()
        restartRouteLoader()
        clearActionMode()
    }

    private fun startRouteRecording(routeId: Long): Boolean {
        // Stays false when there is no activity, or when the app is unlicensed, in which case the
        // trial prompt is shown instead. Otherwise the result of ensureConnected decides whether
        // the caller opens the dialog. The 16 passed here is the same code handled in
        // onActivityResult.
        var result = false

        activity?.also { act ->
            if (!AppHelper.isLicensed(act.application)) {
                AppHelper.showTrialPrompt(act)
            } else {
                result = NetworkStateReceiver.ensureConnected(act, routeId, 16)
            }
        }
        return result
    }

    override fun getItemAt(position: Int): RouteInfo {
        // Lets the base class turn list positions into items. The cast assumes the adapter holds
        // only RouteInfo rows.
        return adapter.getItem(position) as RouteInfo
    }

    override fun indexOfItem(item: RouteInfo): Int {
        // Matches by id, not by object, so an item kept from an earlier load still finds its row
        // after a reload.
        return adapter.indexOfId(item.id)
    }

    fun getRouteChildren(parentId: Long): ArrayList<RouteInfo> {
        // Queries the database directly rather than through the loader, returning one folder's
        // children ordered by itemType descending and then name.
        return routeMan.queryRouteInfos(
            "parentId =?",
            arrayOf(parentId.toString()),
            "itemType DESC, name",
            null
        )
    }

    override fun getCountLabel(count: Int): String {
        // count is passed twice: once to choose the plural form and once as the format argument.
        // For example, 1 yields the singular string with "1".
        return resources.getQuantityString(R.plurals.n_routes, count, count)
    }

    override fun onLoadFinished(loader: Loader<ArrayList<RouteInfo>>, data: ArrayList<RouteInfo>?) {
        // Distances are computed only when both a location and data exist, and folders are
        // skipped. Routes with no first point get no "length" extra.
        val location = currentLocation()
        if (location != null && data != null) {
            data.forEach {
                if (!it.isFolder) {
                    routeMan.getFirstPoint(it.id)?.also { geom ->
                        val loc = Location("")
                        loc.latitude = geom.lat
                        loc.longitude = geom.lon
                        // Stores the distance under "length". For example, a first point about 1.2
                        // km away stores roughly 1200f.
                        it.setExtra("length", currentLocation()!!.distanceTo(loc))
                    }
                }
            }
            adapter.setLocation(currentLocation()!!)
        }
        // The following steps run even when data is null, and setItems(null) then empties the
        // list. Choice mode and the selection text are reapplied to the new items, and the refresh
        // callback, if any, is told last.
        updateEmptyState()
        adapter.setItems(data)
        setChoiceMode(adapter, choiceMode())
        infoTextView().text = selectionText()
        refreshCallback?.onRefreshDone()
    }

    fun getRoutesByIds(ids: LongArray?): List<RouteInfo>? {
        // Null or empty input returns null without querying the database.
        return if (ids?.isNotEmpty() == true) {
            routeMan.getRouteInfosByIds(*ids)
        } else null
    }

    override fun getChildren(id: Long): ArrayList<RouteInfo> {
        return getRouteChildren(id)
    }

    override fun onFolderSelectionChanged(where: String, whereArgs: Array<String>, callback: RefreshCallback?) {
        // Keeps the callback for onLoadFinished, then reloads with the caller's where clause and
        // the fixed sort order. Unlike restartRouteLoader, this does not look at parentId().
        this.refreshCallback = callback
        val args = Bundle()
        args.putString("wc", where)
        args.putStringArray("wa", whereArgs)
        args.putString("ob", sortOrder)
        loaderMan.restartLoader(0, args, this)
    }

    override fun onRouteNamesChanged() {
        // Choice mode is reapplied after the base class has handled the change.
        super.onRouteNamesChanged()
        setChoiceMode(adapter, choiceMode())
    }

    override fun getActionModeCallback(): ActionMode.Callback {
        return RouteActionModeCallback()
    }

    override fun onTextsEntered(requestCode: Int, values: Array<String>, extra: Bundle) {
        // Request 1 treats values[0] as the name and values[1] as the description. The update runs
        // on the IO dispatcher, and the list is reset and the toast shown only when updateRoute
        // reports success.
        if (requestCode == 1 && values.isNotEmpty()) {
            val itemId = extra.getLong("ret.itemId")
            CoroutineScope(Dispatchers.Main).launch {
                val updated = withContext(Dispatchers.IO) {
                    val cv = ContentValues()
                    cv.put("name", values[0])
                    cv.put("desc", values[1])
                    routeMan.updateRoute(itemId, cv)
                }
                if (updated) {
                    listView().clearChoices()
                    restartRouteLoader()
                    clearActionMode()
                    // Sets the window's soft input state to hidden after the text entry.
                    activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
                    Toast.makeText(activity, R.string.routeUpdated, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    override fun onNameChosen(resId: Int, newName: String, ids: LongArray?, extras: Bundle?) {
        // resId matches the request code given to setTargetFragment. 120 creates a folder under
        // the current parentId() using the entered name. 201 renames a route only when exactly one
        // id came back. Any other code is ignored. Both database calls run on the calling thread.
        when (resId) {
            120 -> {
                Toast.makeText(activity, newName, Toast.LENGTH_SHORT).show()
                routeMan.createFolder(requireContext(), newName, parentId())
                onRouteNamesChanged()
            }
            201 -> {
                if (ids != null && ids.size == 1) {
                    val cv = ContentValues()
                    cv.put("name", newName)
                    routeMan.updateRoute(ids[0], cv)
                    onRouteNamesChanged()
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Returns early when there is no activity, which leaves adapter and loaderMan
        // uninitialized.
        val act = activity ?: return

        adapter = P2PRouteListAdapter(act, act.layoutInflater)
        listView().adapter = adapter
        adapter.setListener(this)
        loaderMan = LoaderManager.getInstance(this)
    }

    /**
     * Any result other than RESULT_OK is ignored. Request code 2 comes from showRouteInfoDialog,
     * 16 from the recording flow, and REQ_CODE_DELETE deletes the current selection.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any result other than RESULT_OK, such as a cancelled dialog, is dropped before the
        // request code is checked.
        if (resultCode != Activity.RESULT_OK) return
        if (requestCode == 2) {
            if (data != null) {
                // The checkbox state defaults to false and is passed to duplicateRoute. The route
                // id makes a round trip in the ptbundle that showRouteInfoDialog put into the
                // dialog's arguments.
                val keepCheckBoxState = data.getBooleanExtra("res.cb.state", false)
                if (data.hasExtra("com.miberen.mapapp.ptbundle")) {
                    val routeId = data.getBundleExtra("com.miberen.mapapp.ptbundle")?.getLong("routeId")
                    if (routeId != null) {
                        CoroutineScope(Dispatchers.Main).launch {
                            withContext(Dispatchers.IO) {
                                routeMan.duplicateRoute(routeId, keepCheckBoxState)
                            }
                            resetSelection()
                        }
                    }
                }
            }
        } else if (requestCode == 16) {
            // -1 is the fallback when the result has no "_id", and in that case no dialog is
            // opened.
            val routeId = data!!.getLongExtra("_id", -1L)
            if (routeId != -1L) {
                showTrackOrRouteDialog(routeId)
            }
        } else if (requestCode == REQ_CODE_DELETE) {
            try {
                // Deletes whatever is selected when the result arrives. Any exception is logged
                // and not shown to the user.
                deleteRoutes(selectedIds())
            } catch (e: Exception) {
                Logger.logError(e)
            }
        }
    }

    private fun deleteRoutes(ids: LongArray) {
        // The database delete and the registry update run on the IO dispatcher. resetSelection and
        // the toast run on the main dispatcher once that work returns.
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                routeMan.deleteRoutes(ids)

                // trackPoints is created on first use, then every deleted id is appended to it.
                if (WaypointRegistry.trackPoints == null) {
                    WaypointRegistry.trackPoints = ArrayList()
                }
                for (id in ids) {
                    WaypointRegistry.trackPoints!!.add(id)
                }
            }
            resetSelection()
            Toast.makeText(activity, R.string.routesDeleted, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, the onCreateOptionsMenu and onOptionsItemSelected overrides are not
        // called.
        setHasOptionsMenu(true)

        routeMan = RouteDatabase.getInstance(requireContext())
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<ArrayList<RouteInfo>> {
        // args is the Bundle built by restartRouteLoader or onFolderSelectionChanged.
        return RouteListLoader(requireContext(), args)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        // Items use group 101. Ids 300, 120 and 131–133 are dispatched in onOptionsItemSelected.
        // In landscape, the create item and the selection submenu go to the overflow.
        menu.add(101, 300, 0, R.string.menuImport)
            .setIcon(R.drawable.importIcon)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(101, 120, 0, R.string.menuCreate)
            .setIcon(R.drawable.createIcon)
            .setShowAsAction(if (isLandscape) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
        val sub = menu.addSubMenu(101, 130, 0, R.string.selectionMode)
        sub.add(0, 131, 0, R.string.selectionModeNone)
        sub.add(0, 132, 0, R.string.selectionModeSingle)
        sub.add(0, 133, 0, R.string.selectionModeMultiple)
        sub.item.setIcon(R.drawable.selectionModeIcon)
        sub.item.setShowAsAction(if (isLandscape) MenuItem.SHOW_AS_ACTION_NEVER else MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onLoaderReset(loader: Loader<ArrayList<RouteInfo>>) {
        // Empties the adapter so it no longer holds rows from the reset loader.
        adapter.setItems(null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Every handled id returns true. 301 opens the route calculation screen, and unknown ids
        // go to the base class.
        return when (item.itemId) {
            300 -> {
                ImportLauncher.importGeoItems(requireActivity())
                true
            }
            120 -> {
                // The name comes back through onNameChosen(120).
                val dlg = NameInputDialog()
                dlg.arguments = Bundle().apply { putString("title", getString(R.string.menuCreate)) }
                dlg.setTargetFragment(this, 120)
                DialogHelper.showDialog(activity, dlg)
                true
            }
            131 -> {
                setChoiceMode(adapter, ListView.CHOICE_MODE_NONE)
                true
            }
            132 -> {
                setChoiceMode(adapter, ListView.CHOICE_MODE_SINGLE)
                true
            }
            133 -> {
                setChoiceMode(adapter, ListView.CHOICE_MODE_MULTIPLE)
                true
            }
            301 -> {
                startActivity(Intent(activity, CalcRouteFragmentActivity::class.java))
                true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // Unbinding on pause pairs with onResume, which creates a new ServiceBinder each time.
        trackingSession?.unbind()
    }

    override fun onResume() {
        super.onResume()
        infoTextView().setText(R.string.listHint)
        // reloadPending lives in the companion, so a request made through updateReloadPending
        // while no list is resumed is applied on the next resume of any instance and then cleared.
        trackingSession = ServiceBinder(requireContext())
        if (reloadPending) {
            reload()
            reloadPending = false
        }
    }

    override fun onFolderSelected(folderId: Long) {
        // With no selection nothing happens. Otherwise parentId is changed on the in-memory items,
        // written with updateParents, and then names and the list are refreshed.
        if (selectedItems().isEmpty()) {
            return
        }
        for (item in selectedItems()) {
            item.parentId = folderId
        }
        routeMan.updateParents(selectedItems())
        onRouteNamesChanged()
        reload()
    }

    private fun showRouteInfoDialog(routeId: Long) {
        // Builds a copy confirmation with a checkbox. A route that is not found gives an empty
        // name in the message. The id goes into the ptbundle so onActivityResult can read it back
        // under request 2.
        val ri = routeMan.getRouteInfo(routeId)
        val dlg = CheckBoxDialogFragment2()
        val args = Bundle()
        args.putInt("action", 2)
        args.putString("msg", getString(R.string.copyRouteMessage, ri?.name ?: ""))
        args.putString(
            "bt.pos.txt",
            getString(android.R.string.copy)
        )
        args.putString("cb.text", getString(R.string.copyRouteCheckbox))
        val ptBundle = Bundle()
        ptBundle.putLong("routeId", routeId)
        args.putBundle("com.miberen.mapapp.ptbundle", ptBundle)
        dlg.arguments = args
        dlg.setTargetFragment(this, 2)
        DialogHelper.show(this, dlg)
    }

    override fun onItemClick(item: RouteInfo) {
        RouteDialogs.showRouteActionDialog(this, item, 1)
    }

    /**
     * Callback for route context menu.
     */
    private inner class RouteActionModeCallback :
        ShapeActionCallbackBase(ROUTE_MENU_IDS, listOf(2, 3, 201, 4, 5, 7, 12, 14)) {

        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            // Ids added here are dispatched in handleActionItem. Items 16 and 18 get no
            // show-as-action flag, so they stay in the overflow.
            menu.add(Menu.NONE, 1, 0, R.string.showOnMap).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            // offer route navigation only when the tracking service allows it
            if (TrackingHelper.isIdleState(trackingSession!!.service())) {
                // Added only when TrackingHelper reports the service as idle. trackingSession must
                // already be set, which onResume does.
                menu.add(Menu.NONE, 2, 0, R.string.followRoute).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
            menu.add(Menu.NONE, 14, 0, R.string.details).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 202, 0, "${getString(R.string.move)}…")
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            // StringUtil.concat builds a label from a string resource followed by an ellipsis.
            val nc = StringUtil
            val subMen = menu.addSubMenu(
                Menu.NONE,
                3,
                0,
                nc.concat(requireContext(), R.string.edit, "…")
            )
            subMen.add(Menu.NONE, 201, 0, R.string.rename)
            subMen.add(Menu.NONE, 5, 0, R.string.editPoints)
            subMen.add(Menu.NONE, 4, 0, R.string.editOnMap)
            subMen.item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

            menu.add(Menu.NONE, 7, 0, android.R.string.copy).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 17, 0, R.string.instructions).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 200, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 11, 0, nc.concat(requireContext(), R.string.share, "…")).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(Menu.NONE, 12, 0, nc.concat(requireContext(), R.string.exportRoute, "…")).setShowAsAction(
                MenuItem.SHOW_AS_ACTION_IF_ROOM
            )
            menu.add(Menu.NONE, 16, 0, R.string.mapCacheExport)
            menu.add(Menu.NONE, 18, 0, R.string.synchronize)
            return true
        }

        private fun handleActionItem(mode: ActionMode, mi: MenuItem): Boolean {
            // Returning false with no selection lets onActionItemClicked report the item as
            // unhandled. Single-route actions use the first id. For example, with ids [9, 4],
            // rename, export and details act on 9, while show on map and share get both ids.
            if (selectedItems().isEmpty()) {
                return false
            }
            val routeIds = DBItem.toIdArray(selectedItems())
            if (routeIds == null || routeIds.isEmpty()) {
                return false
            }
            val routeId = routeIds.first()

            when (mi.itemId) {
                1 -> viewRoutes(routeIds)
                2 -> navigateToRoute(routeId)
                201 -> {
                    // The new name comes back through onNameChosen(201).
                    val dlg = NameInputDialog()
                    dlg.arguments = Bundle().apply {
                        putString("title", getString(R.string.rename))
                        putString("name.sug", selectedItems().first().name)
                        putLongArray("itemIds", longArrayOf(routeId))
                    }
                    dlg.setTargetFragment(this@RouteListFragment, 201)
                    DialogHelper.showDialog(activity, dlg)
                }
                4 -> openRouteEditor(routeId)
                5 -> openPointList(routeId)
                7 -> showRouteInfoDialog(routeId)
                14 -> openRouteDetails(routeId)
                202 -> {
                    showFolderDialog(selectedItems(), getString(R.string.selectFolder))
                }
                11 -> shareRoutes(routeIds)
                12 -> exportRoute(routeId)
                16 -> {
                    if (startRouteRecording(routeId)) {
                        showTrackOrRouteDialog(routeId)
                    }
                }
                17 -> {
                    startActivity(
                        Intent(
                            activity,
                            RouteInstructionsListFragmentActivity::class.java
                        ).putExtra("route_id", selectedItems()[0].id)
                    )
                }
                18 -> {
                    try {
                        val context = requireContext()
                        // Id 18 copies the route JSON to the clipboard, writes it to route.json in
                        // the cache root (replacing any earlier file), then syncs it. An exception
                        // in any step is logged and skips the remaining steps.
                        val routeJson = routeMan.getRouteJson(routeId)
                        DialogHelper.copyText(requireActivity(), routeJson.toString())

                        val routeJsonFile = File(AppHelper.getCacheRootDir(context), "route.json")
                        FileWriter(routeJsonFile).use { out ->
                            out.write(routeJson.toString())
                        }

                        SyncClient(context).sync(
                            requireActivity(),
                            R.string.route,
                            routeJson,
                            object : SyncClient.ResultCallback() {
                                // The id delivered by SyncClient is saved as the route's
                                // global_id, and an indefinite snackbar shows it until dismissed.
                                override fun onGlobalId(id: Long) {
                                    val cv = ContentValues()
                                    cv.put("global_id", id)
                                    routeMan.updateRoute(routeId, cv)
                                    Snackbar.make(
                                        rootView(),
                                        "Item created with global id $id",
                                        Snackbar.LENGTH_INDEFINITE
                                    ).show()
                                }
                            }
                        )
                    } catch (e: Exception) {
                        Logger.logError(e)
                    }
                }
                19 -> {
                    Toast.makeText(context, "Route Id: $routeId", Toast.LENGTH_LONG).show()
                }
                20 -> {
                    MapAppSpecificsLoader.getInstance(requireContext()).debugAction()
                }
                21 -> {
                    // Analyzes the first selected item's points within their own bounding box.
                    // Nothing happens when getRoutePoints returns null.
                    val item = selectedItems().first()
                    val points = routeMan.getRoutePoints(item.id)
                    if (points != null) {
                        val bbox = BoundingBox.fromPoints(points)
                        RouteAnalyzer(item, bbox).analyze(points)
                    }
                }
                else -> return false
            }
            return true
        }

        override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            super.onPrepareActionMode(actionMode, menu)
            // The edit submenu (3) needs exactly one selected or checked item. Point and map
            // editing (5, 4) need exactly one selected item that is not a folder.
            menu.findItem(3)?.isEnabled = selectedIds().size == 1 || checkedItems().size == 1
            val enable = selectedIds().size == 1 && selectedItems().size == 1 && !selectedItems()[0].isFolder
            menu.findItem(5)?.isEnabled = enable
            menu.findItem(4)?.isEnabled = enable
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, mi: MenuItem): Boolean {
            // The base callback gets the first chance; handleActionItem runs only when the base
            // callback returns false.
            return super.onActionItemClicked(actionMode, mi)
                    || handleActionItem(actionMode, mi)
        }
    }

    companion object {
        /**
         * Companion state, shared by every instance of this fragment in the process.
         */
        private var reloadPending = false

        private val ROUTE_MENU_IDS = listOf(2, 14, 3, 7, 11, 12, 202, 16, 17)

        /**
         * Sets the flag that onResume checks and clears.
         */
        fun updateReloadPending(state: Boolean) {
            reloadPending = state
        }
    }
}
