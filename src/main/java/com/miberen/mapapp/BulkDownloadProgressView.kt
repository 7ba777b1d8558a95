package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * The tiles of the zoom level a bulk download is working on, as a grid: queued tiles grey,
 * loaded ones green, failed ones red. Events may come from any thread.
 */
class BulkDownloadProgressView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet? = null) : View(ctx, attrs) {

    private var zoom = -1
    private var left = 0L
    private var top = 0L
    private var right = -1L
    private var bottom = -1L

    /** State of each tile of the current range that had an event, by x and y. */
    private val states = HashMap<Long, Int>()

    private val paints = arrayOf(Color.LTGRAY, Color.rgb(0x2e, 0x7d, 0x32), Color.rgb(0xc6, 0x28, 0x28))
        .map { Paint().apply { color = it } }

    /** The tile range of the zoom level now downloaded; earlier tile states are dropped. */
    fun onTileProgress(zoom: Int, left: Long, right: Long, top: Long, bottom: Long) {
        synchronized(states) {
            if (zoom != this.zoom || left != this.left || top != this.top ||
                right != this.right || bottom != this.bottom) states.clear()
            this.zoom = zoom
            this.left = left
            this.right = right
            this.top = top
            this.bottom = bottom
        }
        postInvalidate()
    }

    fun onTileStart(x: Long, y: Long, zoom: Int) = mark(x, y, zoom, QUEUED)

    fun onTileFinished(x: Long, y: Long, zoom: Int) = mark(x, y, zoom, LOADED)

    fun onTileError(x: Long, y: Long, zoom: Int, message: String?) = mark(x, y, zoom, FAILED)

    fun reset() {
        synchronized(states) {
            states.clear()
            zoom = -1
            right = -1
            bottom = -1
        }
    }

    private fun mark(x: Long, y: Long, zoom: Int, state: Int) {
        synchronized(states) {
            if (zoom != this.zoom || x !in left..right || y !in top..bottom) return
            states[key(x, y)] = state
        }
        postInvalidate()
    }

    private fun key(x: Long, y: Long) = (x - left) * (bottom - top + 1) + (y - top)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        synchronized(states) {
            if (right < left || bottom < top) return
            val cols = right - left + 1
            val rows = bottom - top + 1
            val w = width.toFloat() / cols
            val h = height.toFloat() / rows
            for ((k, state) in states) {
                val cx = k / rows
                val cy = k % rows
                canvas.drawRect(cx * w, cy * h, (cx + 1) * w, (cy + 1) * h, paints[state])
            }
        }
    }

    companion object {
        private const val QUEUED = 0
        private const val LOADED = 1
        private const val FAILED = 2
    }
}
