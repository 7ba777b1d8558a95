/*
 * Routes drawer events for the map activity's navigation and legend drawers. The navigation drawer
 * forwards its open, close and slide events to the action bar toggle, while the legend drawer
 * drives the legend fragment instead.
 */
package com.miberen.mapapp

import android.view.View
import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.drawerlayout.widget.DrawerLayout

class DrawerListenerImpl(
    private val toggle: ActionBarDrawerToggle,
    private val activity: BaseMapActivity
) : DrawerLayout.DrawerListener {
    override fun onDrawerOpened(drawerView: View) {
        if (activity.isFinishing) return

        when (drawerView.id) {
            R.id.navigationDrawer -> {
                toggle.onDrawerOpened(drawerView)
                activity.navigationDrawerFragment?.onDrawerOpened()
            }

            R.id.legendDrawer -> {
                activity.mapLegendFragment?.also {
                    // the legend is registered as listener only once
                    if (activity.legendRegistered.not()) {
                        activity.waypointRepository.addListener(it)
                        activity.trackDatabase.addListener(it)
                        activity.routeDatabase.addListener(it)
                        activity.legendRegistered = true
                    }

                    activity.mapLegendFragment!!.onLegendOpened()
                }
            }
        }
    }

    override fun onDrawerClosed(drawerView: View) {
        when (drawerView.id) {
            R.id.navigationDrawer -> {
                toggle.onDrawerClosed(drawerView)
                // A task queued while the navigation drawer was open runs once on close and is
                // then cleared, so it cannot run twice.
                activity.pendingRunnable?.run()
                activity.pendingRunnable = null
            }

            R.id.legendDrawer -> {
                activity.mapLegendFragment?.onLegendClosed()
            }
        }
    }

    override fun onDrawerStateChanged(newState: Int) {
        // State changes reach the toggle from either drawer, since no drawer id is checked here.
        toggle.onDrawerStateChanged(newState)
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
        when (drawerView.id) {
            // Only the navigation drawer's slide moves the toggle; the legend drawer's slide is
            // ignored.
            R.id.navigationDrawer -> toggle.onDrawerSlide(drawerView, slideOffset)
        }
    }
}
