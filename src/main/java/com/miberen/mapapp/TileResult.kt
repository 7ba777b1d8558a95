/*
 * Holds a tile status and an optional bitmap. equals and hashCode compare both, while lastUsed is
 * left out of both.
 */
package com.miberen.mapapp

/**
 * Class to hold a tile result.
 *
 */
class TileResult(
    val status: TileStatus,
    val bitmap: android.graphics.Bitmap? = null
) {

        var lastUsed: Int = -1

        enum class TileStatus {
        Ok, Error_Retrieve, Error_LoadBitmap, Error_LoadFromCache
    }

    /**
     * A bitmap passed on its own always means status Ok.
     */
    constructor(bmp: android.graphics.Bitmap) : this(TileStatus.Ok, bmp) {}

    fun recycle() {
        // Null and already recycled bitmaps are skipped, so calling recycle again does nothing.
        bitmap?.let { bmp ->
            if (bmp.isRecycled.not()) {
                bmp.recycle()
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TileResult) return false
        if (status != other.status) return false
        if (bitmap != other.bitmap) return false
        return true
    }

    override fun hashCode(): Int {
        var result = status.hashCode()
        result = 31 * result + (bitmap?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CachedTile(status=$status, bitmap=$bitmap)"
    }
}
