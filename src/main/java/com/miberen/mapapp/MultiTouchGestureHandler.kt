/*
 * Turns two-finger touch sequences into rotation callbacks on a GestureListener. onTouch strips
 * the pointer index from the action and sends the event to handlePointerDown while no gesture is
 * active, and to handlePointerMove once one is. A second finger going down snapshots the event as
 * initialEvent. While EdgeTouchDetector reports an edge touch, activation waits for later moves.
 * During an active gesture, each move compares the vector between pointers 0 and 1 in initialEvent
 * with the one in the current event, and reports the midpoint and angle change. Event copies made
 * with MotionEvent.obtain are owned here and recycled in reset and updateVectors.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.PointF
import android.view.MotionEvent
import gesture.GestureListener

class MultiTouchGestureHandler(
    ctx: Context,
    private val listener: GestureListener
) {

    companion object {
        /** Treat decreases in second finger pressure below this fraction as release */
        private const val SECOND_FINGER_RELEASE_FRACTION = 0.67f
    }

    /**
     * While this reports an edge touch, tracking stays true and the gesture is not activated.
     */
    private val touchTracker = EdgeTouchDetector(ctx)

    /**
     * This is a reused output buffer for computeMidpoint, so moves allocate no PointF.
     */
    private val midpoint = PointF()

    /** Initial state of the two fingers' positions */
    private var initialEvent: MotionEvent? = null
    /**
     * This is a private copy of the most recent event. It is recycled before being replaced and
     * again in reset.
     */
    private var lastEvent: MotionEvent? = null

    /**
     * prevDx/prevDy hold the vector from pointer 0 to pointer 1 in initialEvent. curDx/curDy hold
     * the same vector in the latest event.
     */
    private var prevDx: Float = 0f
    private var prevDy: Float = 0f
    private var curDx: Float = 0f
    private var curDy: Float = 0f

    /**
     * gestureActive picks which handler onTouch calls. tracking is true only while activation
     * waits for the touch to leave the edge.
     */
    private var gestureActive: Boolean = false
    private var tracking: Boolean = false

    /** Detection of when 2nd finger is removed is based on change in pressure  */
    private var currentPressure: Float = 0f
    /**
     * This is the pressure at the action index of initialEvent, meaning the pointer that went down
     * to start the gesture.
     */
    private var initialPressure: Float = 0f


    private fun setMidpoint(x0: Float, y0: Float, x1: Float, y1: Float, outPoint: PointF) {
        outPoint.x = (x0 + x1) / 2f
        outPoint.y = (y0 + y1) / 2f
    }

    private fun computeMidpoint(event: MotionEvent, outPoint: PointF) {
        val x0 = event.getX(0)
        val x1 = event.getX(1)
        val y0 = event.getY(0)
        val y1 = event.getY(1)
        setMidpoint(x0, y0, x1, y1, outPoint)
    }

    /**
     * Computes the delta rotation between the initial and current vectors
     * between the fingers
     */
    private fun angleDelta(): Float {
        // The angles are measured from the x axis. For example, prev (1, 0) gives 0 and cur (0, 1)
        // gives π/2, so 90 degrees is returned.
        val preva = Math.atan2(prevDy.toDouble(), prevDx.toDouble())
        val cura = Math.atan2(curDy.toDouble(), curDx.toDouble())
        return Math.toDegrees(cura - preva).toFloat()
    }


    /**
     * Handles an event while no gesture is active.
     */
    private fun handlePointerDown(action: Int, event: MotionEvent) {
        when (action) {
            MotionEvent.ACTION_POINTER_DOWN -> {
                // Resetting first recycles any copies left from an earlier sequence before the new
                // snapshot is taken.
                reset()
                initialEvent = MotionEvent.obtain(event)
                // This must follow the initialEvent assignment, because updateVectors returns at
                // once while initialEvent is null.
                updateVectors(event)
                tracking = touchTracker.isEdgeTouch(event)
                if (!tracking) gestureActive = true
            }

            MotionEvent.ACTION_MOVE -> {
                // Moves matter here only while waiting out an edge touch. Otherwise they are
                // ignored until the next pointer goes down.
                if (!tracking) return
                tracking = touchTracker.isEdgeTouch(event)
                if (!tracking) gestureActive = true
            }

            MotionEvent.ACTION_POINTER_UP, MotionEvent.ACTION_CANCEL -> {
                reset()
            }
        }
    }

    private fun handlePointerMove(action: Int, event: MotionEvent) {

        when (action) {
            MotionEvent.ACTION_MOVE -> {
                updateVectors(event)

                // Rotation is reported only while the pressure ratio stays above 0.67. For
                // example, 0.5 / 0.9 ≈ 0.56 reports nothing. A zero initial pressure gives
                // Infinity, which passes, unless both are zero, which gives NaN and fails.
                if ((currentPressure / initialPressure) > SECOND_FINGER_RELEASE_FRACTION) {
                    computeMidpoint(event, midpoint)
                    val degrees = angleDelta()
                    val newReset = listener.onRotate(midpoint.x, midpoint.y, degrees)
                    // True rebases initialEvent on this event, so the next angle is measured from
                    // here. False keeps measuring from the original snapshot.
                    if (newReset) {
                        // initialEvent is non-null here, because gestureActive is set only after
                        // ACTION_POINTER_DOWN stored it, and reset clears both together.
                        initialEvent!!.recycle()
                        initialEvent = MotionEvent.obtain(event)
                    }
                }
            }

            MotionEvent.ACTION_POINTER_UP -> {
                updateVectors(event)
                reset()
            }

            MotionEvent.ACTION_CANCEL -> {
                reset()
            }
        }
    }

    private fun reset() {
        initialEvent?.recycle()
        initialEvent = null
        lastEvent?.recycle()
        lastEvent = null
        tracking = false
        gestureActive = false
    }

    /**
     * Based on the new data in [.lastEvent], set the variables
     * [.currentPressure], [.prevDx], [.prevDy], [.curDx], and
     * [.curDy].
     */
    private fun updateVectors(event: MotionEvent) {
        val initEvent = initialEvent ?: return

        lastEvent?.recycle()
        lastEvent = null

        lastEvent = MotionEvent.obtain(event)

        // For ACTION_MOVE the action index is 0, so during moves this reads pointer 0's pressure.
        currentPressure = event.getPressure(event.actionIndex)
        initialPressure = initEvent.getPressure(initEvent.actionIndex)

        // Indices 0 and 1 are read from both events, so each must hold at least two pointers.
        var x0 = initEvent.getX(0)
        var y0 = initEvent.getY(0)
        var x1 = initEvent.getX(1)
        var y1 = initEvent.getY(1)
        prevDx = x1 - x0
        prevDy = y1 - y0

        x0 = event.getX(0)
        y0 = event.getY(0)
        x1 = event.getX(1)
        y1 = event.getY(1)

        curDx = x1 - x0
        curDy = y1 - y0
    }

    fun onTouch(event: MotionEvent): Boolean {

        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        val action = event.action and MotionEvent.ACTION_MASK

        if (!gestureActive) {
            handlePointerDown(action, event)
        } else {
            handlePointerMove(action, event)
        }
        // Every event is reported as consumed, whatever the state.
        return true;
    }
}
