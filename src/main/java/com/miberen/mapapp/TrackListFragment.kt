package com.miberen.mapapp

import androidx.fragment.app.Fragment

/**
 * The list of recorded tracks; its host is told which tracks were chosen.
 */
class TrackListFragment : Fragment() {

    interface OnTracksSelectedListener {
        /**
         * @param ls the ids of the chosen tracks, null for none
         */
        fun onTracksSelected(ls: LongArray?)
    }
}
