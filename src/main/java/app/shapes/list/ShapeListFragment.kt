package app.shapes.list

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.AbstractFolderSupportingItemSelectListFragment
import com.miberen.mapapp.AbstractFolderSupportingItemSelectListFragment.RefreshCallback
import com.miberen.mapapp.AbstractFolderSupportingItemSelectListFragment.ShapeActionCallbackBase
import com.miberen.mapapp.R
import com.miberen.mapapp.LocationEntry
import com.miberen.mapapp.ServiceLocator
import com.miberen.mapapp.shapes.ShapeDetailsActivity
import com.miberen.mapapp.ui.ShapeInfoListAdapter
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExportFormatDialog
import app.geo.DialogHelper
import app.geo.LocationProvider
import model.DBItem
import waypoints.ShapesManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows a list of all shapes.
 */
class ShapeListFragment : AbstractFolderSupportingItemSelectListFragment<DBItem>(R.string.title) {

    companion object {
        private val defaultMenuIds = listOf(
            1, // View on Map
            3, // Details
            4, // Export
            5, // Export
        )
    }

    private lateinit var shapesMan: ShapesManager

    /**
     * Stays null until the first folder load finishes, so indexOfShape returns -1 and getItemAt
     * returns null until then.
     */
    private var adapter: ShapeInfoListAdapter? = null

    /**
     * Runs before any list work: every later database call goes through shapesMan, and the
     * lateinit property throws if read before this point; locationProvider is not declared in this
     * class and is filled here for the base class.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ctx = requireContext()
        shapesMan = ShapesManager.getInstance(ctx)
        locationProvider = LocationProvider.getInstance(ctx)
    }

    /**
     * Deletes on the IO dispatcher, then returns to the main thread to clear the selection, drop
     * the deleted rows from the current adapter and reload.
     */
    private fun deleteShapes(ids: List<Long>) {
        CoroutineScope(Dispatchers.Main).launch {
            withContext(Dispatchers.IO) {
                shapesMan.delete(ids.toLongArray())
            }

            // If the fragment lost its activity while the delete ran, the UI steps are skipped,
            // but the rows are already gone from the database.
            this@ShapeListFragment.activity ?: return@launch

            // The choices, positions and items are all cleared so that no saved selection points
            // at a row that is about to be removed.
            listView().clearChoices()
            selectedPositions().clear()
            selectedItems().clear()
            // Each deleted id is looked up in the adapter and removed one at a time, then a single
            // notifyDataSetChanged redraws the list before reload runs.
            adapter?.also { a ->
                ids.forEach { id ->
                    a.remove(a.findItemById(id) as LocationEntry?)
                }
                a.notifyDataSetChanged()
            }

            reload()
        }
    }

    /**
     * Does nothing when no item is selected; otherwise it passes the selected ids to
     * ExportFormatDialog through its arguments bundle.
     */
    private fun showExportDialog(exportOnly: Boolean = false) {
        val selectedIDs = this.selectedIds
        if (selectedIDs.isEmpty()) {
            return
        }

        val dlg = ExportFormatDialog()
        val args = Bundle()
        // The flag is only written when true, so a missing "export_only" key is how the dialog
        // sees a full export.
        if (exportOnly) {
            args.putBoolean("export_only", true)
        }
        args.putInt("dbItemType", 10)
        args.putLongArray("dbItemIDs", selectedIDs.toLongArray())
        dlg.arguments = args
        DialogHelper.showDialog(activity, dlg)
    }

    /** A click on a shape opens its details. */
    fun handleItemAction(item: LocationEntry) {
        // Uses the same "shapeId" extra key as the Details action, so both paths open
        // ShapeDetailsActivity the same way.
        startActivity(Intent(context, ShapeDetailsActivity::class.java).putExtra("shapeId", item.id))
    }

    override fun onItemClick(item: DBItem) {
        handleItemAction(item as LocationEntry)
    }


    fun getShapesNear(radiusMeters: Long): ArrayList<LocationEntry> {
        TODO("not implemented")
    }

    fun indexOfShape(item: LocationEntry): Int {
        return adapter?.indexOfId(item.id) ?: -1
    }

    override fun indexOfItem(item: DBItem): Int {
        return indexOfShape(item as LocationEntry)
    }

    override fun getItemAt(i: Int): LocationEntry? {
        return adapter?.getItem(i) as LocationEntry?
    }

    override fun getCountLabel(count: Int): String {
        // The count is both the plural selector and the format argument, so a count of 3 picks the
        // plural form for 3 and prints 3 into it.
        return resources.getQuantityString(R.plurals.shapeCount, count, count)
    }

    fun getShapesByIds(ids: LongArray?): List<LocationEntry>? {
        // A null array returns null without querying shapesMan.
        return ids?.let { shapesMan.getByIds(it) }
    }

