package app.geo

/**
 * Walks in a spiral over a grid, starting at the origin, in a configurable orientation.
 * The walk goes on until all four sides are marked as closed.
 */
class SpiralWalker {

    enum class Direction { LEFT, UP, RIGHT, DOWN }

    enum class Orientation { CLCK_WISE, COUNTER_CLCK_WISE }

    var posX = 0
        private set
    var posY = 0
        private set

    /**
     * If the top range is closed.
     */
    var isTopClosed = false

    /**
     * If the right range is closed.
     */
    var isRightClosed = false

    /**
     * If the bottom range is closed.
     */
    var isBottomClosed = false

    /**
     * If the left range is closed.
     */
    var isLeftClosed = false

    private var orientation = Orientation.CLCK_WISE
    private var directions: Array<Direction>? = null
    private var direction = Direction.LEFT
    private var stopped = false
    private var steps = 0
    private var ring = 0
    private var innerBound = 0
    private var gap = 0
    private var outerBound = 0

    init {
        setOrientation(Orientation.CLCK_WISE)
    }

    /**
     * Set the orientation (CLCK_WISE is default).
     *
     * @param o The orientation.
     */
    fun setOrientation(o: Orientation) {
        orientation = o
        if (o == Orientation.CLCK_WISE) {
            directions = CLOCKWISE_DIRECTIONS
            direction = Direction.RIGHT
        } else {
            directions = COUNTER_CLOCKWISE_DIRECTIONS
            direction = Direction.DOWN
        }
    }

    /**
     * Reset the walker.
     */
    fun reset() {
        posX = 0
        posY = 0
        stopped = false
        // Uses the first entry of the direction order, which is the same start direction that
        // setOrientation sets.
        direction = directions!![0]
        steps = 0
        ring = 0
        innerBound = 0
        gap = 0
        outerBound = 0
        isTopClosed = false
        isRightClosed = false
        isBottomClosed = false
        isLeftClosed = false
    }

    /**
     * Walk one step further.
     *
     * @return False if all four sides are closed, otherwise true.
     */
    fun step(): Boolean {
        // update the coordinates based on the current walking direction
        when (direction) {
            // The move uses the direction chosen by the previous step; the very first step goes in
            // the start direction.
            Direction.LEFT -> posX--
            Direction.UP -> posY--
            Direction.RIGHT -> posX++
            Direction.DOWN -> posY++
        }

        // check the position in the current ring and eventually switch the walking direction
        val newSteps = steps + 1
        // Ring 1 covers steps 1..8 and ring 2 covers steps 9..24. Bounds are recomputed only when
        // the ring changes.
        val newRing = ringIndexFor(newSteps)
        if (ring != newRing) {
            ring = newRing
            innerBound = sideLength(ring - 1)
            outerBound = sideLength(ring)
            // Ring 1: (8 - 1 - 3) / 2 = 2. Ring 2: (16 - 3 - 5) / 2 = 4.
            gap = (ringCellCount(ring) - innerBound - outerBound) / 2
        }
        // Offset counts from the start of the ring: ring 1 gives 0..7, ring 2 gives 0..15.
        val offset = offsetInRing(newSteps, ring)
        // index of the next direction in the direction order
        val nextDir = if (offset < innerBound) 1
        else if (offset < innerBound + gap) 2
        else if (offset >= innerBound + gap * 2) 0
        else 3
        direction = directions!![nextDir]
        steps = newSteps
        // Walking never stops by itself. Only the four closed flags, set by the caller, make this
        // return false.
        return !(isTopClosed && isRightClosed && isBottomClosed && isLeftClosed)
    }

    /**
     * Side length of ring r is 2r+1, giving 1, 3, 5 for r = 0, 1, 2.
     */
    private fun sideLength(ringIndex: Int): Int = ringIndex * 2 + 1

    private fun ringCellCount(ringIndex: Int): Int {
        // Ring 0 is the single origin cell.
        if (ringIndex == 0) return 1
        val prev = sideLength(ringIndex - 1)
        val curr = sideLength(ringIndex)
        return curr * curr - prev * prev
    }

    private fun ringIndexFor(stepCount: Int): Int {
        var remaining = stepCount
        var ringIdx = 0
        // Always terminates because every ring has at least one cell.
        while (true) {
            remaining -= ringCellCount(ringIdx)
            if (remaining < 0) break
            ringIdx++
        }
        return ringIdx
    }

    private fun offsetInRing(stepCount: Int, ringIdx: Int): Int {
        if (ringIdx == 0) return 0
        val prevOuter = sideLength(ringIdx - 1)
        return stepCount - prevOuter * prevOuter
    }

    companion object {

        private val CLOCKWISE_DIRECTIONS = arrayOf(Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP)
        private val COUNTER_CLOCKWISE_DIRECTIONS = arrayOf(Direction.DOWN, Direction.RIGHT, Direction.UP, Direction.LEFT)
    }
}
