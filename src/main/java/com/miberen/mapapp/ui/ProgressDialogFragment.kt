package com.miberen.mapapp.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import app.dialogs.ProgressDialogBase

/**
 * Progress dialog with the message from argument "msg"; "prg_ind" (default true) makes the bar
 * indeterminate.
 */
class ProgressDialogFragment : ProgressDialogBase() {

    override fun initCustomView(savedInstanceState: Bundle?, builder: AlertDialog.Builder, customView: View): Boolean {
        progressBar.isIndeterminate = arguments?.getBoolean("prg_ind", true) ?: true
        return true
    }
}
