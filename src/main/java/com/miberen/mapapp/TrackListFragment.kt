package com.miberen.mapapp

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.ListFragment
import model.TrackItem
import waypoints.TrackDatabase

/**
 * The stored tracks by name. A host that is an [OnTracksSelectedListener] gets the picked track,
 * any other host opens its details.
 */
class TrackListFragment : ListFragment() {

    interface OnTracksSelectedListener {
        fun onTracksSelected(ls: LongArray?)
    }

    private var tracks: List<TrackItem> = emptyList()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setEmptyText(getString(R.string.no_tracks))
    }

    override fun onResume() {
        super.onResume()
        // Folders are left out; the list shows every track of every folder.
        tracks = TrackDatabase.getInstance(requireContext()).query("itemType=0", null, null)
        listAdapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, tracks.map { it.name?.ifEmpty { null } ?: getString(R.string.track) })
    }

    override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
        val trackId = tracks[position].id
        val host = activity
        if (host is OnTracksSelectedListener) {
            host.onTracksSelected(longArrayOf(trackId))
        } else {
            startActivity(Intent(host, TrackDetailsFragmentActivity::class.java).putExtra("trackId", trackId))
        }
    }
}
