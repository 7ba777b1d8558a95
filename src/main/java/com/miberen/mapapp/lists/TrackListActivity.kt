package com.miberen.mapapp.lists

import com.miberen.mapapp.TrackListFragmentActivity

/**
 * The track list of the new lists; it shows the same list as [TrackListFragmentActivity].
 */
class TrackListActivity : TrackListFragmentActivity()
