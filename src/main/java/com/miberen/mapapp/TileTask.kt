package com.miberen.mapapp

/**
 * A task that brings one tile into the [TileLoader]: the loader calls [setup] before it runs.
 */
abstract class TileTask(tile: Tile) : Runnable {

    @get:JvmName("tile")
    protected val tile: Tile = tile

    @Volatile
    var isRunning = false
        private set

    fun getTile(): Tile = tile

    fun setRunning(b: Boolean) {
        isRunning = b
    }

    open fun bind(fsProvider: TileLoader, cb: TileCallback) {}

    open fun setup(fsProvider: TileLoader, cb: TileCallback) {
        bind(fsProvider, cb)
    }

    override fun toString(): String = tile.toString()
}
