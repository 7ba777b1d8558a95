package com.miberen.mapapp

import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import app.geo.logError
import legend.LegendImageItem
import legend.LegendItem
import legend.LegendLinkItem

/**
 * The right drawer of the map screen: the legend of the map layer and of the tiled overlay
 * shown. Each layer gives its legend as items ([TiledMapLayer.getLegendItems]: texts, links,
 * images by URL or whole fragments) or, without items, as a view
 * ([TiledMapLayer.createLegendView]). While the drawer is open, changes reported by the
 * waypoint, track and route stores redraw the legend.
 */
class MapLegendFragment : Fragment(), ExportListener {

    private var content: LinearLayout? = null

    private var open = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val ll = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        content = ll
        return ScrollView(ctx).apply {
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.background_light))
            addView(ll)
        }
    }

    override fun onDestroyView() {
        content = null
        super.onDestroyView()
    }

    fun onLegendOpened() {
        open = true
        updateContent()
    }

    fun onLegendClosed() {
        open = false
    }

    /** Builds the legend anew from the layers the map shows now. */
    fun updateContent() {
        val ll = content ?: return
        val activity = activity as? BaseMapActivity ?: return
        val ctx = ll.context
        val inflater = LayoutInflater.from(ctx)

        // Fragments of an earlier legend are removed with their views.
        val fm = childFragmentManager
        if (fm.fragments.isNotEmpty()) {
            val ft = fm.beginTransaction()
            fm.fragments.forEach { ft.remove(it) }
            ft.commitNowAllowingStateLoss()
        }
        ll.removeAllViews()

        val layers = listOfNotNull(activity.mapView.getTiledMapLayer(), activity.mapView.getTiledOverlay())
        for (layer in layers) {
            ll.addView(TextView(ctx).apply {
                text = layer.getTitle(ctx)
                setTypeface(typeface, Typeface.BOLD)
                setPadding(padding(), padding(), padding(), 0)
            })
            val items = layer.getLegendItems(ctx)
            if (items.isNullOrEmpty()) {
                layer.createLegendView(ctx, ll, inflater)?.let { ll.addView(it) }
                continue
            }
            for (item in items) {
                when (item) {
                    is Fragment -> {
                        val frame = FrameLayout(ctx).apply { id = View.generateViewId() }
                        ll.addView(frame)
                        fm.beginTransaction().add(frame.id, item).commitNowAllowingStateLoss()
                    }
                    is LegendItem -> ll.addView(textItem(item.text, item.url))
                    is LegendLinkItem -> ll.addView(textItem(item.attribution?.getText(ctx) ?: item.url, item.url))
                    is LegendImageItem -> ll.addView(textItem(item.url, item.url))
                }
            }
        }
    }

    private fun padding(): Int = (8 * resources.displayMetrics.density).toInt()

    /** A text line; with a URL a tap opens it. */
    private fun textItem(text: CharSequence, url: String?): View = TextView(requireContext()).apply {
        this.text = text
        setPadding(padding(), padding(), padding(), padding())
        if (url != null) {
            setOnClickListener {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: Exception) {
                    e.logError()
                }
            }
        }
    }

    private fun refreshIfOpen() {
        if (!open) return
        activity?.runOnUiThread { updateContent() }
    }

    override fun onExportStarted(type: ExportListener.ExportType, ids: LongArray) {
        refreshIfOpen()
    }

    override fun onExportCancelled(type: ExportListener.ExportType, ids: LongArray) {
        refreshIfOpen()
    }
}
