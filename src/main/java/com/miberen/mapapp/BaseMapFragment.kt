package com.miberen.mapapp

import android.os.Bundle
import androidx.fragment.app.Fragment
import app.geo.NetworkChecker

/**
 * Base class for map fragments hosted by a [BaseMapActivity].
 */
abstract class BaseMapFragment<T> : Fragment() {

    /**
     * The hosting [BaseMapActivity].
     */
    protected lateinit var mapActivity: BaseMapActivity


    /**
     * The map view id passed in the "mapview_id" argument, 0 if none was given.
     */
    protected var mapViewId: Int = 0
        /**
         * This is only set from the fragment arguments in onCreate.
         */
        private set

    /**
     * A possible payload object for passing data to the fragment.
     */
    protected var payload: T? = null

    /**
     * The zoom range of this fragment.
     */
    val zoomRange = ZoomLevels.ZoomRange()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            // Without a "mapview_id" argument the id stays 0.
            mapViewId = it.getInt("mapview_id", 0)
        }
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    open fun onMapAttached() {

    }

    /**
     * Do any initialization of the map view and other related resources.
     */
    abstract fun initMap()

    /**
     * Removes the layer toggle fragment, if it is shown, after a delay of 300 ms.
     */
    fun dismissLayerToggleDelayed() {
        // The runnable can fire after the fragment is detached or the activity has finished. The
        // activity and its lifecycle are therefore checked again before touching fragments.
        mapActivity.rootView.postDelayed({
            val fragmentActivity = activity
            if (fragmentActivity != null && NetworkChecker.isAlive(fragmentActivity)) {
                val fragmentManager = fragmentActivity.supportFragmentManager
                val fragment = fragmentManager.findFragmentByTag("layerToggle")
                if (fragment != null && fragment.isAdded && fragment.isVisible) {
                    // commitAllowingStateLoss avoids an exception when the delayed removal lands
                    // after the state has been saved.
                    fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                }
            }
        }, 300)
    }
}
