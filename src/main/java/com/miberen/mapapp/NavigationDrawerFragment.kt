/*
 * Builds the drawer's list view from a fixed list of entries, each pairing a title string with an
 * action on the hosting BaseMapActivity. A tap looks up the tapped entry and passes its action to
 * closeDrawerThen. The adapter is kept in a field so onDrawerOpened can redraw the rows.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

/**
 * The left drawer of the map screen: a list of the map activity's navigation actions. A tap
 * closes the drawer and runs the action once it is closed ([BaseMapActivity.closeDrawerThen]).
 */
class NavigationDrawerFragment : Fragment() {

    /**
     * ArrayAdapter with simple_list_item_1 shows each item's toString(), so the title is the row
     * text.
     */
    private class Entry(val title: String, val action: (BaseMapActivity) -> Unit) {
        override fun toString(): String = title
    }

    /**
     * Null until onCreateView runs, so onDrawerOpened does nothing before then.
     */
    private var adapter: ArrayAdapter<Entry>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val entries = listOf(
            Entry(getString(R.string.waypoints)) { it.openWaypointList() },
            Entry(getString(R.string.routes)) { it.openRouteList(-1L) },
            Entry(getString(R.string.tracks)) { it.openTrackList() },
            Entry(getString(R.string.layers)) { it.openLayerManager() },
            Entry(getString(R.string.addCoordinates)) {
                // The waypoint is made at the coordinates of the map's current centre.
                val center = it.mapView.getMapCenter()
                it.addWaypointFromCoordinates(center.lat, center.lon)
            },
            Entry(getString(R.string.settings)) { it.openMapOptions() },
            Entry(getString(R.string.help)) { it.openHelp() }
        )
        val a = ArrayAdapter(ctx, android.R.layout.simple_list_item_1, entries)
        adapter = a
        return ListView(ctx).apply {
            this.adapter = a
            setBackgroundColor(ContextCompat.getColor(ctx, android.R.color.background_light))
            setOnItemClickListener { _, _, position, _ ->
                val activity = activity as? BaseMapActivity ?: return@setOnItemClickListener
                // A null item ends the tap without running any action.
                val entry = a.getItem(position) ?: return@setOnItemClickListener
                activity.closeDrawerThen { entry.action(activity) }
            }
        }
    }

    /** Called when the drawer has opened: the list is drawn anew. */
    fun onDrawerOpened() {
        adapter?.notifyDataSetChanged()
    }
}
