package com.miberen.mapapp

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import app.dialogs.AlertDialogFragment
import model.BoundingBox
import java.util.Locale

/**
 * Tells that an offline map has no tiles at the current position and zoom level, with the area
 * ("bbox") and zoom range ("minz", "maxz") it covers. With "showSwitchBt" the positive button
 * offers the previous map: its result carries "prevLayerId" to the activity's
 * [AlertDialogFragment.Callback].
 */
class OfflineDialogFragment : AlertDialogFragment() {

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        if (args == null) return
        val bbox: BoundingBox? = args.getParcelable("bbox")
        builder.setTitle(R.string.offline)
        builder.setMessage(getString(R.string.offlineDlgMsg, args.getInt("minz"), args.getInt("maxz"), formatBox(bbox)))
        if (args.getBoolean("showSwitchBt")) {
            val data = Intent().putExtra("prevLayerId", args.getLong("prevLayerId", -1L))
            builder.setPositiveButton(R.string.switchToPrevLayer) { _, _ ->
                (activity as? Callback)?.onResult(args.getInt("action"), data)
            }
        }
    }

    companion object {
        fun formatBox(bbox: BoundingBox?): String =
            if (bbox == null) "-"
            else String.format(Locale.US, "%.4f, %.4f - %.4f, %.4f", bbox.south, bbox.west, bbox.north, bbox.east)
    }
}
