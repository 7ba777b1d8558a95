/*
 * Declares four direction constants, each a distinct power of two.
 */
package app.imagegrid

abstract class DirectionBase {
    companion object {
        const val NORTH = 8
        const val EAST = 2
        const val SOUTH = 16
        const val WEST = 4
    }
}
