package com.miberen.mapapp

/**
 * Show the route list in a fragment.
 */
class P2PRouteListFragmentActivity : AbstractFragmentHostActivity() {

    override fun createFragment(): RouteListFragment {
        return RouteListFragment()
    }
}
