/*
 * Shows a WMS layer's title and description in an alert dialog. The dialog is returned at once
 * with a placeholder message. A coroutine on the main thread then downloads and reads the
 * capabilities on the IO dispatcher and fills in the title and text. When the download or parse
 * fails, or no layer has that name, the dialog shows the layer id as both title and message.
 */
package app.wmslayer

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.geo.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Dialog with the details of a WMS layer, read from the service's capabilities: arguments
 * "capsUrl", "layerId" and "hideNames" (true leaves the layer's technical name out).
 */
class CirculaProgressValueView : DialogFragment() {

    /**
     * Cancelled in onDestroy, so a capabilities load still running when the fragment goes away
     * does not update the dialog.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val capsUrl = args.getString("capsUrl")
        val layerId = args.getSerializable("layerId") as String?
        val hideNames = args.getBoolean("hideNames")
        val dlg = AlertDialog.Builder(requireContext())
            .setTitle(layerId)
            .setMessage("…")
            .setPositiveButton(android.R.string.ok, null)
            .create()
        // Without both arguments the dialog keeps the id as its title and the placeholder as its
        // message.
        if (capsUrl != null && layerId != null) {
            scope.launch {
                val layer = withContext(Dispatchers.IO) {
                    try {
                        WmsLayerBuilder().parse(capsUrl)?.layerList()?.findLayer(layerId)
                    } catch (e: Exception) {
                        Logger.logException(e)
                        null
                    }
                }
                dlg.setTitle(layer?.title() ?: layerId)
                dlg.setMessage(describe(layer, layerId, hideNames))
            }
        }
        return dlg
    }

    private fun describe(layer: WmsCapabilities.WmsLayer?, layerId: String, hideNames: Boolean): String {
        if (layer == null) return layerId
        val sb = StringBuilder()
        if (!hideNames) sb.append(layer.name).append('\n')
        layer.abstract()?.let { sb.append(it) }
        return sb.toString().trim()
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
