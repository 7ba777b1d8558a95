/*
 * Lists the items of one folder, lets the user step into a subfolder and returns the id of the
 * folder shown when OK is pressed. onCreateView resolves the listener once, binds the views, reads
 * the arguments and shows the starting folder. showFolder records the current id, builds a fresh
 * adapter from the listener's items and toggles the empty view. updatePath rebuilds the path line
 * and the back button. Both need the views bound in onCreateView first, and a folder id of -1 is
 * the base level that back returns to.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import model.DBItem

class FolderSelectDialog : DialogFragment() {

    /**
     * getFolderItems supplies the list for any folder id, including -1 for the base level;
     * onFolderSelected receives the id that is current when OK is pressed.
     */
    interface FolderSelectListener {
        fun onFolderSelected(folderId: Long)

        fun getFolderItems(folderId: Long): List<DBItem>
    }

    /**
     * Null when neither the activity nor the target fragment implements the interface; then no
     * items load and OK just closes.
     */
    private var listener: FolderSelectListener? = null

    private var basePath: String? = null

    /**
     * Id of the folder being shown; -1 hides the folder icon.
     */
    private var folderId: Long = -1L

    private lateinit var titleView: TextView
    private lateinit var pathView: TextView
    private lateinit var backButton: ImageView
    private lateinit var iconView: View
    private lateinit var listView: ListView
    private lateinit var emptyView: View
    private lateinit var adapter: FolderListAdapter

    private val folderSelectListener: FolderSelectListener?
        get() {
            // The activity takes priority over the target fragment.
            val aListener = activity
            return if (aListener is FolderSelectListener) {
                aListener
            } else {
                val target = targetFragment
                if (target is FolderSelectListener) target else null
            }
        }

    private fun showFolder(folderId: Long) {
        this.folderId = folderId
        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE
        // Without a listener the list and empty view are left unchanged.
        listener?.getFolderItems(folderId)?.let {
            adapter = FolderListAdapter(requireContext(), requireActivity().layoutInflater, R.layout.listItemFolder, it)
            listView.adapter = adapter

            emptyView.visibility = if (it.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    private fun selectItem(item: DBItem) {
        // Non-folder entries are shown disabled, and clicks on them are ignored.
        if (!item.isFolder()) {
            return
        }
        titleView.text = item.getName()

        // The path holds only the base path and one name, and back always returns to -1 rather
        // than to the parent folder.
        updatePath(item.getName())
        showFolder(item.getId())
    }

    private fun onOkClicked(v: View) {
        listener?.onFolderSelected(folderId)
        dismiss()
    }

    private fun onCancelClicked(v: View) {
        dismiss()
    }

    private fun onBackClicked(v: View) {
        // Returns to the base level from any depth; the title keeps the last folder name.
        showFolder(-1L)
        updatePath(null)
    }

    private fun onItemClicked(parent: AdapterView<*>, v: View, position: Int, id: Long) {
        val item = adapter.getItem(position) as DBItem
        selectItem(item)
    }

    /**
     * Base "Maps" with name "Trips" gives "Maps / Trips" and shows the back button; a null name
     * shows the base path alone and hides back.
     */
    private fun updatePath(name: String?) {
        val pathValue = java.lang.StringBuilder()
        basePath?.let { pathValue.append(it) }
        name?.let {
            pathValue.append(" / ")
            pathValue.append(it)
        }
        pathView.text = pathValue.toString()
        backButton.visibility = if (name != null) View.VISIBLE else View.GONE
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        listener = folderSelectListener

        val v = inflater.inflate(R.layout.dlgFolderSelect, container, false)

        v.findViewById<Button>(R.id.btOk).setOnClickListener { onOkClicked(it) }
        v.findViewById<Button>(R.id.btCancel).setOnClickListener { onCancelClicked(it) }

        titleView = v.findViewById(R.id.tvTitle)
        pathView = v.findViewById(R.id.tvPath)
        backButton = v.findViewById(R.id.ivBack)
        backButton.setOnClickListener { onBackClicked(it) }
        iconView = v.findViewById(R.id.icon)
        iconView.visibility = if (folderId == -1L) View.GONE else View.VISIBLE
        listView = v.findViewById(android.R.id.list)
        emptyView = v.findViewById(R.id.tvEmpty)

        listView.onItemClickListener =
            AdapterView.OnItemClickListener { parent, view, position, id -> onItemClicked(parent, view, position, id) }

        // Read after the views are bound because the title goes straight into titleView; without
        // "folderId" the base level -1 is shown.
        arguments?.let {
            if (it.containsKey("folderId")) {
                folderId = it.getLong("folderId")
            }

            if (it.containsKey("base_path_name")) {
                basePath = it.getString("base_path_name")
            }

            if (it.containsKey("title")) {
                titleView.text = it.getString("title")
            }
        }
        showFolder(folderId)
        updatePath(null)

        return v
    }

    /**
     * ArrayAdapter gets -1 as its resource because getView inflates layoutRes itself.
     */
    private class FolderListAdapter(ctx: Context, private val inflater: LayoutInflater, private val layoutRes: Int, dbItems: List<DBItem>) :
        ArrayAdapter<DBItem>(ctx, -1, dbItems) {

        private inner class ViewHolder {
            lateinit var icon: ImageView
            lateinit var name: TextView
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val holder: ViewHolder
            // Rows are inflated once and then reused through the ViewHolder kept in the view tag.
            if (view == null) {
                view = inflater.inflate(layoutRes, parent, false)

                holder = ViewHolder()

                holder.icon = view!!.findViewById(R.id.icon)
                holder.name = view.findViewById(R.id.tvName)

                view.tag = holder
            } else {
                holder = view.tag as ViewHolder
            }

            val item = getItem(position) as DBItem
            holder.name.text = item.getName()

            // Folders get the folder icon and an enabled name; other items hide the icon and show
            // the name disabled.
            if (item.isFolder()) {
                holder.icon.setImageResource(R.drawable.icFolder)
                holder.icon.visibility = View.VISIBLE
                holder.name.isEnabled = true
            } else {
                holder.icon.visibility = View.GONE
                holder.name.isEnabled = false
            }

            return view
        }
    }

}
