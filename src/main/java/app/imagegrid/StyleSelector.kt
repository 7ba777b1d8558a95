package app.imagegrid

import app.model.Bearing
import geo.ScreenPoint

class StyleSelector : DirectionBase() {
    /**
     * Reused on every call rather than allocated per call.
     */
    private val bearing: Bearing = Bearing()

    /**
     * First direction not taken by any of the used ones, NORTH if all are taken.
     */
    private fun firstUnused(used: ArrayList<Int>): Int {
        for (size in sizes) {
            if (!used.contains(size)) {
                return size
            }
        }
        // Not reached from chooseStyle, because at most two directions are ever used and there are
        // four sizes.
        return NORTH
    }

    /**
     * Direction opposite to the given one.
     */
    private fun opposite(size: Int): Int {
        return when (size) {
            EAST -> WEST
            WEST -> EAST
            NORTH -> SOUTH
            SOUTH -> NORTH
            else -> EAST
        }
    }

    /**
     * Direction of the 90° sector the bearing falls into.
     */
    private fun forBearing(b: Bearing): Int {
        val heading = b.degrees
        // Boundaries belong to the lower sector, so 135 gives NORTH. Headings of 45 or less and
        // above 315 give WEST.
        return if (heading > 45f && heading <= 135f) NORTH else if (heading > 135 && heading <= 225) SOUTH else if (heading > 225 && heading <= 315) EAST else WEST
    }

    fun chooseStyle(cp: ScreenPoint, b1: Bearing?, b2: Bearing?): Int {
        // no bearings: north
        if (b1 == null && b2 == null) return NORTH
        bearing.setPoint(cp.x, cp.y)
        // relative bearings
        val used = ArrayList<Int>()
        if (b1 != null) {
            // The sector is taken after relativeTo has been applied.
            b1.relativeTo(bearing)
            used.add(forBearing(b1))
        }
        if (b2 != null) {
            b2.relativeTo(bearing)
            used.add(forBearing(b2))
        }
        return when {
            used.size == 1 -> {
                // pointing opposite to the heading
                opposite(used[0])
            }
            used.size > 1 -> {
                // Scans EAST, WEST, NORTH, SOUTH in that order. For example, used [EAST, NORTH]
                // gives WEST.
                firstUnused(used)
            }
            else -> {
                // Not reached, because the case with both bearings null returns earlier.
                NORTH
            }
        }
    }

    companion object {
        private val sizes = arrayListOf(
                EAST, WEST, NORTH, SOUTH)
    }
}
