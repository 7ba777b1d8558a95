/*
 * Connects a subclass's list view model to the screen. The title follows the model's title data,
 * the options menu writes a sort order into the model, and the name dialogs report back through
 * fragment results keyed by their request key. Rename and new-folder answers are applied through
 * the model, whose shown implementations then reload their list. Subclasses supply the view model
 * and the item and waypoint actions. setAllSelected needs the recycler view's adapter to be a
 * SelectableListAdapter.
 */
package com.miberen.mapapp.lists

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.SubMenu
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialogs.AlertDialogFragment
import app.dialogs.NameInputDialog
import app.geo.DialogHelper
import com.miberen.mapapp.SelectableListAdapter
import com.miberen.mapapp.ServiceBinder
import com.miberen.mapapp.R

/**
 * Base of the record lists (waypoints, routes): a RecyclerView with an empty view, the sort menu
 * (ids 131-134) and the actions the [ListActionModeCallback] calls.
 */
abstract class BaseListActivity : AppCompatActivity(), AlertDialogFragment.Callback {

    abstract val listViewModel: BaseListViewModel<*>

    abstract val layoutId: Int

    var actionMode: ActionMode? = null

    lateinit var sortMenu: SubMenu

    var trackingServiceConnection: ServiceBinder? = null

    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View

    abstract fun onItemClick(id: Long)

    abstract fun viewWaypointsOnMap()

    abstract fun openWaypointEditor(wpId: Long)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_list)
        recyclerView = findViewById(R.id.recyclerView)
        emptyView = findViewById(R.id.emptyView)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        listViewModel.titleData.observe(this) { title = it }

        // The target id is worked out when the answer arrives, not when the dialog opened. A blank
        // or missing name, or no id to rename, leaves everything unchanged.
        supportFragmentManager.setFragmentResultListener(RENAME_KEY, this) { _, result ->
            val name = result.getString("name")
            val id = renameId()
            if (!name.isNullOrBlank() && id != null) {
                listViewModel.renameItem(id, name)
            }
        }

        // A new folder is created only for a non-blank name.
        supportFragmentManager.setFragmentResultListener(NEW_FOLDER_KEY, this) { _, result ->
            result.getString("name")?.takeIf { it.isNotBlank() }?.let { listViewModel.createFolder(it) }
        }

        // Created here; onDestroy unbinds it and clears the field.
        trackingServiceConnection = ServiceBinder(this)
    }

    override fun onDestroy() {
        trackingServiceConnection?.unbind()
        trackingServiceConnection = null
        super.onDestroy()
    }

    /**
     * The sort order saved under [key] as an ordinal, or null when none was saved.
     */
    fun getSavedSortOrder(key: String): BaseListViewModel.SortOrder? {
        // Both -1 (nothing saved) and any ordinal past the enum's end give null through getOrNull;
        // a stored 1, for example, gives the second SortOrder constant.
        val ordinal = getPreferences(MODE_PRIVATE).getInt(key, -1)
        return BaseListViewModel.SortOrder.values().getOrNull(ordinal)
    }

    fun prepareRecyclerView() {
        // Sets a layout manager only when none is set, so later calls keep the existing one.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(this)
        }
    }

    fun getRecyclerView(): RecyclerView = recyclerView

    fun updateEmptyView() {
        // When there is no adapter, the count is 0 and the empty view is shown.
        val count = recyclerView.adapter?.itemCount ?: 0
        emptyView.visibility = if (count == 0) View.VISIBLE else View.GONE
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Submenu 130 holds items 131 to 134, which onOptionsItemSelected maps to sort orders;
        // item 120 opens the new-folder dialog.
        sortMenu = menu.addSubMenu(Menu.NONE, 130, 5, R.string.sort)
        sortMenu.add(Menu.NONE, 131, Menu.NONE, R.string.sort_by_date)
        sortMenu.add(Menu.NONE, 132, Menu.NONE, R.string.sort_by_name)
        sortMenu.add(Menu.NONE, 133, Menu.NONE, R.string.sort_by_distance)
        sortMenu.add(Menu.NONE, 134, Menu.NONE, R.string.sort_by_map_center)
        menu.add(Menu.NONE, 120, 4, R.string.action_new_folder)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the four sort ids reach the assignment below. The new-folder, home and unknown ids
        // return early from inside the when.
        val order = when (item.itemId) {
            131 -> BaseListViewModel.SortOrder.Date
            132 -> BaseListViewModel.SortOrder.Name
            133 -> BaseListViewModel.SortOrder.DistanceDeviceLocation
            134 -> BaseListViewModel.SortOrder.DistanceMapCenter
            120 -> {
                showNameDialog(R.string.action_new_folder, null, NEW_FOLDER_KEY)
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
        listViewModel.sortOrder = order
        return true
    }

    fun onSelectionDone() {
        actionMode?.finish()
    }

    /**
     * Asks for a new name of the one selected folder or item, else of the open folder, suggesting
     * its name ([title] for the open folder).
     */
    fun renameList(title: String) = showNameDialog(R.string.rename,
        listViewModel.itemsLiveData.value?.find { it.id == renameId() }?.name ?: title, RENAME_KEY)

    /**
     * Prefers the single selected folder, then the single selected item, then the open folder. Two
     * or more selections of one kind give null from singleOrNull, so that kind is passed over; for
     * example, two folders and one item selected renames the item.
     */
    private fun renameId() = listViewModel.selectedFolderIds.singleOrNull()
        ?: listViewModel.selectedItemIds.singleOrNull() ?: listViewModel.currentItem?.id

    private fun showNameDialog(titleId: Int, suggestion: String?, key: String) {
        val dlg = NameInputDialog()
        dlg.arguments = Bundle().apply {
            putString("title", getString(titleId))
            putString("name.sug", suggestion)
            putString("requestKey", key)
        }
        DialogHelper.show(this, dlg)
    }

    fun openItemById(id: Long) {
        openWaypointEditor(id)
    }

    fun openFolderById(id: Long) {
        onItemClick(id)
    }

    fun setAllSelected(selected: Boolean) {
        val adapter = recyclerView.adapter as SelectableListAdapter<*>
        if (selected) {
            // Selecting adds every adapter item's id to the adapter's set. The adapter is redrawn
            // before the view model hears of the change.
            adapter.selectedIds.addAll(adapter.items.map { it.id })
        } else {
            adapter.selectedIds.clear()
        }
        adapter.notifyDataSetChanged()
        @Suppress("UNCHECKED_CAST")
        val viewModel = listViewModel as BaseListViewModel<model.DBItem>
        // Each item goes to the model with a fresh copy of the id set, then the model is called
        // once more with null. Because each call gets a copy, later changes to the adapter's set
        // do not alter what the model already received.
        adapter.items.forEach { viewModel.updateSelection(HashSet(adapter.selectedIds), it) }
        listViewModel.updateSelection(HashSet(adapter.selectedIds), null)
    }

    /**
     * The delete confirmation (action 2) of the action mode.
     */
    override fun onResult(requestCode: Int, data: Intent?) {
        if (requestCode == 2) {
            listViewModel.deleteSelected()
            // After the delete, the action mode is closed.
            actionMode?.finish()
        }
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {
    }

    override fun onDismissed(requestCode: Int) {
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    companion object {
        private const val RENAME_KEY = "list.rename"
        private const val NEW_FOLDER_KEY = "list.new_folder"
    }
}
