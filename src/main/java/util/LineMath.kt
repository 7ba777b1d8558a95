package util

/**
 * Line helpers for drawing.
 */
class LineMath {

    /**
     * Screen coordinates of a polyline as x0, y0, x1, y1, ... for Canvas.drawLines; grows as
     * needed and is reused between frames.
     */
    class Buffer {
        var coords = FloatArray(64)
            private set
        var size = 0
            private set

        fun clear() {
            size = 0
        }

        fun add(x: Float, y: Float) {
            if (size + 2 > coords.size) coords = coords.copyOf(coords.size * 2)
            coords[size++] = x
            coords[size++] = y
        }
    }
}
