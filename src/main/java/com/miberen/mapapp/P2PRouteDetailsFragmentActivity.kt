package com.miberen.mapapp

import android.os.Bundle

/**
 * Shows the details of one route (extra "routeIds" with its id) in a [RouteWalkFragment].
 */
class P2PRouteDetailsFragmentActivity : BaseToolbarActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // After a recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            val frag = RouteWalkFragment()
            frag.arguments = intent.extras
            supportFragmentManager.beginTransaction().replace(android.R.id.content, frag).commit()
        }
    }
}
