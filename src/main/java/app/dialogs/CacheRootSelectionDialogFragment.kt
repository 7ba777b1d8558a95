/*
 * Lets the user pick a storage location for the cache root and reports the chosen entry's
 * directory to the host activity through FolderSelectListener. onCreate reads the cancel flag, and
 * onCreateView reads the remaining argument flags. It then loads entries on the IO dispatcher
 * within the view lifecycle and either shows a toast, reports the first entry directly, or fills
 * the list. Tapping a legacy entry requires write storage permission. If permission is not yet
 * granted, the entry waits in pendingItem until the host calls selectPendingItem.
 */
package app.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.geo.DistanceUnits
import app.geo.Logger
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.R
import com.miberen.mapapp.StorageLocations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Fragment that provides the UI that allows a user to select from a list of available storage locations.
 *
 * Call [selectPendingItem] if a pending action is from a legacy storage location.
 */
class CacheRootSelectionDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    companion object {
        /**
         * Request code passed to AppHelper.requestWriteStoragePermission when a legacy entry is
         * tapped.
         */
        private const val REQUEST_CODE_WRITE_EXT_STORAGE_PERMISSION = 17
    }

    /**
     * Each row shows the entry label, its available bytes formatted by DistanceUnits, its absolute
     * path, and a badge when the entry is preferred.
     */
    private class CacheRootAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        extDirs: ArrayList<StorageLocations.StorageEntry>
    ) : ArrayAdapter<StorageLocations.StorageEntry>(context, R.layout.listItemCacheRoot, extDirs) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val listItemViewHolder: ListItemViewHolder
            // Recycled rows reuse the holder kept in the view tag, so findViewById runs only once
            // per inflated row.
            if (null == convertView) {
                view = inflater.inflate(R.layout.listItemCacheRoot, parent, false)
                listItemViewHolder = ListItemViewHolder(view)
                view.tag = listItemViewHolder
            } else {
                listItemViewHolder = convertView.tag as ListItemViewHolder
                view = convertView
            }

            val currItem = getItem(position)
            listItemViewHolder.nameView.text = currItem.label
            listItemViewHolder.sizeView.text = DistanceUnits.formatByteSize(context, currItem.availableBytes2)
            listItemViewHolder.pathView.text = currItem.file.absolutePath
            // Visibility is set in both branches because a recycled row may still show the badge
            // from its previous item.
            if (currItem.isPreferred) {
                listItemViewHolder.badgeView.setText(R.string.current)
                listItemViewHolder.badgeView.visibility = View.VISIBLE
            } else {
                listItemViewHolder.badgeView.visibility = View.GONE
            }

            return view
        }

        private class ListItemViewHolder(v: View) {
            val nameView: TextView = v.findViewById(R.id.nameView)
            val sizeView: TextView = v.findViewById(R.id.sizeView)
            val pathView: TextView = v.findViewById(R.id.pathView)
            val badgeView: TextView = v.findViewById(R.id.badgeView)
        }
    }

    /**
     * Stays null until the list is shown, and onItemClick ignores taps while it is null.
     */
    private var adapter: CacheRootAdapter? = null
    private var cachePath: String? = null
    /**
     * When false, tapping the preferred entry only shows a toast.
     */
    private var allowSelectCurrent: Boolean = true
    /**
     * Legacy entry held while the storage permission request is pending.
     */
    private var pendingItem: StorageLocations.StorageEntry? = null
    /**
     * When false, the default, the list is skipped and the first loaded entry is reported at once.
     */
    private var showNoAutomatic: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The dialog is cancelable only when arguments exist and "cancel" is true. For example,
        // missing arguments or a missing key make it non-cancelable.
        isCancelable = arguments != null && requireArguments().containsKey("cancel") && requireArguments().getBoolean(
            "cancel",
            false
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        d.setTitle(R.string.cacheRootSelectionTitle)
        return d
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Flags are read only when their key is present, so absent keys keep the field defaults of
        // false and true.
        arguments?.let {
            if (it.containsKey("show_no_automatic")) {
                showNoAutomatic = it.getBoolean("show_no_automatic", false)
            }
            if (it.containsKey("allow_select_current")) {
                allowSelectCurrent = it.getBoolean("allow_select_current", true)
            }
        }

        val v = inflater.inflate(R.layout.dialogCacheRootSelection, container, false)
        try {
            val ctx = requireContext()
            cachePath = AppHelper.getCacheRootDir(ctx).absolutePath
            val progressBar = v.findViewById<ProgressBar>(R.id.progressBar)
            val listView = v.findViewById<ListView>(/* id = */ android.R.id.list)
            // Scoped to the view lifecycle, so the coroutine is cancelled if the view is destroyed
            // before the lookup finishes.
            viewLifecycleOwner.lifecycleScope.launch {
                // The storage lookup runs on the IO dispatcher, and the when block below resumes
                // on the main thread.
                val extDirs = withContext(Dispatchers.IO) {
                    StorageLocations.getStorageLocations(ctx, cachePath)
                }
                when {
                    extDirs.isEmpty() -> {
                        Toast.makeText(ctx, R.string.noStorageLocations, Toast.LENGTH_SHORT).show()
                    }

                    // If show_no_automatic was not set to true, the first returned entry is chosen
                    // without showing the list.
                    !showNoAutomatic && !extDirs.isEmpty() -> {
                        notifyFolderSelected(extDirs.first())
                    }

                    else -> {
                        adapter = CacheRootAdapter(ctx, inflater, extDirs)
                        listView.adapter = adapter
                        progressBar.visibility = View.GONE
                    }
                }
                listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
                listView.onItemClickListener = this@CacheRootSelectionDialogFragment
            }

        } catch (e: Exception) {
            // Exceptions raised while setting up, such as from requireContext or getCacheRootDir,
            // are logged, and the inflated view is still returned.
            Logger.logException(e)
        }

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        // Positions with no adapter item are ignored.
        adapter?.getItem(position)?.let { item ->
            when {
                !allowSelectCurrent && item.isPreferred -> {
                    Toast.makeText(
                        context,
                        "This location is currently set",
                        Toast.LENGTH_SHORT
                    ).show()
                }

                // If requestWriteStoragePermission returns true, the entry is reported at once.
                // Otherwise it is stored in pendingItem for selectPendingItem.
                item.isLegacy -> {
                    requireActivity().let { a ->
                        if (AppHelper.requestWriteStoragePermission(
                                a,
                                childFragmentManager,
                                REQUEST_CODE_WRITE_EXT_STORAGE_PERMISSION
                            )
                        ) {
                            notifyFolderSelected(item)
                        } else {
                            pendingItem = item
                        }
                    }
                }

                else -> notifyFolderSelected(item)
            }
        }
    }

    /**
     * Does nothing when no legacy entry is pending. Otherwise it reports that entry and dismisses
     * the dialog.
     */
    fun selectPendingItem() {
        pendingItem?.let {
            notifyFolderSelected(it)
        }
    }

    /**
     * Notifies the host activity of the selected folder and dismisses the dialog.
     */
    private fun notifyFolderSelected(sef: StorageLocations.StorageEntry) {
        (activity as? FolderSelectListener)?.let {
            // If the host activity does not implement FolderSelectListener, nothing is reported
            // and the dialog stays open.
            it.folderSelected(sef.file)
            dialog?.dismiss()
        }
    }

    /**
     * Implemented by the host activity to receive the directory of the chosen entry.
     */
    interface FolderSelectListener {
        fun folderSelected(file: File)
    }
}
