/*
 * Renders fixed-size thumbnails, cornerInset by height pixels, either from cached map tiles or
 * from a track's points, and can cut them to a circle with a grey border. renderCenter passes the
 * point to renderTiles, which pastes cached tile images around it. renderTrack fits the simplified
 * track into the padded image, using projectPoint for each point. Both paths end in clipToCircle
 * when shapeType is Circular, and that method changes the shared fillPaint and clipRect on every
 * call.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import model.BoundingBox
import model.GeoPoint2
import model.GeoPoint
import model.PlanarPoint
import projection.Projection
import projection.SphericalMercator
import app.geo.PolylineSimplifier
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Tracks are projected at this zoom and tile size. ratio in renderTrack cancels the absolute
 * scale, so these values only set the precision of the intermediate pixel coordinates.
 */
private const val FIXED_TRACK_RENDER_ZOOM = 18
private const val FIXED_TRACK_RENDER_TILE_SIZE = 256

class TileImageRenderer(ctx: Context, private val cornerInset: Int, private val height: Int, var shapeType: ShapeType = ShapeType.Circular) {

    enum class ShapeType { Square, Circular }

    private val cacheDir = UnitConverter.getCacheRootDir(ctx)

    private val fillPaint = Paint().apply {
        isAntiAlias = true
    }

