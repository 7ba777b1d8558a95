/*
 * Polls the shared download starter every 500 ms on the main thread and writes the byte count into
 * the dialog's message, stopping once the progress records an end. The polling runs on the
 * fragment's own handler, whose pending callbacks are all dropped in onDestroy, so no tick runs
 * after the fragment is gone.
 */
package com.miberen.mapapp.download

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.fragment.app.DialogFragment
import app.geo.DistanceUnits
import com.miberen.mapapp.R

/**
 * Shows the progress of the download in "arequest" until it ends; then says how it ended and,
 * with "finish_act_on_dl_finish", closes the activity once a download has finished well.
 */
class DownloadDialogFragment : DialogFragment() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val req = requireArguments().getSerializable("arequest") as DownloadRequest
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.download) + " " + req.url.substringAfterLast('/'))
            .setMessage("…")
            .setNegativeButton(android.R.string.ok, null)
            .create()
        val tick = object : Runnable {
            override fun run() {
                val ctx = context ?: return
                // When no progress is kept for this request's file path, the tick returns without
                // posting itself again, so the polling stops and the message stays as it was.
                val p = DownloadStarter.getInstance(ctx).progressOf(req) ?: return
                val size = DistanceUnits.formatBytes(ctx, p.bytes)
                // A null error means the download is still running and schedules the next tick; an
                // empty string means it finished; any other text is the failure message. Both end
                // states stop the polling.
                when (p.error) {
                    null -> {
                        dlg.setMessage(size)
                        handler.postDelayed(this, 500)
                    }
                    "" -> {
                        dlg.setMessage(getString(R.string.download_finished) + ": " + size)
                        if (requireArguments().getBoolean("finish_act_on_dl_finish")) activity?.finish()
                    }
                    else -> dlg.setMessage(getString(R.string.error) + ": " + p.error)
                }
            }
        }
        handler.post(tick)
        return dlg
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
