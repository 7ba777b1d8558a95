package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView

/**
 * Base of the drawn course views. [hasActiveTarget] says whether a destination is shown;
 * [sourceIndicatorView] is the container's icon showing where the heading comes from.
 */
abstract class BaseSensorView(ctx: Context, attrs: AttributeSet?, protected val showDistance: Boolean) : View(ctx, attrs), CourseView {

    var registerSensorListener = false

    var hasActiveTarget = false
        private set

    var sourceIndicatorView: ImageView? = null

    fun setTargetActive(active: Boolean) {
        hasActiveTarget = active
    }

    override fun showDestination(show: Boolean) {
        setTargetActive(show)
    }

    override fun isOrientationLocked(): Boolean = false

    override fun isSelfInvalidating(): Boolean = false
}
