package com.miberen.mapapp

import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ActionMode
import androidx.fragment.app.Fragment
import app.dialogs.ConfirmDialogFragment
import app.dialogs.FolderSelectDialog
import app.geo.DialogHelper
import app.geo.LocationProvider
import app.geo.ThemeHelper
import model.DBItem

/**
 * A list of DBItems kept in folders. A click on a folder opens it, handleBackPressed goes back up
 * to the parent folder, a long click starts the action mode that works on the checked items.
 * The subclass loads the rows of a folder (onFolderSelectionChanged) and owns the adapter.
 */
abstract class AbstractFolderSupportingItemSelectListFragment<T : DBItem>(private val titleResId: Int) :
    Fragment(), AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ResultCallback {

    /** Completed once the rows asked for by onFolderSelectionChanged are shown. */
    interface RefreshCallback {
        fun onRefreshDone()
    }

    private lateinit var root: LinearLayout
    private lateinit var list: ListView
    private lateinit var infoText: TextView
    private lateinit var emptyText: TextView

    /** The opened folders, innermost last; empty at the root (-1). */
    private val folderPath = ArrayList<Long>()

    /** Items checked before a reload; checked again by setChoiceMode once the new rows are set. */
    private var pendingSelection: List<T> = emptyList()

    private var actionMode: ActionMode? = null

    var locationProvider: LocationProvider? = null

    /** The checked items that are not folders, and the checked folders; refreshed by updateActionMode. */
    val selectedItems = ArrayList<T>()
    val selectedFolderItems = ArrayList<T>()

    val selectedIds: List<Long>
        get() = selectedItems().map { it.id }

    /** The adapter filter: 0 all rows, 1 only folders, 2 only items. */
    var filterMode = 0

    val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    fun isTablet(): Boolean = ThemeHelper.isTabletMode(requireContext())

    abstract fun getItemAt(position: Int): T?

    abstract fun indexOfItem(item: T): Int

    /** The items in a folder; a list without folders has none. */
    open fun getChildren(id: Long): ArrayList<T> = ArrayList()

    abstract fun getCountLabel(count: Int): String

    abstract fun getActionModeCallback(): ActionMode.Callback?

    abstract fun onFolderSelectionChanged(where: String, whereArgs: Array<String>, callback: RefreshCallback?)

    /** A click on an item that is not a folder. */
    open fun onItemClick(item: T) {}

    /** The adapters report a click on a row's icon with the row's item. */
    @Suppress("UNCHECKED_CAST")
    override fun onResult(result: Any?) {
        (result as? T)?.let { if (it.isFolder) openFolder(it.id) else onItemClick(it) }
    }

    open fun onRouteNamesChanged() {
        reload()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val ctx = inflater.context
        root = LinearLayout(ctx)
        root.orientation = LinearLayout.VERTICAL
        infoText = TextView(ctx)
        root.addView(infoText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        emptyText = TextView(ctx)
        emptyText.setText(titleResId)
        root.addView(emptyText, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        list = ListView(ctx)
        list.id = android.R.id.list
        list.choiceMode = AbsListView.CHOICE_MODE_MULTIPLE
        list.emptyView = emptyText
        list.onItemClickListener = this
        list.onItemLongClickListener = this
        root.addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        savedInstanceState?.getLongArray("folderPath")?.let { ids -> folderPath.addAll(ids.toList()) }
        return root
    }

    /** The opened folder's rows are loaded once the view and the host activity are set up. */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        reload()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLongArray("folderPath", folderPath.toLongArray())
    }

    fun listView(): ListView = list

    fun rootView(): View = root

    fun infoTextView(): TextView = infoText

    /** The opened folder, -1 at the root. */
    fun parentId(): Long = if (folderPath.isEmpty()) -1L else folderPath.last()

    fun currentLocation(): Location? = context?.let { LocationProvider.getLastKnownLocation(it) }

    fun choiceMode(): Int = list.choiceMode

    /** The checked list positions. */
    fun checkedItems(): MutableList<Int> {
        val checked = list.checkedItemPositions ?: return ArrayList()
        val positions = ArrayList<Int>()
        for (i in 0 until checked.size()) {
            if (checked.valueAt(i)) positions.add(checked.keyAt(i))
        }
        return positions
    }

    fun selectedItems(): MutableList<T> = checkedItems().mapNotNullTo(ArrayList()) { getItemAt(it) }

    fun selectedPositions(): MutableList<Int> = checkedItems()

    /** The items checked before the reload, to be checked again in the new rows. */
    fun pendingSelection(): List<T> = pendingSelection

    fun clearAdapterSelection() = list.clearChoices()

    /** Shows the adapter's rows and checks the given items again. */
    fun setupAdapter(adapter: ListAdapter?, selection: List<T>) {
        pendingSelection = selection
        adapter?.let { setChoiceMode(it, list.choiceMode) }
    }

    fun selectedIds(): LongArray = DBItem.toIdArray(selectedItems())

    fun selectionText(): String {
        val selected = checkedItems().size
        val label = getCountLabel(list.count)
        return if (selected > 0) "$selected / $label" else label
    }

    /** Sets the adapter's choice mode and checks again the items that were checked before the reload. */
    fun setChoiceMode(adapter: ListAdapter, mode: Int) {
        if (list.adapter !== adapter) list.adapter = adapter
        list.choiceMode = mode
        list.clearChoices()
        if (mode != AbsListView.CHOICE_MODE_NONE) {
            for (item in pendingSelection) {
                val pos = indexOfItem(item)
                if (pos >= 0) list.setItemChecked(pos, true)
            }
        }
        pendingSelection = emptyList()
        updateActionMode()
    }

    /** The rows an adapter was loaded with; the filter shows those its mode lets through. */
    private var filteredAdapter: ArrayAdapter<T>? = null
    private val loadedRows = ArrayList<T>()

    /** Keeps the mode, so a new adapter gets the same filter: 0 all rows, 1 only folders, 2 only items. */
    fun applyFilter(adapter: Filterable?, mode: Int) {
        filterMode = mode
        @Suppress("UNCHECKED_CAST")
        val rows = adapter as? ArrayAdapter<T> ?: return
        if (rows !== filteredAdapter) {
            filteredAdapter = rows
            loadedRows.clear()
            for (i in 0 until rows.count) rows.getItem(i)?.let { loadedRows.add(it) }
        }
        rows.setNotifyOnChange(false)
        rows.clear()
        rows.addAll(loadedRows.filter { mode == 0 || it.isFolder == (mode == 1) })
        rows.notifyDataSetChanged()
        (this as? Filter.FilterListener)?.onFilterComplete(rows.count)
    }

    fun setItemEnabled(menu: Menu, itemId: Int, enabled: Boolean) {
        menu.findItem(itemId)?.isEnabled = enabled
    }

    fun updateEmptyState() {
        emptyText.setText(titleResId)
    }

    /** Loads the rows of the opened folder again, keeping the checked items. */
    open fun reload() {
        pendingSelection = selectedItems()
        onFolderSelectionChanged("parentId=?", arrayOf(parentId().toString()), null)
    }

    fun openFolder(folderId: Long) {
        clearActionMode()
        list.clearChoices()
        folderPath.add(folderId)
        reload()
    }

    /** Goes up one folder; false at the root, so the caller handles the key. */
    fun handleBackPressed(): Boolean {
        if (folderPath.isEmpty()) return false
        clearActionMode()
        list.clearChoices()
        folderPath.removeAt(folderPath.size - 1)
        reload()
        return true
    }

    /** Folders for the folder dialog: the folders below folderId. */
    open fun getFolderItems(folderId: Long): List<DBItem> = getChildren(folderId).filter { it.isFolder }

    fun showFolderDialog(items: List<T>, title: String) {
        if (items.isEmpty()) return
        val dlg = FolderSelectDialog()
        dlg.arguments = Bundle().apply {
            putLong("folderId", -1L)
            putString("title", title)
        }
        @Suppress("DEPRECATION")
        dlg.setTargetFragment(this, 0)
        DialogHelper.show(this, dlg)
    }

    /** Asks before deleting; a yes comes back as onActivityResult(REQ_CODE_DELETE). */
    fun showDeleteConfirmation() {
        val dlg = ConfirmDialogFragment()
        dlg.arguments = Bundle().apply {
            putInt("action", REQ_CODE_DELETE)
            putString("title", getString(R.string.confirm_delete))
            putString("msg", getString(R.string.msgIdDeleteItems, getCountLabel(checkedItems().size)))
        }
        @Suppress("DEPRECATION")
        dlg.setTargetFragment(this, REQ_CODE_DELETE)
        DialogHelper.show(this, dlg)
    }

    /** Asks before deleting items; a yes comes back as onActivityResult(REQ_CODE_DELETE) with their ids in "sel.items". */
    fun showDeleteConfirmation(items: List<T>, msg: String) {
        val dlg = ConfirmDialogFragment()
        dlg.arguments = Bundle().apply {
            putInt("action", REQ_CODE_DELETE)
            putString("title", getString(R.string.confirm_delete))
            putString("msg", msg)
            putParcelable("returnData", Intent().putExtra("sel.items", DBItem.toIdArray(items)))
        }
        @Suppress("DEPRECATION")
        dlg.setTargetFragment(this, REQ_CODE_DELETE)
        DialogHelper.show(this, dlg)
    }

    fun clearActionMode() {
        actionMode?.finish()
        actionMode = null
    }

    /** Starts the action mode for a selection, finishes it without one, and refreshes its menu. */
    fun updateActionMode() {
        selectedItems.clear()
        selectedFolderItems.clear()
        for (item in selectedItems()) {
            if (item.isFolder) selectedFolderItems.add(item) else selectedItems.add(item)
        }
        val count = checkedItems().size
        if (count == 0) {
            clearActionMode()
        } else {
            if (actionMode == null) {
                val cb = getActionModeCallback() ?: return
                actionMode = (activity as? AppCompatActivity)?.startSupportActionMode(cb)
            }
            actionMode?.title = selectionText()
            actionMode?.invalidate()
        }
        if (::infoText.isInitialized) infoText.text = selectionText()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = getItemAt(position) ?: return
        if (actionMode != null) {
            updateActionMode()
            return
        }
        list.setItemChecked(position, false)
        if (item.isFolder) openFolder(item.id) else onItemClick(item)
    }

    override fun onItemLongClick(parent: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
        if (list.choiceMode == AbsListView.CHOICE_MODE_NONE) return false
        list.setItemChecked(position, !list.isItemChecked(position))
        updateActionMode()
        return true
    }

    /**
     * Action-mode callback. With more than one checked item, the items in allMenuItems that are
     * not in defaultMenuItems are hidden. Delete (200) asks for confirmation.
     */
    open inner class ShapeActionCallbackBase(
        private val defaultMenuItems: List<Int>,
        private val allMenuItems: List<Int>,
    ) : ActionMode.Callback {

        /** The item that asks to delete the checked items; -1 where a list asks by itself. */
        open val deleteMenuId = MENU_ID_DELETE

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            val multi = checkedItems().size > 1
            for (id in allMenuItems) {
                menu.findItem(id)?.isVisible = !multi || id in defaultMenuItems
            }
            return true
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == deleteMenuId) {
                showDeleteConfirmation()
                return true
            }
            return false
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            actionMode = null
            list.clearChoices()
            selectedItems.clear()
            selectedFolderItems.clear()
            list.requestLayout()
            infoText.text = selectionText()
        }
    }

    companion object {
        const val MENU_ID_DELETE = 200
        const val REQ_CODE_DELETE = 16711715
    }
}
