package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.dialogs.AlertDialogFragment
import app.geo.DialogHelper

/**
 * The state of the tiled overlay over the map (tag "frg_toverlay_state"): the overlay's title and
 * zoom range. A tap asks to zoom into that range (action 623477, handled by the map activity);
 * the dialog's negative button removes the overlay.
 */
class OverlayStateFragment : Fragment() {

    private var layer: TiledMapLayer? = null

    private var label: TextView? = null

    fun setLayer(layer: TiledMapLayer) {
        this.layer = layer
        updateLabel()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val tv = TextView(requireContext())
        val pad = (8 * resources.displayMetrics.density).toInt()
        tv.setPadding(pad, pad, pad, pad)
        tv.setOnClickListener { askZoom() }
        label = tv
        // added without a layer (applyMapLayer): the overlay the map shows
        if (layer == null) layer = (activity as? BaseMapActivity)?.mapView?.tiledOverlay
        updateLabel()
        return tv
    }

    override fun onDestroyView() {
        label = null
        super.onDestroyView()
    }

    private fun updateLabel() {
        val tv = label ?: return
        val l = layer
        if (l == null) {
            tv.text = null
        } else {
            tv.text = "${l.getTitle(tv.context)} (${l.minZoom}-${l.maxZoom})"
        }
    }

    private fun askZoom() {
        val l = layer ?: return
        val frag = AlertDialogFragment()
        frag.arguments = Bundle().apply {
            putInt("action", 623477)
            putString("msg", getString(R.string.overlayStateZoomMsg, l.getTitle(requireContext()), l.minZoom, l.maxZoom))
            putString("bt.pos.txt", getString(R.string.zoomTo))
            putString("bt.neg.txt", getString(R.string.removeOverlay))
        }
        DialogHelper.show(activity, frag)
    }
}
