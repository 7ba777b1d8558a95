package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Bundle
import app.dialogs.AlertDialogFragment
import model.BoundingBox

/**
 * Asks whether to seed (pre-load) the tiles of the map's area ("bbox") for its zoom range
 * ("minz" to "maxz"). The question comes in "msg"; the answer goes to the activity's
 * [AlertDialogFragment.Callback].
 */
class TileSeedDialog : AlertDialogFragment() {

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        if (args == null) return
        val bbox: BoundingBox? = args.getParcelable("bbox")
        val range = getString(R.string.tileSeedRange, args.getInt("minz"), args.getInt("maxz"), OfflineDialogFragment.formatBox(bbox))
        builder.setMessage("${args.getString("msg")}\n\n$range")
    }
}
