/*
 * Draws a location marker onto a bundled map tile image. A tile drawable and its offsets are
 * chosen from the latitude/longitude band, the latitude and longitude are turned into tile pixels
 * through the projection and those offsets, and a dashed crosshair plus a solid circle are drawn
 * at that pixel on a mutable copy of the tile.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import mathutil.FloatConverter

/**
 * Takes a specific location and renders a crosshair marker onto a tile.
 */
class CrosshairRenderer(ctx: Context) {

    private val context: Context = ctx
    /**
     * Solid stroke, used only for the marker circle.
     */
    private val strokePaint: Paint
    /**
     * Dashed stroke for the crosshair lines; dash and gap share one length, so the pattern is
     * even.
     */
    private val dashedPaint: Paint
    private val drawGrid = true
    private val drawCenter = true
    /**
     * Both the circle's radius and the gap left in each crosshair line around the centre.
     */
    private val radius: Float
    private val projection = MercatorProjection()

    init {
        strokePaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#ff44bb44")
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
            isAntiAlias = true
        }

        dashedPaint = Paint().apply {
            style = Paint.Style.STROKE
            color = Color.parseColor("#9933cc33")
            isAntiAlias = true
            strokeWidth = ctx.resources.getDimension(R.dimen.lineWidth)
            val stripeWidth = ctx.resources.getDimension(R.dimen.dashLength)
            pathEffect = DashPathEffect(floatArrayOf(stripeWidth, stripeWidth), 0f)
        }

        radius = ctx.resources.getDimension(R.dimen.markerRadius)
    }

    private fun pixelX(spec: TileSpec, lon: Double): Int {
        // The projected value is rounded, then moved back by shiftY whole tiles: with shiftY 1 and
        // size 64, a projected 90 becomes 26.
        return FloatConverter.roundToInt(projection.lonToPixelX(lon, spec.shiftX, spec.size)) - spec.shiftY * spec.size
    }

    private fun pixelY(spec: TileSpec, lat: Double): Int {
        // The same as pixelX, but flip decides how many tile heights to subtract.
        return FloatConverter.roundToInt(projection.latToPixelY(lat, spec.shiftX, spec.size)) - spec.flip * spec.size
    }

    private fun selectTile(lat: Double, lon: Double): TileSpec {
        return when {
            // The bounds are strict, so a latitude of exactly 25 or 90 falls through to the
            // default tile. For example, lat 30 and lon -100 give tileNorthWest with shiftX 1 and
            // shiftY 0.
            lat < 90 && lat > 25 -> {
                when {
                    lon < 180 && lon > 25 -> TileSpec(R.drawable.tileNorthEastSouthWest, 64, 1, 1)
                    lon < -25 && lon > -180 -> TileSpec(R.drawable.tileNorthWest, 64, 1, 0)
                    else -> TileSpec(R.drawable.tileDefault, 64, 0, 0)
                }
            }
            lat < -25 && lat > -90 -> {
                when {
                    lon < 180 && lon > 25 -> TileSpec(R.drawable.tileSouthEast, 64, 1, 1, 1)
                    lon < -25 && lon > -180 -> TileSpec(R.drawable.tileNorthEastSouthWest, 64, 1, 0, 1)
                    else -> TileSpec(R.drawable.tileDefault, 64, 0, 0)
                }
            }
            else -> TileSpec(R.drawable.tileDefault, 64, 0, 0)
        }

    }

    /**
     * Render a tile with a marker at the given coordinates.
     *
     * @param lat The Latitude of the target location.
     * @param lon The Longitude of the target location.
     * @return A Bitmap to be used as a map tile.
     */
    fun renderTile(lat: Double, lon: Double): Bitmap {
        val spec = selectTile(lat, lon)

        val src = BitmapFactory.decodeResource(context.resources, spec.resId, null)
        // Gets a separate ARGB bitmap to draw on, because the drawing happens through a Canvas on
        // this bitmap and not on the decoded one.
        val result = Bitmap.createBitmap(src.width, src.height, Bitmap.Config.ARGB_8888)

        val x = pixelX(spec, lon).toFloat()
        val y = pixelY(spec, lat).toFloat()

        val canvas = Canvas(result)
        canvas.drawBitmap(src, 0f, 0f, null)
        // The source is recycled only after it has been drawn onto result; doing it earlier would
        // draw a recycled bitmap.
        src.recycle()

        if (drawGrid) {
            // Lines run to spec.size, so the crosshair reaches the tile edge only when the image
            // is spec.size pixels across.
            val end = spec.size.toFloat()
            // Each line stops radius pixels short of the centre, leaving the circle interior
            // clear.
            canvas.drawLine(0f, y, x - radius, y, dashedPaint)
            canvas.drawLine(x + radius, y, end, y, dashedPaint)

            canvas.drawLine(x, 0f, x, y - radius, dashedPaint)
            canvas.drawLine(x, y + radius, x, end, dashedPaint)
        }

        if (drawCenter) {
            canvas.drawCircle(x, y, radius, strokePaint)
        }

        return result
    }

    private class TileSpec(
        val resId: Int,
        val size: Int,
        val shiftX: Int = 0,
        val shiftY: Int = 0,
        val flip: Int = 0
    )
}
