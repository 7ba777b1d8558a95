/*
 * Lists the user's stored measurements with thumbnails and lets them act on a selection through a
 * contextual action mode. Measurements are loaded from MeasureManager on the IO dispatcher in
 * onCreateView and then handed to a private adapter that draws each row. Selection changes come
 * back through the SelectionListener callbacks and drive updateActionMode. The action-mode menu
 * opens dialogs targeted at this fragment with request code 2 for delete and 3 for rename, and
 * their answers return through onResult and onNameChosen, so those codes must stay in step. A
 * rename rebuilds the adapter from a fresh load, while a delete removes rows from the existing
 * adapter.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ui.CheckableViewHolder
import com.miberen.mapapp.ui.OverlayPaints
import com.miberen.mapapp.ui.SelectableImageView
import app.dialogs.AlertDialogFragment
import app.dialogs.ExportFormatDialog
import app.dialogs.NameInputDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import model.Shape
import app.geo.DateFormatHelper
import app.geo.DialogHelper
import waypoints.MeasureManager

class StoredMeasurementsFragment : Fragment(), SelectableListAdapter.SelectionListener<Shape>, AlertDialogFragment.Callback,
    NameInputDialog.NameResultListener {

    private lateinit var recyclerView: RecyclerView
    /**
     * Null whenever no contextual bar is showing; updateActionMode sets it, and it is cleared
     * again when the selection empties or after a rename.
     */
    private var actionMode: ActionMode? = null
    private lateinit var emptyView: TextView
    /**
     * Assigned in onCreateView; onResult and onNameChosen use it, so they depend on the view
     * having been created first.
     */
    private lateinit var measureMan: MeasureManager

    private class StoredMeasurementsAdapter(
        ctx: Context, measurements: List<Shape>, selectionListener: SelectableListAdapter.SelectionListener<Shape>
    ) : SelectableListAdapter<Shape>(
        ctx,
        measurements,
        selectionListener
    ) {

        /**
         * The callback does nothing unless new thumbnails arrived; a position of -1 means no
         * single row is known, so every row is rebound.
         */
        private val thumbnailLoader: ThumbnailLoader =
            ThumbnailLoader(ctx) { hasNewThumbnails, updatedPosition ->
                if (hasNewThumbnails) {
                    if (updatedPosition != -1) notifyItemChanged(updatedPosition)
                    else notifyDataSetChanged()
                }
            }

        /**
         * onCheckedChanged mirrors the check state onto each text view's selected flag, so
         * selector-based styling follows the check.
         */
        class MeasurementViewHolder(itemView: View) : CheckableViewHolder(itemView) {
            val imageView: SelectableImageView = itemView.findViewById(R.id.imageView)
            val dateView: TextView = itemView.findViewById(R.id.dateView)
            val typeView: TextView = itemView.findViewById(R.id.typeView)
            val nameView: TextView = itemView.findViewById(R.id.nameView)
            val commentView: TextView = itemView.findViewById(R.id.commentView)

            override fun onCheckedChanged(checked: Boolean) {
                dateView.isSelected = checked
                typeView.isSelected = checked
                nameView.isSelected = checked
                commentView.isSelected = checked
            }
        }

        /**
         * Used for PATH rows; the apply block replaces the paint passed to the constructor with
         * the base paint.
         */
        private val normalStyle = TileImageRenderer.StyleConfig(OverlayPaints.normalPaint(ctx), true, Color.BLUE, Color.BLUE).apply {
            paint = OverlayPaints.basePaint(ctx)
        }

        /**
         * Used for every non-PATH row; adds a secondary paint in the highlight colour with the
         * strokeWidth dimension.
         */
        private val selectedStyle = TileImageRenderer.StyleConfig(OverlayPaints.selectedPaint(ctx), true, Color.BLUE, Color.BLUE).apply {
            secondaryPaint = OverlayPaints.basePaint(ctx).apply {
                color = ContextCompat.getColor(ctx, R.color.highlight)
                strokeWidth = ctx.resources.getDimension(R.dimen.strokeWidth)
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): MeasurementViewHolder {
            return MeasurementViewHolder(inflater.inflate(R.layout.storedMeasurementItem, parent, false))
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            // onCreateViewHolder only ever creates MeasurementViewHolder, so this cast holds for
            // every row.
            val holder = viewHolder as MeasurementViewHolder
            val item = items[position]
            // The position is passed so the loader's callback can refresh just this row later; a
            // null bitmap hides the image view instead.
            val bm = thumbnailLoader.loadThumbnail(
                context, item.thumbnailPath, holder.imageView.imageView, position, if (item.type == Shape.DownloadListener.PATH) normalStyle else selectedStyle
            )
            holder.imageView.visibility = if (bm != null) {
                holder.imageView.setImageBitmap(bm)
                View.VISIBLE
            } else View.GONE

            holder.dateView.text = DateFormatHelper.format(item.date)
            // PATH rows are labelled as a distance; every other type is labelled as an area.
            val typeResId = if (item.type == Shape.DownloadListener.PATH) R.string.distance else R.string.area
            holder.typeView.text = context.getString(typeResId)
            holder.nameView.text = item.name

            val comment = item.comment
            // Rows are recycled, so both branches set visibility; otherwise a blank comment could
            // show a previous row's text.
            if (comment.isNullOrBlank()) {
                holder.commentView.visibility = View.GONE
            } else {
                holder.commentView.text = item.comment
                holder.commentView.visibility = View.VISIBLE
            }

            // Applies this item's selection state, keyed by its id, to the row and its image view.
            bindSelectable(holder, item.id, position, holder.imageView)
        }
    }

    /**
     * Each call installs a new adapter, so any selection held by the previous adapter is dropped
     * with it.
     */
    private fun setupAdapter(context: Context, measurements: List<Shape>) {
        recyclerView.adapter = StoredMeasurementsAdapter(context, measurements, this).apply {
            selectionMode = SelectableListAdapter.SelectionMode.SingleClickSelect
            clearOnSelect = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        val v = inflater.inflate(R.layout.storedMeasurements, container, false)
        val ctx = requireContext()

        recyclerView = v.findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(ctx)

        emptyView = v.findViewById(R.id.emptyView)

        measureMan = MeasureManager.getInstance(ctx)
        // The load runs on the IO dispatcher, and the adapter is installed back on Main once it
        // finishes.
        CoroutineScope(Dispatchers.Main).launch {
            val measurements = withContext(Dispatchers.IO) {
                measureMan.loadMeasurements()
            }
            setupAdapter(ctx, measurements)
            // The empty view is only ever made visible here and is never hidden again.
            if (measurements.isEmpty()) emptyView.visibility = View.VISIBLE
        }

        return v
    }

    override fun onDismissed(requestCode: Int) {
    }

    override fun onNeutralClick(requestCode: Int) {
    }

    override fun onResultWithData(requestCode: Int, data: Intent?) {
    }

    override fun onResult(requestCode: Int, data: Intent?) {
        // Code 2 is the delete confirmation dialog's target code; the ids arrive in the
        // "to_delete" extra that was packed into its returnData.
        if (requestCode == 2) {
            if (data != null) {
                val adapter = recyclerView.adapter as StoredMeasurementsAdapter

                val toDelete = data.getLongArrayExtra("to_delete")?.toTypedArray()
                if (toDelete != null) {
                    // Rows are removed from the adapter only when the manager reports more than
                    // zero deletions; the empty view then appears if nothing is left.
                    val del = measureMan.deleteMeasurements(toDelete)
                    if (del > 0) adapter.removeItems(toDelete)
                    if (adapter.itemCount == 0) emptyView.visibility = View.VISIBLE
                }
            }
        }
    }

    /* *
    * SelectableListAdapter.SelectionListener impl
    * */
    override fun isClickBlocked(clickedItem: Shape) = onMeasurementClicked(clickedItem)

    /**
     * Decides whether a click on an item is intercepted.
     * @param clickedItem The item that was just clicked.
     * @return False to indicate no item click interception; else true
     */
    fun onMeasurementClicked(clickedItem: Shape) = false

    /* *
     * SelectableListAdapter.SelectionListener impl
     * */
    override fun onSelectionChanged(selectedIds: Set<Long>, lastChangedItem: Shape?) {
        // The selected ids come straight from the adapter, so the bar's title count matches what
        // the adapter holds.
        updateActionMode(selectedIds, lastChangedItem as Shape?)
    }

    override fun onItemClicked(id: Long) {
    }

    /* *
    * Name Dialog
    * */
    override fun onNameChosen(
        requestCode: Int, name: String, data: LongArray?, clientHelperData: Bundle?
    ) {
        // Code 3 is the rename dialog's target code; only the first id in data is used, and an
        // unknown id ends the call silently.
        if (requestCode == 3) {
            data?.firstOrNull()?.also { id ->
                val measure = measureMan.getMeasurement(id) ?: return
                // Renaming, saving and reloading all run on IO; the UI part is skipped when
                // context is null because the fragment is no longer attached.
                CoroutineScope(Dispatchers.Main).launch {
                    val measurements = withContext(Dispatchers.IO) {
                        measure.rename(name)
                        measureMan.save(measure)
                        measureMan.loadMeasurements()
                    }
                    context?.also { ctx ->
                        actionMode?.finish()
                        // Cleared after finish so the next selection starts a fresh action mode
                        // rather than reusing an ended one.
                        actionMode = null
                        setupAdapter(ctx, measurements)
                    }
                }
            }
        }
    }

    /**
     * The mode starts on the first selection and is titled with the selection count, so three
     * checked rows give the title "3"; an empty set finishes it.
     */
    fun updateActionMode(checkedIDs: Set<Long>, lastChangedItem: Shape?) {
        if (checkedIDs.isNotEmpty()) {
            if (actionMode == null) {
                actionMode = activity?.startActionMode(ActionModeCallback())
            }
            actionMode?.title = checkedIDs.size.toString()
        } else {
            actionMode?.finish()
            actionMode = null
        }
    }

    /**
     * Builds the contextual menu and routes each item id to its action; all actions read the
     * selection from the current adapter.
     */
    private inner class ActionModeCallback : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Item ids are 1 show, 4 share, 5 export, 3 rename and 2 delete; only show is forced
            // into the bar.
            menu.add(0, 1, 0, R.string.show).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            menu.add(0, 4, 0, R.string.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 5, 0, R.string.export).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 3, 0, R.string.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            menu.add(0, 2, 0, R.string.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?): Boolean {
            return true
        }

        override fun onActionItemClicked(mode: ActionMode?, item: MenuItem): Boolean {
            return when (item.itemId) {
                1 -> {
                    openMeasurement()
                    true
                }
                2 -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    if (adapter.selectedIds.isNotEmpty()) {
                        // The ids are copied into an array before the dialog opens, so later
                        // selection changes do not alter what is sent for deletion.
                        val selectedIds = adapter.selectedIds.toTypedArray()

                        AlertDialogFragment().apply {
                            arguments = Bundle().apply {
                                putString("msg", this@StoredMeasurementsFragment.getString(R.string.deleteConfirm))
                                putInt("action", 2)
                                putParcelable("returnData", Intent().apply {
                                    putExtra("to_delete", selectedIds.toLongArray())
                                })
                            }
                            // Request code 2 routes the confirmation back to onResult.
                            setTargetFragment(this@StoredMeasurementsFragment, 2)
                            show(this@StoredMeasurementsFragment.requireActivity().supportFragmentManager, "dialog")
                        }
                    }
                    true
                }
                3 -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    val selectedItems = adapter.selectedItems
                    // Rename, like show, share and export, acts only when exactly one item is
                    // selected; otherwise the click is still consumed without effect.
                    if (selectedItems.size == 1) {
                        val item = selectedItems.first()
                        NameInputDialog().apply {
                            arguments = Bundle().apply {
                                putString("title", this@StoredMeasurementsFragment.getString(R.string.rename))
                                putString("name.sug", item.name)
                                putLongArray("itemIds", longArrayOf(item.id))
                                putInt("action", 3)
                            }
                            setTargetFragment(this@StoredMeasurementsFragment, 3)
                            show(this@StoredMeasurementsFragment.requireActivity().supportFragmentManager, "dialog")
                        }
                    }
                    true
                }
                4 -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    val selectedItems = adapter.selectedItems
                    if (selectedItems.size == 1) {
                        // Share passes false and export passes true as exportOnly.
                        startExport(false, selectedItems.first())
                    }
                    true
                }
                5 -> {
                    val adapter = recyclerView.adapter as StoredMeasurementsAdapter
                    val selectedItems = adapter.selectedItems
                    if (selectedItems.size == 1) {
                        startExport(true, selectedItems.first())
                    }
                    true
                }
                else -> false
            }
        }

        /**
         * The clear is posted to the recycler's queue, so it runs after this callback returns
         * rather than during teardown.
         */
        override fun onDestroyActionMode(mode: ActionMode?) {
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            recyclerView.post {
                adapter.clearSelection()
            }
        }

        /**
         * Opens the map activity class supplied by ServiceLocator with ACTION_VIEW, using extras
         * that name the kind of item and the measurement id.
         */
        private fun openMeasurement() {
            val adapter = recyclerView.adapter as StoredMeasurementsAdapter
            val selectedItems = adapter.selectedItems
            if (selectedItems.size == 1) {
                val item = selectedItems.first()
                val ctx = requireContext()
                Intent(ctx, ServiceLocator.getInstance(ctx).mapActivityClass).apply {
                    action = Intent.ACTION_VIEW
                    putExtra("com.miberen.view.what", "measurement")
                    putExtra("measure_info_id", item.id)
                }.also { activity?.startActivity(it) }
            }
        }

        /**
         * The export_only flag is written only when true, so a share request leaves that key
         * absent; the item travels as a one-element id array.
         */
        private fun startExport(exportOnly: Boolean, item: Shape) {
            ExportFormatDialog().apply {
                arguments = Bundle().apply {
                    if (exportOnly) {
                        putBoolean("export_only", exportOnly)
                    }
                    putInt("dbItemType", 11)
                    putLongArray("dbItemIDs", longArrayOf(item.id))
                }
            }.also {
                DialogHelper.showDialog(this@StoredMeasurementsFragment, it)
            }
        }
    }
}
