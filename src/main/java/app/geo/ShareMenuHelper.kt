/*
 * Builds single-choice selection dialogs from FormattedValue group types, and formats a short text
 * summary of TrackMetrics. Each public show method fills one GroupData with a custom section
 * followed by numbered sections. It then hands the data to showSelectionDialog, which packs it
 * into the dialog's arguments and shows the dialog. describeMetrics stands apart from the dialogs.
 */
package app.geo

import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import app.dialogs.ExpandableListDialogFragment
import track.TrackMetrics
import com.miberen.mapapp.R
import selection.SelectionItems

/**
 * Helper object to show the option selection dialogs and to describe track metrics.
 */
object ShareMenuHelper {

    /**
     * Labels and items are built in one loop, so each label sits at the same position as the
     * TypeItem it describes. CUSTOM gets a fixed resource string instead of a FormattedValue
     * label.
     */
    private fun addOptionSection(
        act: FragmentActivity,
        groupData: ExpandableListDialogFragment.GroupData,
        @StringRes labelResId: Int,
        types: List<FormattedValue.GroupType>
    ) {

        val labels = ArrayList<String>()
        val items = ArrayList<SelectionItems.TypeItem>()
        for (type in types) {
            if (type == FormattedValue.GroupType.CUSTOM) {
                labels += act.getString(R.string.customLabel)
            } else {
                labels += FormattedValue.getLabel(act, type)
            }
            items += SelectionItems.TypeItem(type)
        }
        groupData.addGroup(act.getString(labelResId), labels, items)
    }

    /**
     * Content is inserted unchanged; for example, wrapInTag("b", "5 km") gives "<b>5 km</b>".
     */
    private fun wrapInTag(tag: String, content: String): String {
        return "<$tag>$content</$tag>"
    }

    private fun showSelectionDialog(
        act: FragmentActivity,
        groupData: ExpandableListDialogFragment.GroupData,
        resultActionId: Int
    ) {
        val elf = ExpandableListDialogFragment()
        // The dialog receives everything through these arguments: single selection, the filled
        // groups, the positive button text, and the action id to report once it closes.
        elf.arguments = Bundle().apply {
            putBoolean("multislct", false)
            putParcelable("groups", groupData)
            putString("bt.pos.txt", act.getString(R.string.resIdPositiveButton))
            putInt("action", resultActionId)
        }

        DialogHelper.showDialog(act, elf)
    }

    /**
     * Shows the basic options.
     *
     * @param activity the activity
     * @param resultActionId the action id after the dialog was closed
     */
    fun showBasicOptions(activity: FragmentActivity, resultActionId: Int) {
        // Sections appear in the order they are added: the custom section first, then
        // basicTypes(1) and basicTypes(2).
        val groupData = ExpandableListDialogFragment.GroupData()
        addOptionSection(
            activity,
            groupData,
            R.string.resIdCustomGroup,
            listOf(FormattedValue.GroupType.CUSTOM)
        )
        addOptionSection(
            activity,
            groupData,
            R.string.resIdFirstGroup,
            FormattedValue.basicTypes(1)
        )
        addOptionSection(
            activity,
            groupData,
            R.string.resIdSecondGroup,
            FormattedValue.basicTypes(2)
        )
        showSelectionDialog(activity, groupData, resultActionId)
    }

    /**
     * Shows the extended options.
     *
     * @param activity the activity
     * @param resultActionId the action id after the dialog was closed
     */
    fun showExtendedOptions(activity: FragmentActivity, resultActionId: Int) {
        // The layout matches showBasicOptions, plus a third section; the sections come from
        // extendedTypes(1) through extendedTypes(3).
        val groupData = ExpandableListDialogFragment.GroupData()
        addOptionSection(
            activity,
            groupData,
            R.string.resIdCustomGroup,
            listOf(FormattedValue.GroupType.CUSTOM)
        )
        addOptionSection(
            activity,
            groupData,
            R.string.resIdFirstGroup,
            FormattedValue.extendedTypes(1)
        )
        addOptionSection(
            activity,
            groupData,
            R.string.resIdSecondGroup,
            FormattedValue.extendedTypes(2)
        )
        addOptionSection(
            activity,
            groupData,
            R.string.resIdThirdGroup,
            FormattedValue.extendedTypes(3)
        )
        showSelectionDialog(activity, groupData, resultActionId)
    }

    /**
     * Returns a short description of the given metrics.
     *
     * @param ctx a context
     * @param trackMetrics the metrics
     * @param separator separator to be used
     * @return a short description of the provided [TrackMetrics]
     */
    fun describeMetrics(ctx: Context, trackMetrics: TrackMetrics, separator: String = " "): String {

        return with(trackMetrics) {
            val msg = StringBuilder()
            val size = tracks.size
            // The track count is shown only for more than one track; with zero or one track, the
            // text starts directly with the distance.
            if (size > 1) {
                msg.append(ctx.resources.getQuantityString(R.plurals.msgIdTrackCount, size, size))
                msg.append(separator)
            }
            msg.append(ctx.getString(R.string.resIdDistance))
            msg.append(": ")
            // Values are wrapped in literal <b> tags, which show up as plain text unless the
            // caller renders the result as HTML. With two tracks and the default separator, the
            // result reads: count text, space, distance label, ": ", <b>distance</b>, space,
            // duration label, ": ", <b>duration</b>.
            msg.append(wrapInTag("b", DistanceUnits.convert(distance, null).format(ctx)))
            msg.append(separator)
            msg.append(ctx.getString(R.string.resIdDuration))
            msg.append(": ")
            msg.append(wrapInTag("b", DistanceUnits.formatDuration(duration)))
            msg.toString()
        }
    }
}
