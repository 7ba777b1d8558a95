/*
 * Shows the user's routes and route folders in a RecyclerView, all driven by RouteListViewModel.
 * Each item list the view model emits is wrapped in a new RouteAdapter, and each non-null
 * selection summary starts or retitles a contextual action mode. Taps and selection changes go
 * from the adapter's listener back into the view model; the action mode callback then reads the
 * view model's selected ids to decide which actions to show and which route they act on. The sort
 * order is restored from private preferences in onCreate and saved in onPause under the same key.
 * Dialog results return through onCheckResult and onTextsEntered and are forwarded to the view
 * model.
 */
package com.miberen.mapapp.lists

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.view.ActionMode
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.MapAppSpecificsLoader
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteDialogs
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ThumbnailLoader
import com.miberen.mapapp.TrackingHelper
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import app.dialogs.CheckBoxDialogFragment2
import app.dialogs.EnterMultiTextDialog
import model.RouteInfo
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.setStringOrHide

class RouteListActivity : BaseListActivity(), EnterMultiTextDialog.EnterMultiTextListener, CheckBoxDialogFragment2.CheckBoxListener {

    companion object {
        /**
         * Action ids shared by onCreateActionMode, onPrepareActionMode and onActionItemClicked.
         * Only ACTION_EDIT_ID is supplied through the callback's items list; the other two are
         * added to the menu directly.
         */
        private const val ACTION_ADD_TO_TRACK_ID = 200
        private const val ACTION_EDIT_ID = 202
        private const val ACTION_SHOW_DIALOG_ID = 204
    }

    private val listLayoutId: Int = 3

    override val layoutId: Int
        get() = listLayoutId

    /**
     * Scoped to this activity, so the list, selection and sort order survive configuration
     * changes; listViewModel hands the same instance to the base class.
     */
    private val viewModel: RouteListViewModel by viewModels()

    override val listViewModel: BaseListViewModel<*>
        get() = viewModel

