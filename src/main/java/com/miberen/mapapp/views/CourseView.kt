package com.miberen.mapapp.views

import app.geo.DistanceFormatter
import model.LocationUpdate

/**
 * A view showing the course and distance to a destination relative to the device's orientation.
 */
interface CourseView {

    fun setCourseToDestination(degrees: Float)

    fun setDistanceLabel(distance: DistanceFormatter)

    fun showDestination(show: Boolean)

    fun setOrientation(orientation: LocationUpdate)

    /** Whether the view keeps its orientation fixed and ignores [setOrientation]. */
    fun isOrientationLocked(): Boolean

    /** Whether the view redraws itself after [setOrientation]. */
    fun isSelfInvalidating(): Boolean
}
