/*
 * Provides two independent helpers for the field picker. computeLayoutSpans derives a column count
 * and a group count from two boolean resources and the shortest screen side. showGroupDialog turns
 * the field groups of a TrackInfoPanel into a GroupData bundle and shows it in an
 * ExpandableListDialogFragment through DialogHelper.
 */
package com.miberen.mapapp

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import app.dialogs.ExpandableListDialogFragment
import app.geo.DialogHelper
import app.geo.ScreenHelper

object GroupPickerDialogs {

    /**
     * @return a pair of span counts chosen from the screen resources and the screen size.
     */
    fun computeLayoutSpans(ctx: Context): Pair<Int, Int> {
        val res = ctx.resources
        val isTwoPaneMode = res.getBoolean(R.bool.twoPane)
        val isSw600dp = res.getBoolean(R.bool.largeScreen)
        val shortestSide = ScreenHelper.getShortestSidePx(ctx)

        val columns: Int
        val totalGroupCount: Int

        // Large screens are checked first, so their pixel size is never looked at. For example, a
        // single-pane phone with a shortest side of 320 px gets 2 columns and 4 groups, and a
        // wider phone gets 2 and 5. In two-pane mode both phone branches give 3 and 3.
        when {
            isSw600dp -> {
                columns = if (isTwoPaneMode) 5 else 3
                totalGroupCount = if (isTwoPaneMode) 3 else 5
            }
            shortestSide <= 320f -> {
                columns = if (isTwoPaneMode) 3 else 2
                totalGroupCount = if (isTwoPaneMode) 3 else 4
            }
            else -> {
                columns = if (isTwoPaneMode) 3 else 2
                totalGroupCount = if (isTwoPaneMode) 3 else 5
            }
        }

        // The first value is the column count and the second is the group count.
        return Pair(columns, totalGroupCount)
    }

    fun showGroupDialog(fa: FragmentActivity, dController: TrackInfoPanel, pi: Int, action: Int,
                        useCableReverseControls: Boolean = false) {
        val fieldGroups = dController.getFieldGroups(fa, true)

        val groupTitle = fa.getString(
            R.string.fieldDialogTitle, TrackInfoPanel.getLabel(fa, pi)
        )
        val dlg = ExpandableListDialogFragment()
        val args = Bundle()
        args.putString("title", groupTitle)
        args.putInt("action", action)
        // The group background color is put into the arguments only when this flag is set.
        // Otherwise the key is absent.
        if (useCableReverseControls) {
            args.putInt("grp0_bg_colot",
                ContextCompat.getColor(fa.applicationContext, R.color.groupBackground)
            )
        }
        // The field index pi is wrapped in its own Intent, and that Intent is stored in the
        // arguments under "returnData".
        val returnData = Intent()
        returnData.putExtra("used_field", pi)
        args.putParcelable("returnData", returnData)
        val allGroups = ExpandableListDialogFragment.GroupData()
        for (group in fieldGroups) {
            val fields = group.tmFields
            val nameArr = ArrayList<String>(fields.size)
            val valArr = ArrayList<ExpandableListDialogFragment.IntItem>(fields.size)
            var j = 0
            val len1 = fields.size
            // A shared index j keeps the two lists aligned, so the label at position j belongs to
            // the IntItem id at the same position. A group with no fields is still added, with
            // empty lists.
            while (j < len1) {
                nameArr.add(j, fields[j].label)
                valArr.add(j, ExpandableListDialogFragment.IntItem(fields[j].id))
                j++
            }
            allGroups.addGroup(group.name, nameArr, valArr)
        }
        args.putParcelable("groups", allGroups)
        dlg.arguments = args
        DialogHelper.showDialog(fa, dlg)
    }
}