    override fun onPause() {
        // The sort order is stored as an enum ordinal, so reordering SortOrder's constants would
        // change which order a stored value restores.
        super.onPause()
        //remember sort order
        with(getPreferences(MODE_PRIVATE).edit()) {
            this?.putInt("routeListSortOrder", viewModel.sortOrder.ordinal)
            this?.apply()
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloads the items on every return to the foreground, so the list shows changes made
        // while another screen was on top.
        viewModel.updateItems()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned only when a saved value exists; otherwise the view model keeps its own default
        // order.
        getSavedSortOrder("routeListSortOrder")?.also {
            viewModel.sortOrder = it
        }

        // Each emission rebuilds the adapter and invalidates the options menu, so
        // onPrepareOptionsMenu recomputes item 133's visibility. A null list would throw at the !!
        // cast.
        viewModel.itemsLiveData.observe(this) {
            invalidateOptionsMenu()
            setupList(it!!)
        }

        viewModel.selectionSummaryData.observe(this) {
            if (null != it) {
                // Reuses an action mode that is already running instead of starting a second one,
                // and only updates its title to the new summary.
                with(actionMode ?: startSupportActionMode(RouteActionModeCallback())) {
                    actionMode = this
                    this?.title = it
                }
            } else {
                actionMode?.finish()
                actionMode = null
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        // Appended after the base class's sort entries; onOptionsItemSelected handles id 135.
        sortMenu.add(Menu.NONE, 135, Menu.NONE, R.string.sort_by_length)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Item 133 belongs to the base class's menu and is shown only while the view model reports
        // a location.
        menu.findItem(133).isVisible = viewModel.hasLocation()
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Id 135 is the sort-by-length entry added in onCreateOptionsMenu; any other id goes to
        // the base class.
        return if (item.itemId == 135) {
            viewModel.sortOrder = BaseListViewModel.SortOrder.RouteLength
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Receives the copy dialog's result. The route id comes from the pass-through bundle built in
     * showRouteDialog; a missing bundle is ignored.
     */
    override fun onCheckResult(requestCode: Int, result: Boolean, ptBundle: Bundle?) {
        ptBundle?.also {
            val routeId = it.getLong("routeId")
            viewModel.updateCheckStatus(routeId, result)
        }
    }

    override fun onTextsEntered(requestCode: Int, texts: Array<String>, extras: Bundle) {
        // Request code 4 matches the code given to createRouteActionDialog in openWaypointEditor.
        // texts[0] is taken as the name and texts[1] as the description, so at least two texts are
        // expected.
        if (requestCode == 4 && extras.containsKey("ret.itemId")) {
            viewModel.updateRouteNameAndDescription(extras.getLong("ret.itemId"), texts[0], texts[1])
        }
    }

    /**
     * Called for every new item list. The adapter receives the view model's checkedIds, so the
     * checked state carries over when the list is rebuilt.
     */
    private fun setupList(routes: List<RouteInfo>) {
        val listener = object : SelectableListAdapter.SelectionListener<RouteInfo> {
            override fun onSelectionChanged(checkedIDs: Set<Long>, item: RouteInfo?) {
                viewModel.updateSelection(checkedIDs, item)
                // Invalidating makes onPrepareActionMode re-check how many items are selected.
                actionMode?.invalidate()
            }

            override fun isClickBlocked(clickedItem: RouteInfo): Boolean {
                return false
            }

            override fun onItemClicked(id: Long) {
                // Ids the view model can't find are ignored. A folder changes the folder
                // selection; a route opens its details screen with a single-element id array.
                viewModel.findItemById(id)?.also { sItem ->
                    if (sItem.isFolder) {
                        viewModel.setFolderSelection(sItem)
                    } else {
                        Intent(this@RouteListActivity, P2PRouteDetailsFragmentActivity::class.java).apply {
                            this.putExtra("routeIds", longArrayOf(sItem.id))
                            startActivity(this)
                        }
                    }
                }
            }
        }

        prepareRecyclerView()
        val listView = getRecyclerView()
        val adapter = RouteAdapter(
            this@RouteListActivity,
            routes,
            listener,
            viewModel.checkedIds
        )
        // A long click switches the list into selection mode.
        adapter.selectionMode = SelectableListAdapter.SelectionMode.LongCLickToSwitchSelectionMode
        adapter.clearOnSelect = true
        listView.adapter = adapter
        updateEmptyView()
    }

    /**
     * Sends every selected id, not just the first. With FLAG_ACTIVITY_SINGLE_TOP, a map activity
     * already on top of the stack is reused instead of being stacked again.
     */
    override fun viewWaypointsOnMap() {
        startActivity(
            Intent(this, MapAppSpecificsLoader.getInstance(this).mapActivityClass).apply {
                action = Intent.ACTION_VIEW
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                putExtra("com.miberen.view.what", "com.miberen.view.route")
                putExtra("routeIds", viewModel.selectedItemIds.toLongArray())
            })
    }

    override fun openWaypointEditor(routeId: Long) {
        viewModel.findItemById(routeId)?.also {
            // Request code 4 is what onTextsEntered checks before saving the edited name and
            // description.
            val dlg: DialogFragment = RouteDialogs.createRouteActionDialog(this, it, 4)
            DialogHelper.showDialog(this, dlg)
        }
    }

    override fun onItemClick(itemId: Long) {
        listViewModel.openFolder(itemId)
    }

    private class RouteAdapter(
        ctx: Context,
        routeInfos: List<RouteInfo>,
        selectionChangeListener: SelectableListAdapter.SelectionListener<RouteInfo>,
        checkedIDs: Set<Long>?
    ) : SelectableListAdapter<RouteInfo>(ctx, routeInfos, selectionChangeListener, checkedIDs) {

        private val formatter = DistanceFormatter()

        /**
         * The loader calls back with the position passed to loadThumbnail; for -1 the whole list
         * is refreshed, otherwise only that row. Failed loads cause no refresh.
         */
        private val thumbnailLoader = ThumbnailLoader(ctx) { success, itemPos ->
            if (success) {
                if (itemPos != -1) {
                    notifyItemChanged(itemPos)
                } else {
                    notifyDataSetChanged()
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): RouteViewHolder {
            val v = inflater.inflate(R.layout.route_list_item, parent, false)
            return RouteViewHolder(v)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
            bindRouteView((holder as RouteViewHolder), i)
        }

        /**
         * Folders get a fixed icon and a folder label, and their duration and container views are
         * hidden. Routes fill in every view and reset each visibility, because recycled holders
         * may still show state left over from a folder.
         */
        private fun bindRouteView(holder: RouteViewHolder, i: Int) {

            val rt = items[i]
            holder.nameView.text = rt.name

            if (rt.isFolder) {
                holder.thumbnail.imageView.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.folder_big))
                holder.thumbnail.visibility = View.VISIBLE
                holder.durationView.visibility = View.GONE
                holder.statusView.setText(R.string.folder)
                holder.statusView.visibility = View.VISIBLE
                holder.container.visibility = View.GONE
            } else {
                // If no bitmap is returned, the thumbnail stays hidden until the loader's callback
                // rebinds this position, which is why i is passed.
                val loadedBitmap = thumbnailLoader.loadThumbnail(context, rt.id, holder.thumbnail.imageView, i)

                holder.thumbnail.visibility = if (loadedBitmap != null) {
                    holder.thumbnail.setImageBitmap(loadedBitmap)
                    View.VISIBLE
                } else {
                    View.GONE
                }

                holder.durationView.apply {
                    text = DateFormatHelper.formatDuration(rt.duration)
                    visibility = View.VISIBLE
                }
                holder.statusView.setStringOrHide(rt.description)
                holder.container.visibility = View.VISIBLE

                // The length is converted with the shared formatter and inserted into the
                // route_length_format string.
                holder.summaryView.text = context.getString(
                    R.string.route_length_format,
                    DistanceUnits.convertDistance(rt.length, formatter).format(context)
                )

                holder.countView.apply {
                    if (rt.isFolder) visibility = View.GONE
                    else {
                        // getQuantityString picks the plural form from pointCount, e.g. 1 gives
                        // the singular form and 5 the plural form.
                        text = this@RouteAdapter.context.resources.getQuantityString(
                            R.plurals.point_count, rt.pointCount,
                            rt.pointCount
                        )
                        visibility = View.VISIBLE
                    }
                }

                // The distance row appears only when the item carries a "dist" extra, which is
                // cast to Double.
                if (rt.hasExtra("dist")) {
                    with(holder.distanceView) {
                        text = DistanceUnits.convertDistance(rt.getExtra("dist") as Double, formatter)
                            .format(this@RouteAdapter.context)
                        visibility = View.VISIBLE
                    }
                } else
                    holder.distanceView.visibility = View.GONE
            }

            // Runs for folders and routes alike, after all content has been bound.
            bindSelectable(holder, rt.id, i, holder.thumbnail)
        }

    }

    /**
     * onCheckedChanged sets the selected state on every text view, so their selected-state styling
     * follows the row's checked state. The thumbnail and the container are not included.
     */
    private class RouteViewHolder(view: View) : CheckableViewHolder(view) {

        val thumbnail: SelectableImageView = view.findViewById(R.id.thumbnail)
        val durationView = view.findViewById<TextView>(R.id.duration)
        val nameView = view.findViewById<TextView>(R.id.name)
        val statusView = view.findViewById<TextView>(R.id.status)
        val container: View = view.findViewById(R.id.container)
        val summaryView: TextView = view.findViewById(R.id.summary)
        val countView: TextView = view.findViewById(R.id.count)
        val distanceView: TextView = view.findViewById(R.id.distance)

        override fun onCheckedChanged(checked: Boolean) {
            durationView.isSelected = checked
            nameView.isSelected = checked
            statusView.isSelected = checked
            summaryView.isSelected = checked
            countView.isSelected = checked
            distanceView.isSelected = checked
        }
    }

    /**
     * An inner class, so it can reach viewModel and the activity's methods. Its actions are meant
     * for exactly one selected route; see onPrepareActionMode.
     */
    private inner class RouteActionModeCallback(title: String? = null) :
        ListActionModeCallback(this@RouteListActivity, getRecyclerView(), title) {

        private val menuItems = listOf(
            ActionItem(ACTION_EDIT_ID, R.string.edit_route)
        )

        override val items: List<ActionItem> get() = menuItems

        /**
         * The route info is fetched asynchronously and the dialog is shown from the callback. A
         * null result leaves an empty name in the message. The nested pass-through bundle carries
         * routeId back to onCheckResult.
         */
        private fun showRouteDialog(routeId: Long) {
            viewModel.fetchRouteInfo { routeInfo: RouteInfo? ->
                val frag = CheckBoxDialogFragment2()
                val args = Bundle()
                args.putString("msg", getString(R.string.copy_route_msg, routeInfo?.name ?: ""))
                args.putString("bt.pos.txt", getString(android.R.string.copy))
                args.putString("cb.text", getString(R.string.copy_route_option))
                val ptBundle = Bundle()
                ptBundle.putLong("routeId", routeId)
                args.putBundle("com.miberen.mapapp.ptbundle", ptBundle)
                frag.arguments = args
                DialogHelper.showDialog(this@RouteListActivity, frag)
            }
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            var res = true

            // Every branch acts only on the first selected id; with nothing selected, nothing
            // happens and true is still returned.
            when (item.itemId) {
                ACTION_ADD_TO_TRACK_ID -> {
                    // Nothing happens when no tracking service is connected. Only if tracking
                    // resumes does the map open and this activity finish.
                    viewModel.selectedItemIds.firstOrNull()?.also { routeId ->
                        this@RouteListActivity.trackingServiceConnection?.getService()?.also { trackingService ->
                            if (TrackingHelper.resumeTrackingById(this@RouteListActivity, trackingService, routeId)) {
                                this@RouteListActivity.viewWaypointsOnMap()
                                this@RouteListActivity.finish()
                            }
                        }
                    }
                }

                ACTION_EDIT_ID -> {
                    viewModel.selectedItemIds.firstOrNull()?.also { routeId ->
                        Intent(
                            this@RouteListActivity,
                            MapAppSpecificsLoader.getInstance(this@RouteListActivity).mapActivityClass
                        ).apply {
                            action = Intent.ACTION_VIEW
                            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("com.miberen.view.what", "com.miberen.edit.route")
                            this.putExtra("routeIds", longArrayOf(routeId))
                            this@RouteListActivity.startActivity(this)
                        }
                    }
                }

                ACTION_SHOW_DIALOG_ID -> {
                    viewModel.selectedItemIds.firstOrNull()?.also { routeId ->
                        showRouteDialog(routeId)
                    }
                }

                else -> {
                    // Ids not handled here, including the base class's own actions, are passed on
                    // with their result.
                    res = super.onActionItemClicked(mode, item)
                }
            }

            return res
        }

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            super.onCreateActionMode(mode, menu)
            menu.add(Menu.NONE, ACTION_ADD_TO_TRACK_ID, 1, R.string.start_route)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, ACTION_SHOW_DIALOG_ID, 7, R.string.copy_route)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // For example, with two routes selected, start and copy are hidden, while edit stays
            // visible but disabled.
            val singleSelection = listViewModel.selectedItemIds.size == 1
            menu.findItem(ACTION_ADD_TO_TRACK_ID)?.isVisible = singleSelection
            menu.findItem(ACTION_EDIT_ID)?.isEnabled = singleSelection
            menu.findItem(ACTION_SHOW_DIALOG_ID)?.isVisible = singleSelection
            return super.onPrepareActionMode(mode, menu)
        }
    }
}
