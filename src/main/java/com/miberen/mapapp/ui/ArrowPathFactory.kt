package com.miberen.mapapp.ui

import android.graphics.Path

/**
 * Paths for direction arrows.
 */
object ArrowPathFactory {

    /**
     * An arrow pointing up, [size] long and centred on (0, 0), with a notched tail.
     */
    fun createArrowPath(size: Float): Path {
        val half = size / 2f
        return Path().apply {
            moveTo(0f, -half)
            lineTo(half * 0.7f, half)
            lineTo(0f, half * 0.5f)
            lineTo(-half * 0.7f, half)
            close()
        }
    }
}
