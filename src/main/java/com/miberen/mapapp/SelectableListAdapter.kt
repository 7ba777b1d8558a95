/*
 * Shows DBItem rows in a RecyclerView, tracks which item ids are selected and reports each change
 * to a SelectionListener. In the long-click mode a long click starts selection, after which plain
 * clicks toggle rows; in single-click mode every click toggles at once. Rows get their listeners
 * from bindSelectable, so the selection mode in force at bind time decides how a row reacts, and
 * notifyItemChanged calls make rebinding redraw the checked state.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Checkable
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.SelectableImageView
import model.DBItem

abstract class SelectableListAdapter<T : DBItem>(ctx: Context, items: List<T>,
                                     private val selectionListener: SelectionListener<T>,
                                     initialSelection: Set<Long>? = null) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    enum class SelectionMode {
        LongCLickToSwitchSelectionMode, SingleClickSelect
    }

    interface SelectionListener<T> {
        fun onSelectionChanged(selectedIds: Set<Long>, item: T?)
        fun onItemClicked(id: Long)
        fun isClickBlocked(item: T): Boolean
    }

    protected val context = ctx

    val items: MutableList<T> = items.toMutableList()

    var clearOnSelect = true
    var selectionMode = SelectionMode.LongCLickToSwitchSelectionMode
        set(value) {
            if (value == SelectionMode.SingleClickSelect) {
                selectionActive = true
            }
            field = value
        }

    /**
     * Holds ids, not positions, so a selection survives reordering; ids with no matching item are
     * ignored when rows are looked up.
     */
    val selectedIds = HashSet<Long>()
    val selectedItems: List<T>
        get() = getItemsWithIds(selectedIds)

    protected val inflater: LayoutInflater

    /**
     * True while clicks toggle selection instead of reaching onItemClicked; set by a non-empty
     * initialSelection or, after a long click, by updateSelectionActive.
     */
    private var selectionActive: Boolean = false
    private var singleSelection: Boolean = false

    init {
        inflater = LayoutInflater.from(ctx)
        if (initialSelection != null && initialSelection.isNotEmpty()) {
            selectedIds.addAll(initialSelection)
            selectionActive = true
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    fun clearSelection() {
        selectionActive = false
        // Indices are taken before selectedIds is cleared because they are found from it; the
        // listener is not told of the change.
        val array = selectedIds.toTypedArray()
        val indicesOf = getIndicesOf(array)
        for (i in indicesOf) {
            notifyItemChanged(i)
        }
        selectedIds.clear()
    }

    /**
     * Scans every item for each id, so the cost is ids times items, and two items with the same id
     * both yield their indices.
     */
    private fun getIndicesOf(array: Array<Long>): List<Int> {
        val indices = mutableListOf<Int>()
        for (l in array) {
            items.forEachIndexed { index, si ->
                if (si.id == l) {
                    indices.add(index)
                }
            }
        }
        return indices
    }

    /**
     * The result follows the order of items, not of ids.
     */
    private fun getItemsWithIds(ids: Collection<Long>): List<T> {
        val items = mutableListOf<T>()
        this.items.forEach { si ->
            if (ids.contains(si.id)) {
                items.add(si)
            }
        }
        return items
    }

    protected fun bindSelectable(selectableViewHolder: CheckableViewHolder, id: Long, position: Int, roundCheckIV: SelectableImageView?) {
        val selected = selectedIds.contains(id)
        selectableViewHolder.itemView.also {
            if (it is Checkable) {
                it.isChecked = selected
            }
        }

        selectableViewHolder.setChecked(selected)
        roundCheckIV?.isChecked = selected

        // Looks the row up by id when clicked, so it still finds the right item after earlier rows
        // were removed, and does nothing if the item is gone.
        roundCheckIV?.setOnClickListener {
            val currentPosition = items.indexOfFirst { it.id == id }
            if (currentPosition < 0) return@setOnClickListener
            val item = items[currentPosition]
            if (selectionListener.isClickBlocked(item)) return@setOnClickListener
            when (selectionMode) {
                SelectionMode.LongCLickToSwitchSelectionMode -> toggleLongClickSelection(selectableViewHolder.itemView, item, currentPosition)
                SelectionMode.SingleClickSelect -> toggleSingleSelection(selectableViewHolder.itemView, item, currentPosition)
            }
        }

        setupClickListeners(selectableViewHolder.itemView, id, position)
    }

    private fun setupClickListeners(view: View, id: Long, position: Int) {
        when (selectionMode) {
            SelectionMode.LongCLickToSwitchSelectionMode -> setupLongClickSelect(view, id, position)
            SelectionMode.SingleClickSelect -> setupSingleClick(view, id, position)
        }
    }

    private fun setupLongClickSelect(view: View, id: Long, position: Int) {
        // Item and position are fixed at bind time.
        val item = items[position]
        view.setOnClickListener {
            toggleLongClickSelection(view, item, position)
        }

        view.setOnLongClickListener {
            // Once selection is on, the event is not consumed. Otherwise, e.g. long-clicking row 3
            // with id 42 and nothing selected gives selectedIds {42}, turns selection on, redraws
            // row 3 and calls onSelectionChanged.
            if (selectionActive) {
                return@setOnLongClickListener false
            }
            if (!selectedIds.contains(id)) {
                if (singleSelection) {
                    selectedIds.clear()
                    notifyDataSetChanged()
                }

                selectedIds.add(id)
                updateSelectionActive(position)
                selectionListener.onSelectionChanged(selectedIds, item)
            }
            true
        }
    }

    /**
     * Single-click rows get no long-click listener here.
     */
    private fun setupSingleClick(view: View, id: Long, position: Int) {
        val item = items[position]
        view.setOnClickListener {
            toggleSingleSelection(view, item, position)
        }
    }


    /**
     * Toggle the selection. If no selection is active ([selectionActive]), the [selectionListener]
     * is called with [SelectionListener.onItemClicked].
     *
     * @param view The data view.
     * @param item The data item.
     * @param itemIndex The item's index.
     */
    private fun toggleLongClickSelection(view: View, item: T, itemIndex: Int) {
        val itemId = item.id
        if (selectionActive) {
            val newSelected = !selectedIds.contains(itemId)
            if (view is Checkable) {
                view.isChecked = newSelected
            }
            if (newSelected) {
                selectedIds.add(itemId)
            } else {
                selectedIds.remove(itemId)
                // Only removal can empty the set, so only this branch may turn selection mode off;
                // adding keeps it on.
                updateSelectionActive(itemIndex)
            }
            notifyItemChanged(itemIndex)
            selectionListener.onSelectionChanged(selectedIds, item)
        } else {
            selectionListener.onItemClicked(itemId)
        }
    }

    private fun toggleSingleSelection(view: View, item: T, itemIndex: Int) {
        val newSelected = !selectedIds.contains(item.id)

        if (view is Checkable) {
            view.isChecked = newSelected
        }
        if (newSelected) {
            // With clearOnSelect false, the previously selected rows are redrawn and dropped,
            // leaving just this id; when it is true, selections accumulate.
            if (!clearOnSelect) {
                val array = selectedIds.toTypedArray()
                val indicesOf = getIndicesOf(array)
                for (i in indicesOf) {
                    notifyItemChanged(i)
                }
                selectedIds.clear()
            }
            selectedIds.add(item.id)
        } else {
            selectedIds.remove(item.id)
        }
        notifyItemChanged(itemIndex)

        selectionListener.onSelectionChanged(selectedIds, item)
    }

    private fun updateSelectionActive(itemIndex: Int) {
        // Only the given row is redrawn when the flag flips, e.g. removing the last id turns it
        // off.
        val newSelectionActive = selectedIds.isNotEmpty()

        if (newSelectionActive != selectionActive) {
            selectionActive = newSelectionActive
            notifyItemChanged(itemIndex)
        }
    }

    fun removeItems(ids: Array<Long>) {
        // remove from the highest index down so earlier removals don't shift later indices
        val indices = getIndicesOf(ids).sortedDescending()
        indices.forEach { idx ->
            items.removeAt(idx)
            notifyItemRemoved(idx)
        }
        // The listener is called with a null item even when no id matched.
        selectedIds.removeAll(ids)
        selectionListener.onSelectionChanged(selectedIds, null)
    }
}
