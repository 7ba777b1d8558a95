package gesture

/**
 * Receives the gestures a gesture detector recognises on a map view, in view pixels.
 */
interface GestureListener {

    /** First finger down; starts a new gesture. */
    fun onDown(): Boolean

    fun onUp()

    fun onSingleTap(x: Float, y: Float)

    fun onDoubleTap(focusX: Float, focusY: Float)

    fun onFling(x: Float, y: Float)

    /** Whether pinch gestures are passed to [onScale]. */
    fun canScale(): Boolean

    /** A pinch step around the focus, with the focus shift since the last step. */
    fun onScale(focusX: Float, focusY: Float, scaleFactor: Float, distanceX: Float, distanceY: Float): Boolean

    /** A two-finger turn by [delta] degrees around the centre. */
    fun onRotate(centerX: Float, centerY: Float, delta: Float): Boolean

    fun onPan(dx: Float, dy: Float): Boolean
}