    /**
     * Shows a loading text, runs the query and the distance work on IO, then builds a new adapter
     * on the main thread and installs it.
     */
    override fun onFolderSelectionChanged(selection: String, selectionArgs: Array<String>, cb: RefreshCallback?) {
        // Captured here because inside the launch block `this` is the CoroutineScope, not the
        // fragment.
        val clickListener = this

        CoroutineScope(Dispatchers.Main).launch {
            infoTextView().setText(R.string.loading)

            val shapes = withContext(Dispatchers.IO) {
                val result = shapesMan.query(selection, selectionArgs)
                val location = currentLocation()

                // Distances are only added when a current location exists; a shape that already
                // has a "length" extra keeps it, and a shape with no location gets none.
                if (location != null) {
                    result.forEach { si ->
                        if (!si.hasExtra("length")) {
                            si.location?.also {
                                si.setExtra("length", location.distanceTo(it))
                            }
                        }
                    }
                }

                result
            }

            // If the activity is gone, the block stops here: the old adapter stays, cb is never
            // called and the loading text remains.
            val act = this@ShapeListFragment.activity ?: return@launch

            clearAdapterSelection()

            val adapter = ShapeInfoListAdapter(
                act,
                layoutInflater,
                R.layout.listItemShape,
                shapes,
            )
            // The location is read again on the main thread, so the adapter may get a different
            // fix than the one used for the distances above.
            val loc = currentLocation()
            if (loc != null) {
                adapter.setLocation(loc)
            }
            adapter.setListener(clickListener)

            this@ShapeListFragment.adapter = adapter
            listView().adapter = this@ShapeListFragment.adapter
            // Applies pendingSelection to the new adapter so that a waiting selection survives the
            // reload.
            setupAdapter(this@ShapeListFragment.adapter, pendingSelection())

            // Called only after the new adapter is in place, so the caller sees the refreshed
            // list.
            cb?.onRefreshDone()

            infoTextView().setText(R.string.title)
        }
    }

    override fun getActionModeCallback(): ShapeActionCallback {
        return ShapeActionCallback()
    }

    inner class ShapeActionCallback : ShapeActionCallbackBase(
        defaultMenuItems = defaultMenuIds,
        allMenuItems = listOf(
            1, // View on Map
            3, // Details
            4, // Export
            5, // Export
            201, // Edit Name
        )
    ) {
        /**
         * Adds six items, Delete (2) among them, all in group 0 with order 0.
         */
        override fun onCreateActionMode(actionMode: ActionMode, menu: Menu): Boolean {
            menu.add(0, 1, 0, R.string.viewOnMap) // View on Map
            menu.add(0, 3, 0, R.string.details) // Details
            menu.add(0, 4, 0, R.string.export) // Export
            menu.add(0, 5, 0, R.string.exportOnly) // Export only
            menu.add(0, 2, 0, R.string.delete) // Delete
            menu.add(0, 201, 0, R.string.editName) // Edit Name
            return true
        }

        override fun onActionItemClicked(actionMode: ActionMode, item: MenuItem): Boolean {
            return when (item.itemId) {
                1 -> { // View on Map
                    // Only the first selected id is used; when nothing is selected, nothing
                    // starts, but the click still counts as handled.
                    selectedIds().firstOrNull()?.let { shapeId ->
                        val i = Intent(activity, ServiceLocator.getInstance(context).mapActivityClass)
                        i.action = Intent.ACTION_VIEW
                        // These extras tell the map activity what to show and which shape to show.
                        i.putExtra("com.miberen.view.what", "com.miberen.view.vector_fts")
                        i.putExtra("shapeId", shapeId)
                        startActivity(i)
                    }
                    true
                }

                2 -> { // Delete
                    deleteShapes(selectedIds)
                    true
                }

                3 -> { // Details
                    selectedIds().firstOrNull()?.let { id ->
                        val detailIntent = Intent(context, ShapeDetailsActivity::class.java)
                        detailIntent.putExtra("shapeId", id)
                        startActivity(detailIntent)
                    }
                    true
                }

                4 -> {
                    showExportDialog()
                    true
                }

                5 -> { // Export
                    showExportDialog(true)
                    true
                }

                // Loads the shape fresh by id and opens a two-field text dialog filled with its
                // current name and description, and with matching hints.
                201 -> { // Edit Name
                    val fragment = this@ShapeListFragment
                    fragment.selectedIds().firstOrNull()?.let { shapeId ->
                        fragment.shapesMan.getByIds(longArrayOf(shapeId)).firstOrNull()?.also { s ->
                            val dlg = EnterMultiTextDialog()
                            val args = Bundle()
                            val reqKey = "editName"
                            args.putString("reqKey", reqKey)
                            args.putString("title", fragment.getString(R.string.editNameTitle))
                            args.putStringArray(
                                "text.hints",
                                arrayOf(
                                    fragment.getString(R.string.nameHint),
                                    fragment.getString(R.string.descriptionHint),
                                )
                            )
                            args.putStringArray(
                                "text.sugs",
                                arrayOf(
                                    s.name,
                                    s.description,
                                )
                            )
                            dlg.arguments = args

                            fragment.childFragmentManager.apply {
                                // The listener is registered before the dialog is shown, on the
                                // same child fragment manager and tied to the fragment's
                                // lifecycle; registering again under "editName" replaces the
                                // earlier listener.
                                setFragmentResultListener(reqKey, fragment) { requestKey, result ->
                                    this@ShapeActionCallback.onEditNameResult(s, requestKey, result)
                                }
                                DialogHelper.showDialog(this, dlg)
                            }
                        }
                    }
                    true
                }

                else -> super.onActionItemClicked(actionMode, item)
            }
        }

        /**
         * Only handles the "editName" key; any other request key is ignored.
         */
        private fun onEditNameResult(
            shapeInfo: LocationEntry,
            requestKey: String,
            result: Bundle,
        ) {
            when (requestKey) {
                "editName" -> {
                    // The first entry is saved as the name and the second as the description, in
                    // the same order as the hints; when "names" is missing, nothing is updated or
                    // reloaded.
                    result.getStringArray("names")?.also { names ->
                        shapesMan.update(shapeInfo.id, names[0], names[1])
                        reload()
                    }
                }
            }
        }
    }
}
