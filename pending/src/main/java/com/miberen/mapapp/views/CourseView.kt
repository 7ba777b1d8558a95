package com.miberen.mapapp.views

import app.geo.DistanceFormatter
import model.LocationUpdate

/**
 * A view showing the device orientation and, with an active destination, the course and
 * distance to it.
 */
interface CourseView {
    fun setCourseToDestination(degrees: Float)
    fun setDistanceLabel(distance: DistanceFormatter)
    fun setOrientation(orientation: LocationUpdate)
    fun showDestination(show: Boolean)
    fun isOrientationLocked(): Boolean
    fun isSelfInvalidating(): Boolean
}
