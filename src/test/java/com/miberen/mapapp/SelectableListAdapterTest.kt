/*
 * Drives a selectable list adapter through three hand-bound rows and checks the click, long-click
 * and removal rules through the listener's callbacks and selectedItems.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import model.DBItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The selection rule of the record lists: a long click starts selecting, clicks then toggle. */
@RunWith(RobolectricTestRunner::class)
class SelectableListAdapterTest {

    /**
     * Ignores check changes, so only the adapter's own selection logic is exercised.
     */
    private class Holder(v: View) : CheckableViewHolder(v) {
        override fun onCheckedChanged(checked: Boolean) {}
    }

    private class Adapter(ctx: Context, items: List<DBItem>, l: SelectionListener<DBItem>) :
        SelectableListAdapter<DBItem>(ctx, items, l) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = Holder(View(parent.context))

        /**
         * bindSelectable attaches the click handling for the row's item id and position.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            bindSelectable(holder as CheckableViewHolder, items[position].id, position, null)
    }

    @Test
    fun longClickStartsSelectionClicksToggleAndAnEmptySelectionEndsIt() {
        val ctx = RuntimeEnvironment.getApplication()
        val clicked = ArrayList<Long>()
        var selected: Set<Long> = emptySet()
        val listener = object : SelectableListAdapter.SelectionListener<DBItem> {
            override fun onSelectionChanged(selectedIds: Set<Long>, item: DBItem?) {
                selected = HashSet(selectedIds)
            }

            override fun onItemClicked(id: Long) {
                clicked.add(id)
            }

            override fun isClickBlocked(item: DBItem) = false
        }
        val adapter = Adapter(ctx, listOf(DBItem(1, "a", false), DBItem(2, "b", false), DBItem(3, "c", false)), listener)
        val parent = FrameLayout(ctx)
        // Rows are created and bound by hand, without a RecyclerView, so clicks go straight to
        // what bindSelectable set up.
        val rows = (0..2).map { i -> adapter.onCreateViewHolder(parent, 0).also { adapter.onBindViewHolder(it, i) }.itemView }

        // With nothing selected, a click only reports the id.
        rows[0].performClick()
        assertEquals(listOf(1L), clicked)

        rows[2].performLongClick()
        // Once the long click has selected id 3, a plain click toggles id 1 in; selectedItems
        // follows list order, 1 then 3.
        rows[0].performClick()
        assertEquals(setOf(1L, 3L), selected)
        assertEquals(listOf(1L, 3L), adapter.selectedItems.map { it.id })

        // Removing id 3 drops it from the selection as well and notifies the listener.
        adapter.removeItems(arrayOf(3L))
        assertEquals(setOf(1L), selected)
        assertEquals(2, adapter.itemCount)

        // Deselecting the last id empties the selection and ends selecting, so the next click on
        // row 1 is reported as id 2.
        rows[0].performClick()
        assertEquals(emptySet<Long>(), selected)
        rows[1].performClick()
        assertEquals(listOf(1L, 2L), clicked)
    }
}
