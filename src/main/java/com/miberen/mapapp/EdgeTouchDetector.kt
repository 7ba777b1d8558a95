/*
 * Decides whether the first or second pointer of a touch lies within the system edge slop of the
 * display bounds, using screen coordinates.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.MotionEvent
import android.view.ViewConfiguration

/**
 * Helper to check if a touch is an "edge touch".
 *
 */
class EdgeTouchDetector(private val ctx: Context) {

    private val edgeSlop = ViewConfiguration.get(ctx).scaledEdgeSlop.toFloat()

    private var maxX = 0f
    private var maxY = 0f

    fun getPointerX(event: MotionEvent, index:Int): Float {
        // The primary pointer's raw minus local position converts a pointer's view coordinates to
        // screen coordinates; a missing pointer yields 0f.
        val offset = event.rawX - event.x
        return if (index<event.pointerCount) event.getX(index) + offset else 0f
    }

    fun getPointerY(event: MotionEvent, index:Int): Float {
        val offset = event.rawY - event.y
        return if (index<event.pointerCount) event.getY(index) + offset else 0f
    }

    /**
     * Return true if this is a touch at the edge of the screen.
     */
    fun isEdgeTouch(event: MotionEvent): Boolean {

        val dm = ctx.resources.displayMetrics
        val edge = edgeSlop

        // For example, a width of 1080 and a slop of 24 give maxX 1056.
        maxX = dm.widthPixels.toFloat() - edge
        maxY = dm.heightPixels.toFloat() - edge

        val p0x0 = event.rawX
        val p0y0 = event.rawY

        val p0x1 = getPointerX(event, 1)
        val p0y1 = getPointerY(event, 1)

        val e0 = p0x0 < edge || p0y0 < edge || p0x0 > maxX || p0y0 > maxY
        // The pointerCount check is needed because a missing second pointer reads as 0f, which is
        // below edge and would count as an edge touch.
        val e1 = event.pointerCount > 1 && (p0x1 < edge || p0y1 < edge || p0x1 > maxX || p0y1 > maxY)

        return e0 || e1
    }
}
