/*
 * Puts a TrackListFragment under the tag "trk_list" into the content area on first creation only;
 * after re-creation the fragment manager brings the existing one back.
 */
package com.miberen.mapapp

import android.os.Bundle

/**
 * The track list screen: hosts a [TrackListFragment].
 */
open class TrackListFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.tracks)
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, TrackListFragment(), "trk_list").commit()
        }
    }
}
