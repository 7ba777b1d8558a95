/*
 * Lists the overlays a MapOverlayManager offers and toggles each one on tap. The manager is
 * fetched in onCreate, the list and its adapter are built in onCreateView, and onMapAttached
 * rebuilds the adapter from a fresh overlay list. A tap flips the overlay's enabled state through
 * the manager, then redraws rows so each checkmark matches Overlay.isEnabled.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckedTextView
import android.widget.ListView
import app.overlay.Overlay

/**
 * Shows a list of available overlays and allows to toggle them on/off.
 */
class MapOverlaysListTabFragment : BaseMapFragment<MapOverlaysListTabFragment.OverlayListAdapter>(),
    AdapterView.OnItemClickListener {

    /**
     * Set only in onCreateView; refreshList must not reach it before then.
     */
    private lateinit var listView: ListView

    private var overlayManager: MapOverlayManager? = null

    override fun onMapAttached() {
        refreshList()
    }

    /** The list sets up no map view of its own. */
    override fun initMap() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mapActivity = activity as TileMapActivity
        overlayManager = LayerToggleHost.getOverlayManager(mapActivity)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no manager, no view is created at all.
        val overlayMgr = overlayManager ?: return null
        val ctx: Context = requireContext()
        val v: View = inflater.inflate(R.layout.listWithEmptyView, container, false)

        listView = v.findViewById(android.R.id.list)
        payload = OverlayListAdapter(ctx, inflater, overlayMgr.getSelectableOverlays())
        listView.adapter = payload
        listView.onItemClickListener = this
        listView.emptyView = v.findViewById(android.R.id.empty)

        return v
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        val item = payload?.getItem(position)
        if (item != null) {
            // The manager applies the change; the adapter is only told to redraw, since checkmarks
            // are read back from isEnabled in getView.
            overlayManager?.setOverlayEnabled(item, !item.isEnabled())
            payload?.notifyDataSetChanged()
        }
    }

    private fun buildTitle(ctx: Context, o: Overlay): String {
        // Empty title when there is no manager or it returns null.
        return overlayManager?.getOverlayTitle(ctx, o) ?: ""
    }

    fun refreshList() {
        val overlayMgr = overlayManager ?: return

        // Builds a new adapter instead of notifying the old one, so overlays added or removed
        // since are picked up; clearChoices drops any stale ListView check state.
        payload = OverlayListAdapter(requireContext(), layoutInflater, overlayMgr.getSelectableOverlays())
        listView.adapter = payload
        listView.clearChoices()
    }

    inner class OverlayListAdapter(
        ctx: Context,
        private val inflater: LayoutInflater,
        overlays: List<Overlay>
    ) : ArrayAdapter<Overlay>(ctx, -1, overlays) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val holder: ViewHolder
            val v: View

            // Reuses recycled rows; the holder stored in the tag avoids repeating findViewById.
            if (convertView == null) {
                v = inflater.inflate(R.layout.checkedListItem, parent, false)
                holder = ViewHolder()
                holder.checkedTextView = v.findViewById(android.R.id.text1)
                v.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
                v = convertView
            }
            val item = getItem(position)
            if (item != null) {
                holder.checkedTextView.apply {
                    text = buildTitle(context, item)
                    isChecked = item.isEnabled()
                }
            }

            return v
        }
    }

    private class ViewHolder {
        lateinit var checkedTextView: CheckedTextView
    }
}
