/*
 * Lets the user pick an export format and a name, then starts the export through the
 * activity-scoped ExportViewModel and closes. onCreate copies the arguments into the shared view
 * model. onCreateView fills the description and name from it and makes the first available format
 * the default. FormatAdapter writes each new choice straight back into viewModel.format. The share
 * button passes the edited name to viewModel.export, so the view model state must be set before
 * that click.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.ExportShareHelper
import com.miberen.mapapp.R
import model.Waypoint

/**
 * An export dialog.
 */
class ExportFormatDialog : DialogFragment() {

    /**
     * Shared with the host activity, so values set here outlive this dialog and survive its
     * recreation.
     */
    private val viewModel: ExportViewModel by activityViewModels()
    private lateinit var containerView: View
    private lateinit var nameEditText: EditText
    private lateinit var recyclerView: RecyclerView
    private lateinit var formatAdapter: FormatAdapter
    private lateinit var shareButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing "dbItemType" keeps the view model's current export type.
        arguments?.let { args ->
            viewModel.exportType = args.getInt("dbItemType", viewModel.exportType)
            // When both keys exist only "dbItemIDs" is read, since the first matching branch wins.
            when {
                args.containsKey("dbItemIDs") -> {
                    viewModel.cachedTracks.clear()
                    viewModel.trackIds = args.getLongArray("dbItemIDs")
                }
                args.containsKey("tmpWPs") -> {
                    args.getParcelableArrayList<Waypoint>("tmpWPs")?.let {
                        // An empty or missing list leaves the previously cached entries untouched.
                        if (it.isNotEmpty()) {
                            val l = viewModel.cachedTracks
                            l.clear()
                            l.addAll(it)
                        }
                    }
                }
            }
            viewModel.cacheExport = args.getBoolean("export_only", false)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dlg_exp_options, container, false)

        val ctx = requireContext()

        view.findViewById<TextView>(R.id.tv_export_desc).text = viewModel.getDescription(ctx)

        // The same flag picks 2 or 5 name lines and 3 or 1 grid columns.
        val isLargeScreen = resources.getBoolean(R.bool.isLargeScreen)

        containerView = view.findViewById(R.id.export_name_container)

        nameEditText = view.findViewById<EditText>(R.id.et_export_name).apply {
            setText(viewModel.getTitle(ctx))
            maxLines = if (isLargeScreen) 2 else 5
        }

        recyclerView = view.findViewById(R.id.recyclerview)

        shareButton = view.findViewById<Button>(R.id.bt_share).apply {
            if (viewModel.cacheExport) {
                setText(R.string.export)
            }
            setOnClickListener {
                viewModel.export(requireActivity(), nameEditText.text.toString())
                dismiss()
            }
        }

        val formats = viewModel.availableFormats
        // With no formats the view model keeps whatever format it already had, and the adapter is
        // built with that one.
        if (formats.isNotEmpty()) {
            viewModel.format = formats.first()
        }

        recyclerView.layoutManager = GridLayoutManager(ctx, if (isLargeScreen) 3 else 1)
        formatAdapter = FormatAdapter(ctx, formats, viewModel.format) {
            viewModel.format = it
        }
        recyclerView.adapter = formatAdapter

        return view
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
    }

    private class FormatAdapter(
        private val context: Context,
        private val formats: List<ExportShareHelper.ExportFormat>,
        initialFormat: ExportShareHelper.ExportFormat,
        private val onFormatSelected: ((ExportShareHelper.ExportFormat) -> Unit)?,
    ) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val inflater: LayoutInflater = LayoutInflater.from(context)
        /**
         * Starts at 0 because onCreateView makes the first format the initial one.
         */
        private var selectedPosition = 0
        private var selectedFormat: ExportShareHelper.ExportFormat = initialFormat

        override fun getItemCount(): Int {
            return formats.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = inflater.inflate(R.layout.lvitem_ex_format, parent, false)
            return FormatViewHolder(view)
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            bindItem(holder as FormatViewHolder, position)
        }

        private fun bindItem(holder: FormatViewHolder, i: Int) {
            // Uses the holder's current adapter position rather than the passed index.
            val pos: Int = holder.absoluteAdapterPosition
            val format = formats[pos]
            holder.radioButton.text = ExportShareHelper.displayName(context, format)
            // Identity comparison: the row is checked only if it holds the exact selected object.
            holder.radioButton.isChecked = (format === selectedFormat)

            holder.radioButton.setOnClickListener { v: View? ->
                // Check for deselect
                if (pos != selectedPosition) {
                    // Rebinding the old row clears its check mark, because its format is no longer
                    // identical to selectedFormat by the time it rebinds.
                    notifyItemChanged(selectedPosition)
                    // Update selection
                    selectedFormat = format
                    selectedPosition = pos
                    onFormatSelected?.invoke(format)
                }
            }
        }
    }

    private class FormatViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(
        itemView
    ) {
        /**
         * The item layout's root must itself be a RadioButton, or this cast throws.
         */
        val radioButton: RadioButton = itemView as RadioButton
    }
}
