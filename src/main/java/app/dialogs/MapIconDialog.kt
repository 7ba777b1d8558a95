/*
 * Shows a five-column grid of the map icons in one category and reports the tapped icon to a
 * SingleChoiceDialog.ChoiceListener. The report is tagged with the action code read from the
 * arguments.
 */
package app.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.MapIcons.MapIcon
import com.miberen.mapapp.MapIcons.MapIconCategory
import com.miberen.mapapp.R

/**
 * Select a map icon.
 */
class MapIconDialog : DialogFragment(), MapIconAdapter.OnIconClickListener {

    /**
     * Copied from onCreateDialog so onIconSelected can tag the result.
     */
    private var action = 0

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var action = 0
        var mapIconCategory = MapIconCategory.Waypoint
        arguments?.let { args ->
            action = if (args.containsKey("action"))
                args.getInt("action")
            else
                targetRequestCode

            if (args.containsKey("mapicons_cat")) {
                // An id that fromId does not resolve keeps the Waypoint category.
                MapIconCategory.fromId(args.getInt("mapicons_cat"))?.let { mapIconCategory = it }
            }
        }
        this.action = action

        val ctx = requireContext()
        val builder = AlertDialog.Builder(ctx)
        builder.setTitle(R.string.select_icon)
        val inflater = layoutInflater
        val view = inflater.inflate(R.layout.dialog_gridview, null)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerview)
        recyclerView.layoutManager = GridLayoutManager(ctx, 5)
        val mapIcons = MapIcons(ctx)
        val icons = ArrayList<MapIcon>()
        for (iconCode in MapIcons.getIconCodes(mapIconCategory)) {
            // Every code in the category must have an icon, or the !! throws.
            icons.add(mapIcons.getMapIcon(iconCode)!!)
        }
        // The dialog itself receives icon clicks through OnIconClickListener.
        recyclerView.adapter = MapIconAdapter(ctx, icons, this)

        builder.setView(view)
        builder.setNegativeButton(android.R.string.cancel, null)

        return builder.create()
    }

    /**
     * The host activity takes priority over the target fragment; if neither is a ChoiceListener
     * the dialog stays open and the choice is lost.
     */
    override fun onIconSelected(iconIdx: Int) {
        activity.let {
            if (it is SingleChoiceDialog.ChoiceListener) {
                it.onChoiceSelected(action, iconIdx, null)
                dialog?.dismiss()
            } else {
                targetFragment.let { f ->
                    if (f is SingleChoiceDialog.ChoiceListener) {
                        f.onChoiceSelected(action, iconIdx, null)
                        dialog?.dismiss()
                    }
                }
            }
        }
    }
}