    var drawBorder = true
    private val borderPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.thumb_border_width)
        color = Color.LTGRAY
    }

    /**
     * Gives the gap, along the diagonal, between a circle of diameter i and the corner of its
     * enclosing square: r·sqrt(2) − r. For i = 100, r = 50 and the result is about 20.71.
     */
    private fun cornerOffset(i: Int): Float {
        val radius = i / 2.0
        val diffToSquare = sqrt(2.0 * radius.pow(2.0)) - radius
        return diffToSquare.toFloat()
    }

    private val clipRect = RectF(0f, 0f, cornerInset.toFloat(), height.toFloat())

    private fun renderTiles(layer: TiledMapLayer, lat: Double, lon: Double, zoom: Int): Bitmap {
        var result = Bitmap.createBitmap(cornerInset, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // Opaque white shows wherever no cached tile image can be drawn.
        canvas.drawARGB(255, 255, 255, 255)

        val c = layer.projection ?: SphericalMercator()
        val tileSize = layer.tileSize

        val p = PlanarPoint()
        c.latLonToPixel(lat, lon, zoom, tileSize, p)

        val xTL = p.x
        val yTL = p.y

        // range of tile indices covering the image, visited from the last tile back to the first
        val minCol = (-ceil(-xTL / tileSize)).toLong()
        // minCol and minRow equal the floor of xTL/tileSize and yTL/tileSize. For example, xTL =
        // 1000 with tileSize 256 gives −ceil(−3.91) = 3. With a width of 200, maxCol is 1200/256
        // truncated to 4, so columns 3 and 4 are drawn.
        val minRow = (-ceil(-yTL / tileSize)).toLong()
        val maxCol = ((cornerInset + xTL) / tileSize).toLong()
        val maxRow = ((height + yTL) / tileSize).toLong()

        for (i in maxRow downTo minRow) {
            for (k in maxCol downTo minCol) {
                val tile = Tile(layer, k, i, zoom)
                val imgFile = tile.getImageFile(cacheDir)
                if (imgFile != null && imgFile.exists()) {
                    val tileBmp = BitmapFactory.decodeFile(imgFile.absolutePath) ?: continue

                    // The tile's position in layer pixels minus the origin gives its canvas
                    // position. This is negative for tiles that start left of or above the image.
                    val xPos = tile.x * tileSize - xTL
                    val yPos = tile.y * tileSize - yTL

                    canvas.drawBitmap(tileBmp, xPos.toFloat(), yPos.toFloat(), fillPaint)
                    // Each tile bitmap is recycled right after drawing, so only one is held at a
                    // time.
                    tileBmp.recycle()
                }
            }
        }

        if (shapeType == ShapeType.Circular) {
            result = clipToCircle(result)
        }

        return result
    }

    /**
     * Paints the input through a clamped shader inside an oval that fills the output, and the new
     * bitmap stays transparent outside the oval. The input is recycled, so callers must not use it
     * afterwards, and fillPaint keeps this shader after the method returns.
     */
    private fun clipToCircle(bitmap: Bitmap): Bitmap {
        val result = Bitmap.createBitmap(cornerInset, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)

        val shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        fillPaint.shader = shader

        // clipRect is reset here because the border step below insets it, and it would otherwise
        // shrink on every call.
        clipRect.set(0f, 0f, cornerInset.toFloat(), height.toFloat())
        canvas.drawOval(clipRect, fillPaint)

        if (drawBorder) {
            // A stroke is centred on the oval, so insetting by half its width keeps the whole
            // stroke inside the bitmap. A 4 px stroke, for example, insets by 2 px.
            val offset = borderPaint.strokeWidth / 2f
            clipRect.inset(offset, offset)
            canvas.drawOval(clipRect, borderPaint)
        }

        bitmap.recycle()
        return result
    }

    /**
     * Maps a point to image pixels: it projects the point, subtracts the top-left corner, scales
     * by ratio, then adds the centring offset and the padding inset. It writes into pp and
     * projected and returns projected, so each result must be read before the next call.
     */
    private fun projectPoint(projection: Projection, zoom: Int, tileSize: Int, pp: PlanarPoint, topLeftX: Double, ratio: Double, offsetX: Float, diffX: Float, topLeftY: Double, offsetY: Float, diffY: Float, gp: GeoPoint2, projected: PointF): PointF {
        projection.latLonToPixel(gp.latitude, gp.longitude, zoom, tileSize, pp)
        projected.set(((pp.x - topLeftX) * ratio + offsetX + diffX).toFloat(), ((pp.y - topLeftY) * ratio + offsetY + diffY).toFloat())
        return projected
    }

    /**
     * Render the provided track as bitmap.
     *
     * @param gPoints The points of the track.
     * @param config The style of the image.
     * @param proj The projection used to place the points.
     * @return The bitmap with the rendered track.
     */
    fun renderTrack(gPoints: List<GeoPoint2>,
                    config: StyleConfig,
                    proj: Projection = SphericalMercator(),
     ): Bitmap {
        /*
        The track is rendered with a padding of one stroke width; if the image is clipped to a circle, the corner offset
        of the circle is added to the padding so that the scaled track stays inside the circle.
         */
        val srcWidth: Float
        val srcHeight: Float
        var lW: Float
        val renderPadding: Float

        srcWidth = cornerInset.toFloat()
        srcHeight = height.toFloat()
        lW = config.paint.strokeWidth

        // Example: for a 100 × 100 image with stroke 6 and Circular shape, cornerOffset(100) ≈
        // 20.71 truncates to 20. That gives padding 26, renderWidth 74 and an inset of 13 on each
        // side.
        renderPadding = if (shapeType == ShapeType.Circular) {
            val addOffset = cornerOffset(max(cornerInset, height)).toInt()
            lW + addOffset
        } else {
            lW
        }

        val renderWidth = srcWidth - renderPadding
        val renderHeight = srcHeight - renderPadding
        val inset = (cornerInset - renderWidth) / 2f
        val topInset = (height - renderHeight) / 2f
        val midWidth = renderWidth / 2f
        val midHeight = renderHeight / 2f

        val result = Bitmap.createBitmap(cornerInset, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // StyleConfig sets enabled to false, so the background stays transparent unless a caller
        // turns it back on.
        if (config.enabled) {
            canvas.drawColor(config.color)
        }

        val bBox = BoundingBox.fromPoints(gPoints)
        val p = PlanarPoint()
        // The north-west corner gives the top-left position in pixels, and the south-east corner
        // below gives the track's pixel width and height.
        proj.latLonToPixel(bBox.latNorth, bBox.lonWest, FIXED_TRACK_RENDER_ZOOM, FIXED_TRACK_RENDER_TILE_SIZE, p)
        val xTL = p.x
        val yTL = p.y

        proj.latLonToPixel(bBox.latSouth, bBox.lonEast, FIXED_TRACK_RENDER_ZOOM, FIXED_TRACK_RENDER_TILE_SIZE, p)
        val trackWidth = p.x - xTL
        val trackHeight = p.y - yTL
        // Taking the smaller of the two fits keeps the aspect ratio. A 200 × 100 track in a 74 ×
        // 74 area gives min(0.37, 0.74) = 0.37.
        val ratio = min(renderWidth.toDouble() / trackWidth, renderHeight.toDouble() / trackHeight)

        val wRatio = trackWidth * ratio
        val horizontalOffset = if (wRatio < renderWidth) (midWidth - wRatio / 2.0).toFloat() else 0f

        val hRatio = trackHeight * ratio
        // Only the shorter side is centred. In that example hRatio is 37, so verticalOffset is 37
        // − 18.5 = 18.5 and horizontalOffset stays 0.
        val verticalOffset = if (hRatio < renderHeight) (midHeight - hRatio / 2.0).toFloat() else 0f

        val projected = PointF()

        // tolerance is the span per rendered pixel. Multiplied by the stroke width, it becomes the
        // simplification tolerance for the track.
        val tolerance = bBox.span / renderWidth
        val segments = PolylineSimplifier(PolylineSimplifier.DistanceProvider.PlanarDistanceProvider(), GeoPoint(0.0, 0.0))
            .simplify((config.paint.strokeWidth * tolerance).toFloat(), gPoints)

        val path = Path()
        segments.forEachIndexed { idx, pt ->
            val screenPt = projectPoint(proj, FIXED_TRACK_RENDER_ZOOM, FIXED_TRACK_RENDER_TILE_SIZE, p,
                xTL, ratio, horizontalOffset, inset, yTL, verticalOffset, topInset, pt, projected)

            // The first simplified point starts the path; an empty result leaves an empty path.
            if (idx == 0) {
                path.moveTo(screenPt.x, screenPt.y)
            } else {
                path.lineTo(screenPt.x, screenPt.y)
            }
        }

        canvas.drawPath(path, config.paint)

        config.secondaryPaint?.also {
            // Closing adds a segment back to the first point before the secondary paint draws the
            // whole shape again.
            path.close()
            canvas.drawPath(path, it)
        }

        if (config.drawOutline) {
            // Marks the start and end with dots whose radius is half the stroke width, so they are
            // as wide as the line. The start dot uses outlineColor and the end dot uses fillColor.
            // first() and last() throw when gPoints is empty.
            val pp = projectPoint(proj, FIXED_TRACK_RENDER_ZOOM, FIXED_TRACK_RENDER_TILE_SIZE, p,
                xTL, ratio, horizontalOffset, inset, yTL, verticalOffset, topInset, gPoints.first(), projected)
            config.fillPaint.color = config.outlineColor
            val cr = 0.5f * config.paint.strokeWidth
            canvas.drawCircle(pp.x, pp.y, cr, config.fillPaint)
            val pp2 = projectPoint(proj, FIXED_TRACK_RENDER_ZOOM, FIXED_TRACK_RENDER_TILE_SIZE, p,
                xTL, ratio, horizontalOffset, inset, yTL, verticalOffset, topInset, gPoints.last(), projected)
            config.fillPaint.color = config.fillColor
            canvas.drawCircle(pp2.x, pp2.y, cr, config.fillPaint)
        }

        if (shapeType == ShapeType.Circular) {
            return clipToCircle(result)
        }
        return result
    }

    /**
     * Passes on the centre's coordinates, which renderTiles places at the image's top-left corner
     * rather than its middle.
     */
    fun renderCenter(tcInfo: TiledMapLayer, center: GeoPoint, zoom: Int): Bitmap {
        return renderTiles(tcInfo, center.latitude, center.longitude, zoom)
    }

    abstract class BasePaintConfig(var paint: Paint) {
        var color = Color.WHITE
        var enabled = true
        var secondaryPaint: Paint? = null
    }

    /**
     * Style configuration for [renderTrack].
     */
    open class StyleConfig(
        paint: Paint,
        val drawOutline: Boolean,
        val outlineColor: Int,
        val fillColor: Int
    ): BasePaintConfig(paint) {
        /**
         * This paint is shared across calls; renderTrack sets its colour before drawing each
         * end-point dot.
         */
        val fillPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL
        }

        init {
            enabled = false
        }
    }

    companion object PaintFactory {

        /**
         * Forces full alpha so the resource colour always draws opaque.
         */
        private fun opaqueColorOf(ctx: Context, @androidx.annotation.ColorRes colorResId: Int): Int {
            return ColorUtils.setAlphaComponent(ContextCompat.getColor(ctx, colorResId), 255)
        }

        /**
         * Copies a freshly built base paint and changes only its colour.
         */
        private fun copyWithSelectedColor(ctx:Context): Paint {
            return Paint(createBasePaint(ctx)).apply {
                color = ContextCompat.getColor(ctx, R.color.trackSelected)
            }
        }

        /**
         * The stroke width comes from a dimension resource, and round caps and joins give rounded
         * line ends and bends.
         */
        private fun createBasePaint(ctx: Context): Paint {
            return Paint().apply {
                isAntiAlias = true
                strokeWidth = ctx.resources.getDimension(R.dimen.trackStrokeWidth)
                style = Paint.Style.STROKE
                color = opaqueColorOf(ctx, R.color.trackDefault)
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
            }
        }
    }

    /**
     * A track style using the default track paint.
     */
    class SquareStyle(ctx: Context) : StyleConfig(
        PaintFactory.createBasePaint(ctx),
        true,
        PaintFactory.opaqueColorOf(ctx, R.color.squareTrackStart),
        PaintFactory.opaqueColorOf(ctx, R.color.squareTrackEnd)
    )

    /**
     * A track style using the selected track paint.
     */
    class CircularStyle(ctx: Context) : StyleConfig(
        PaintFactory.copyWithSelectedColor(ctx),
        true,
        PaintFactory.opaqueColorOf(ctx, R.color.circularTrackStart),
        PaintFactory.opaqueColorOf(ctx, R.color.circularTrackEnd)
    )
}
