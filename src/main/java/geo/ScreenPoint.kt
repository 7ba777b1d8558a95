package geo

/**
 * A point in screen pixels, reused for drawing.
 */
class ScreenPoint(var x: Float = 0f, var y: Float = 0f) {

    fun set(x: Float, y: Float): ScreenPoint {
        this.x = x
        this.y = y
        return this
    }

    fun set(other: ScreenPoint): ScreenPoint = set(other.x, other.y)

    fun copyFrom(other: ScreenPoint): ScreenPoint = set(other)

    override fun equals(other: Any?) = other is ScreenPoint && x == other.x && y == other.y

    override fun hashCode() = 31 * x.hashCode() + y.hashCode()

    override fun toString() = "($x, $y)"
}
