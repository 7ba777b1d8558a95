package com.miberen.mapapp

import android.content.Context

abstract class TileTask2(protected val tile: Tile) : Runnable {

    @Volatile
    private var cancelled = false
    private var loaded = false

    /**
     * Defaults to the tile's key. Subclasses override it when one tile can have several tasks.
     */
    open fun getKey(): String {
        return tile.getKey()
    }

    fun getFilePath(ctx: Context): String {
        return tile.layer.getFilePath(ctx)
    }

    /**
     * This only sets a flag. Subclasses must poll isCancelled() to stop their work.
     */
    fun cancel() {
        this.cancelled = true
    }

    protected val isCancelled: Boolean
        get() = this.cancelled

    fun isLoaded(): Boolean {
        return this.loaded
    }

    protected fun setLoaded(b: Boolean) {
        this.loaded = b
    }

    override fun toString(): String {
        return tile.toString()
    }
}
