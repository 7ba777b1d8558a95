/*
 * Provides the contextual action bar for a list's multi-selection mode, working on the selection
 * sets held by the activity's list view model. onCreateActionMode builds the menu with fixed
 * numeric ids, and onPrepareActionMode hides show or open unless exactly one item or folder is
 * selected. onActionItemClicked sends each id to the matching activity call, and
 * onDestroyActionMode clears the selection in both the adapter and the view model.
 */
package com.miberen.mapapp.lists

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.R
import com.miberen.mapapp.R.string as ResourceIds
import com.miberen.mapapp.SelectableListAdapter
import app.geo.DialogHelper
import app.dialogs.AlertDialogFragment

abstract class ListActionModeCallback(
    listActivity: BaseListActivity,
    private val recyclerView: RecyclerView,
    private val title: String?
) : ActionMode.Callback {

    private val activity: BaseListActivity = listActivity

    /**
     * Subclasses override this to add entries. When it is non-empty, show, open and these entries
     * go into a submenu. Their clicks reach the else branch below and report false unless a
     * subclass handles them.
     */
    open val items: List<ActionItem> = emptyList()

    override fun onActionItemClicked(actionMode: ActionMode, menuItem: MenuItem): Boolean {
        // Ids here must match those added in onCreateActionMode; any other id returns false.
        var handled = true

        when (menuItem.itemId) {
            1 -> activity.onSelectionDone()
            2 -> {

                val context = activity.applicationContext
                val listViewModel = activity.listViewModel
                val selectedFolderIds = listViewModel.selectedFolderIds
                val selectedItemIds = listViewModel.selectedItemIds

                val dlg = AlertDialogFragment()

                val args = Bundle()
                // Tags the confirmation dialog with the delete menu id 2.
                args.putInt("action", 2)

                // The item count includes items inside selected folders. With no folders selected,
                // the message uses only the item count. Otherwise it shows the folder plural and
                // then the item count in parentheses, e.g. 2 folders holding 5 items gives the
                // folder text for 2 followed by the item text for 5 in brackets.
                if (selectedFolderIds.size == 0) {
                    val resId = ResourceIds.msgIdDeleteItems
                    val count = selectedItemIds.size
                    val msg = context.getString(resId, listViewModel.formatSelectionCount(count))
                    args.putString("msg", msg)
                } else {
                    val countItems = listViewModel.selectedItemIds.size
                    val countFolders = selectedFolderIds.size

                    val sb = context.resources.getQuantityString(
                        R.plurals.msgIdFolderCount,
                        countFolders,
                        countFolders
                    ) + " (" + listViewModel.formatSelectionCount(countItems) + ")"

                    val msg = context.getString(ResourceIds.msgIdDeleteItems, sb)
                    args.putString("msg", msg)
                }

                args.putString("bt.pos.txt", context.getString(R.string.ok))

                dlg.arguments = args

                DialogHelper.show(activity, dlg)
            }
            3 -> activity.renameList(activity.listViewModel.getListTitle())
            4 -> {
                // The set is unordered, so firstOrNull picks any id; onPrepareActionMode shows
                // this entry only when exactly one item is selected.
                activity.listViewModel.selectedItemIds.firstOrNull()?.also { id ->
                    activity.openItemById(id)
                }
            }
            5 -> activity.listViewModel.selectedFolderIds.firstOrNull()?.also { id ->
                activity.openFolderById(id)
            }
            10 -> activity.setAllSelected(true)
            11 -> activity.setAllSelected(false)
            else -> handled = false
        }

        return handled
    }

    override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        menu.add(
            Menu.NONE,
            1,
            0,
            ResourceIds.actionDone
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(
            Menu.NONE,
            3,
            2,
            ResourceIds.actionRename
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        // Without extra items, show and open sit directly in the action menu.
        if (items.isEmpty()) {
            menu.add(Menu.NONE, 4, 6, ResourceIds.actionShow).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(Menu.NONE, 5, 0, ResourceIds.actionOpen).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        } else {
            // Submenu id 42 groups show, open and the subclass items under the show title.
            val foo = menu.addSubMenu(Menu.NONE, 42, 6, ResourceIds.actionShow)
            foo.add(Menu.NONE, 4, 0, ResourceIds.actionShow).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            foo.add(Menu.NONE, 5, 0, ResourceIds.actionOpen).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            items.forEach {
                foo.add(Menu.NONE, it.id, 0, it.titleRes).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            }
        }

        menu.add(
            Menu.NONE,
            10,
            8,
            ResourceIds.actionSelectAll
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(
            Menu.NONE,
            11,
            10,
            ResourceIds.actionSelectNone
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        menu.add(
            Menu.NONE,
            2,
            12,
            R.string.delete
        ).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        title?.also { actionMode.title = it }
        return true
    }

    override fun onDestroyActionMode(actionMode: ActionMode) {
        // The cast throws if the adapter is not a SelectableListAdapter. The adapter is cleared in
        // a posted runnable, while the view model selection is cleared immediately.
        val adapter = recyclerView.adapter as SelectableListAdapter<*>
        recyclerView.post {
            adapter.clearSelection()
        }
        activity.listViewModel.clearSelection()
    }

    override fun onPrepareActionMode(actionMode: ActionMode, menu: Menu): Boolean {
        val listViewModel = activity.listViewModel
        // Selecting one folder also adds its contained items to selectedItemIds, so a folder
        // holding 3 items hides show, since the item count is then 3, while open stays visible.
        menu.findItem(4)?.also {
            val numSelectedItems = listViewModel.selectedItemIds.size
            it.isVisible = numSelectedItems == 1
        }
        val numSelectedFolders = listViewModel.selectedFolderIds.size
        menu.findItem(5).isVisible = numSelectedFolders == 1
        return true
    }

    /**
     * A subclass menu entry: a menu item id and the string resource used as its title.
     */
    class ActionItem(val id: Int, val titleRes: Int)

    companion object
}
