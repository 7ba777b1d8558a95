package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * The app's help page (assets/help.html, as the help screen shows it) in a dialog.
 */
class HelpDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = requireContext()
        val web = WebView(ctx)
        web.loadUrl("file:///android_asset/help.html")
        return AlertDialog.Builder(ctx)
            .setTitle(R.string.help)
            .setView(web)
            .setPositiveButton(R.string.ok, null)
            .create()
    }
}
