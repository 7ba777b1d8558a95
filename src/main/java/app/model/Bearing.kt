package app.model

import kotlin.math.atan2

/**
 * A screen point and, once [relativeTo] was called, the direction in which it lies as seen from
 * another point: degrees from the +x axis, turning towards +y (screen down), 0 until 360.
 */
class Bearing {

    var x = 0f
    var y = 0f

    var degrees = 0f
        private set

    fun set(x: Float, y: Float): Bearing {
        this.x = x
        this.y = y
        return this
    }

    fun setPoint(x: Float, y: Float): Bearing = set(x, y)

    fun relativeTo(origin: Bearing): Bearing {
        val d = Math.toDegrees(atan2((y - origin.y).toDouble(), (x - origin.x).toDouble()))
        degrees = ((d + 360.0) % 360.0).toFloat()
        return this
    }
}
