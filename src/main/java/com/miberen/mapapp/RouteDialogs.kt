/*
 * Builds argument bundles for route dialogs and shows them through DialogHelper. An
 * EnterMultiTextDialog edits a route's name and description. It carries the request code under
 * "action" and the route id under "ret.itemId", and showRouteActionDialog also makes the calling
 * fragment its target with the same request code. ExportFormatDialog is opened for one or several
 * route IDs, always with item type 3; only the multi-ID variant sets "export_only".
 * createRouteButton inflates a button showing a route provider's icon and name.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.dialogs.EnterMultiTextDialog
import app.dialogs.ExportFormatDialog
import model.RouteInfo
import routing.RouteProviderInfo
import app.geo.DialogHelper

/**
 * Route related dialogs.
 */
object RouteDialogs {

    /**
     * Create an input dialog to set the [routeInfo] name and description.
     */
    fun createRouteActionDialog(
        ctx: Context,
        routeInfo: RouteInfo,
        requestCode: Int,
        focusedEditTextViewId: Int = 0
    ): DialogFragment {
        // The hint and suggestion arrays are parallel: index 0 is the name and index 1 the
        // description.
        return EnterMultiTextDialog().apply {
            arguments = Bundle().apply {
                putInt("action", requestCode)
                putString("title", ctx.getString(R.string.editRoute))
                putStringArray(
                    "text.hints",
                    arrayOf(
                        ctx.getString(R.string.name),
                        ctx.getString(R.string.description)
                    )
                )
                putStringArray("text.sugs", arrayOf(routeInfo.name, routeInfo.description))
                // 0 means no field is requested for focus, so the "focused" key is left out
                // entirely.
                if (focusedEditTextViewId != 0) {
                    putInt("focused", focusedEditTextViewId)
                }
                // Returned with the result so the receiver knows which route was edited.
                putLong("ret.itemId", routeInfo.id)
            }
        }
    }

    /**
     * Inflates a button and sets the provided [routeType] icon and name.
     */
    fun createRouteButton(ctx: Context, routeType: RouteProviderInfo?, parent: ViewGroup?): Button {
        return (LayoutInflater.from(ctx).inflate(R.layout.routeTypeButton, parent, false) as Button)
            .apply {
                // A null routeType gives no left drawable (resource 0) and a null text.
                setCompoundDrawablesWithIntrinsicBounds(routeType?.icon ?: 0, 0, 0, 0)
                setText(routeType?.name)
            }
    }

    /**
     * The vararg IDs are passed through as the LongArray; calling it with no IDs yields an empty
     * array.
     */
    fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
        val exportFormatDialog = ExportFormatDialog()
        exportFormatDialog.arguments = Bundle().apply {
            putBoolean("export_only", true)
            putInt("dbItemType", 3)
            putLongArray("dbItemIDs", routeIDs)
        }

        DialogHelper.show(activity, exportFormatDialog)
    }

    /**
     * Same as exportRoutes for a single ID, except that "export_only" is not set.
     */
    fun exportRoute(activity: FragmentActivity, itemId: Long) {
        val exportFormatDialog = ExportFormatDialog()
        exportFormatDialog.arguments = Bundle().apply {
            putInt("dbItemType", 3)
            putLongArray("dbItemIDs", longArrayOf(itemId))
        }

        DialogHelper.show(activity, exportFormatDialog)
    }

    fun showRouteActionDialog(
        fragment: Fragment,
        routeInfo: RouteInfo,
        requestCode: Int,
        focusedEditTextViewId: Int = 0
    ) {
        val ctx = fragment.requireContext()
        // The target fragment and request code let the dialog deliver its result back to the
        // calling fragment.
        val dlg = createRouteActionDialog(ctx, routeInfo, requestCode, focusedEditTextViewId).apply {
            setTargetFragment(fragment, requestCode)
        }
        DialogHelper.showDialog(fragment, dlg)
    }
}
