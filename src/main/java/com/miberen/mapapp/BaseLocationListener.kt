package com.miberen.mapapp

import android.content.Context
import android.location.Location
import app.overlay.Overlay
import model.LocationUpdate

abstract class BaseLocationListener protected constructor(ctx: Context): Overlay() {

    /**
     * Keeps the application context rather than the given one, which may be shorter-lived.
     */
    protected val appContext: Context = ctx.applicationContext

    protected var active: Boolean = true

    /**
     * Update the location of this listener.
     *
     * @param loc The new location.
     * @param locUpdate Additional location update info.
     */
    abstract fun updateLocation(loc: Location, locUpdate: LocationUpdate?, changingView: Boolean)

    /**
     * Called when the map zoom level changes.
     */
    abstract fun onZoomChanged(zoom: Int)
    abstract fun onScaleChanged(scale: Float)

    /** Colour of the drawn track. */
    abstract var overlayColor: Int

    /** Width of the drawn track line. */
    abstract var lineWidth: Float
}
