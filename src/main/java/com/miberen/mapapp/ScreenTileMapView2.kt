/*
 * Shows a tile map as an Android view. Tiles from a TileLoader are painted into an off-screen
 * buffer that reaches past every edge of the view, and onDraw copies that buffer to the screen
 * through a view matrix plus base scale, over-zoom and heading, then draws the overlays. Pans,
 * pinches and zoom animations first change only the view matrix; the next drawTile or
 * clearTilesBuffer bakes it into the second buffer, swaps the two and resets the matrix. The geo
 * center, zoom level and tile size fix offsetX/offsetY, the world pixel at the view's top-left,
 * which updateTiles, drawTile and the screen/geo conversions share. Buffers and tile loading start
 * only once initMap and onSizeChanged have both run, and many members under AtlasMapView and
 * TileMapViewInterface names forward to one implementation.
 */
package com.miberen.mapapp

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.location.Location
import android.os.Handler
import android.os.Message
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.LinearInterpolator
import model.BoundingBox
import model.GeoPoint2
import model.GeoPoint
import geo.ScreenPoint
import app.overlay.Overlay
import app.geo.MatrixInterpolator
import com.miberen.mapapp.R
import app.geo.DistanceCalculator
import app.geo.GeoMath
import app.geo.Logger
import app.geo.GeometryUtils
import util.ZoomMath
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * State lives in plain fields shared by drawing, touch handling and the tile results that reach
 * handleMessage, and the TileLoader is handed this view in its Config. The view's own lock guards
 * buffers, center and zoom in updateTiles, drawTile, drawOverlays, onSizeChanged and release, and
 * a separate lock on matrix guards the view matrix.
 */
class ScreenTileMapView2 constructor(ctx: Context, attrs: AttributeSet?) : View(ctx, attrs), AtlasMapView,
    TileMapViewInterface {

    /**
     * Overlays drawn over the map in list order after the tiles. addOverlayAt decides where a new
     * one goes, and onDraw leaves them out while a pinch or zoom animation moves the tiles, unless
     * FLAG_OVERLAYS_ON_ZOOM is set.
     */
    private val mapOverlays = ArrayList<Overlay>()
    /**
     * Overlays drawn on every frame after the map overlays, so they lie on top whatever the zoom
     * state.
     */
    private val viewOverlays = ArrayList<Overlay>()
    private var tiledMapLayer: TiledMapLayer? = null
    /**
     * Current tile level, read by the pixel math of offsets, tile ranges and conversions.
     * applyZoom and the pinch end clamp it to the layer's range, while initMap takes its level as
     * given.
     */
    private var zoomLevel: Int = 0
        private set
    /**
     * Geo center of the view. panBy passes the longitude through GeoMath.wrapLongitude and clamps
     * the latitude to ±85, while setCenter stores what it is given.
     */
    private var centerLat: Double = 0.toDouble()
    private var centerLon: Double = 0.toDouble()
    /**
     * Magnification past the layer's last level, applied in onDraw together with baseScale.
     * applyZoom doubles and halves it between 1 and maxOverZoom, so through that path it takes the
     * values 1, 2 or 4.
     */
    private var overZoomFactor: Float = 0.toFloat()
    /**
     * The view's own transform of the tile buffer (pan, pinch, zoom animation). View.getMatrix()
     * cannot hold it: Android refills that one from the render node on each call.
     */
    private val matrix = Matrix()
    val tmpMatrix = Matrix()
    override fun getZoomLevelAdjustedToESPGS3857(): Int =
        zoomLevel
    /**
     * Half the view size: the pivot of the base scale, over-zoom and heading rotation, and the
     * pixel the geo center is drawn at.
     */
    private var centerX = 0f
    private var centerY = 0f
    /**
     * World-pixel position of the view's top-left corner at the current level, set by updateTiles
     * as the center's world pixel minus centerX/centerY. Example: a center at world x 1540 in a
     * 1080-px view gives 1540 - 540 = 1000.
     */
    private var offsetX = 0.0
    private var offsetY = 0.0
    /**
     * 256 until setTiledMapLayer copies the layer's size; every lat/lon to pixel conversion and
     * tile index uses it.
     */
    private var tileSize = 256
    /**
     * Root given to initMap. initBuffers passes it to the TileLoader and needs it set, which its
     * initialized check ensures.
     */
    var fileRoot: File? = null
        private set
    private var cacheDir: File? = null
    private var tileLoader: TileLoader? = null
    /**
     * Despite its name it holds the forward transform onDraw applied to the tiles (base scale,
     * over-zoom, heading) with the window offset taken out. getScaleMatrixInverse inverts it, and
     * toMatrixPoint applies it as it is.
     */
    private val inverseMatrix = Matrix()
    // the canvas's matrix as onDraw gets it: a window drawn in software puts the view's offset in it
    private val windowMatrix = Matrix()
    /**
     * Inverse of inverseMatrix, recomputed on each getScaleMatrixInverse call.
     */
    private val scaleMatrixInverse = Matrix()
    /**
     * One scratch pair shared by TouchHandler, screenToGeoPoint, toRawPoint and toMatrixPoint.
     * Each call fills and reads it before returning, so calls must not interleave.
     */
    private val touchPoints = FloatArray(2)
    /**
     * Nine matrix values: the zoom animation writes into it on each frame, the pinch end reads the
     * scale from it, and matrixValues exposes it.
     */
    private val scaleValues = FloatArray(9)
    /**
     * Second layer drawn over the base tiles in drawTile, tile by tile at the same place;
     * setTiledOverlay holds it to the base layer's tile size.
     */
    private var tiledOverlay: TiledMapLayer? = null
    // the overlay's tiles are drawn with its opacity (percent), as its control sets it
    private val overlayTilePaint = Paint()
    /**
     * Example: opacity 40 gives alpha 102; with no overlay the value 100 gives 255.
     */
    private fun overlayTilePaint() = overlayTilePaint.apply { alpha = ((tiledOverlay?.opacity ?: 100f) * 2.55f).toInt() }
    /**
     * The front buffer is the one onDraw shows and tiles are painted into. The back buffer is the
     * target a pan or zoom is baked into before the two swap.
     */
    private var bitmapFront: Bitmap? = null
    private var bitmapBack: Bitmap? = null
    // the tile buffers reach this far past each side of the view, so a map turned about the
    // view's centre still covers its corners
    private var bufferMarginX = 0
    private var bufferMarginY = 0
    /**
     * Bound to bitmapFront. A bake rebinds it to the back buffer, and the swap then makes that
     * buffer the front, so it stays bound to the front.
     */
    private var canvasFront: Canvas? = null
    /**
     * Degrees the drawing turns about the view center; setHeading stores the negative of the
     * heading here.
     */
    private var mapRotation = 0f
        private set
    /**
     * Copies of the size onSizeChanged gets. While they are 0, updateTiles and initBuffers do
     * nothing and screenToGeo and geoToScreen return null.
     */
    private var width: Int = 0
    private var height: Int = 0
    /**
     * When false, onDraw draws nothing and updateTiles loads nothing; setDoDraw turning it back on
     * requests the tiles again.
     */
    private var doDraw = true
    /**
     * False from detach or release until the next attach; updateTiles, drawTile and handleMessage
     * stop while it is false.
     */
    private var attached = true
    /**
     * Inclusive tile index range that updateTiles requests, covering the view and the margins.
     */
    private var minTileX: Long = 0
    private var maxTileX: Long = 0
    private var minTileY: Long = 0
    private var maxTileY: Long = 0
    private var loopTileX: Long = 0
    private var loopTileY: Long = 0
    /**
     * True from the start to the end of animateZoom. drawTile then refuses tiles, so the moving
     * matrix is not baked into the buffer halfway, and the map overlays are hidden.
     */
    private var animating = false
    /**
     * Kept here so that a TileLoader created later by initBuffers gets the same mode.
     */
    private var offline = false
    var drawingSpeed: Long = 0
        private set
    /**
     * Converts between lat/lon, world pixels and tile indices for a given level and tile size.
     */
    private val tileMath = MercatorProjection()

    /**
     * Only onDraw uses it, when baseScale > 1, so an enlarged buffer is drawn with filtering;
     * otherwise the bitmap is drawn without a paint.
     */
    private val strokePaint: Paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * A flag to indicate if the map view is in a zoom animated state.
     */
    private var inZoom = false
    /**
     * Being true, a zoom without animation scales the shown image in applyZoom instead of erasing
     * it.
     */
    private val hasTapZoom = true

    /**
     * Chooses whether zoomIn, zoomOut and setHeading animate.
     */
    private var showZoomAnimation = false

    /**
     * When off, a double tap falls through to the superclass.
     */
    var tapZoomEnabled = true
    /**
     * Created on the first animation and reused; animInterpolator blends from the view matrix to
     * animMatrix.
     */
    private var animMatrix: Matrix? = null
    private var animInterpolator: MatrixInterpolator? = null
    /**
     * Host callbacks: touch interception and taps, zoom, center, rotation and over-zoom changes,
     * and onReady after the first buffers.
     */
    var callback: TileMapViewCallback? = null

    /**
     * State for drawOverlays, built again only when a different bitmap is passed.
     */
    private var overlayPaint: Paint? = null
    private var overlayCanvas: Canvas? = null
    private var overlayBitmap: Bitmap? = null
    private var overlayMatrix: Matrix? = null
    private var overlayCenterX: Int = 0
    private var overlayCenterY: Int = 0

    /**
     * The view inset by edgePadding; a long press is only timed for downs inside it. It is null
     * until the first size, and then every point counts as inside.
     */
    private var clipRect: Rect? = null

    /**
     * Extra scale onDraw applies around the view center outside a pinch; setBaseScale ignores new
     * values until onSizeChanged has run.
     */
    private var baseScale: Float = 1.toFloat()

    /**
     * Set by initMap; initBuffers, onDraw and updateTiles wait for it.
     */
    private var initialized = false

    /**
     * Makes onReady fire once, after the first buffers; isReady reports it.
     */
    private var sizeNotified = false
    private var debugTextEnabled = false

    /**
     * Corners reused by getZoomForBox, so no points are allocated per call.
     */
    private val bboxTopLeft = GeoPoint()
    private val bboxTopRight = GeoPoint()
    private val bboxBottomLeft = GeoPoint()
    private val bboxBottomRight = GeoPoint()

    /**
     * Left and top stay 0, and onSizeChanged sets right and bottom to the size. geoToScreen
     * measures the world wrap against it, and clipLine tests lines against it.
     */
    private val viewBounds = RectF()

    /**
     * Paint of the debug text that onDraw writes at the view center in MAP_MODE_DEBUG.
     */
    private val textPaint: TextPaint = TextPaint().apply {
        textSize = resources.getDimension(R.dimen.label_text_size)
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
        color = Color.WHITE
    }

    private var loaderOffline = false

    /**
     * The first zoom level on which a single tile no longer covers the whole view; set in [initBuffers].
     */
    private var uniqueTileZoomLevel: Int = 0

    /**
     * Inset of clipRect from each edge.
     */
    private val edgePadding: Int

    private val tileSizeSmall: Int

    private val textSize: Float

    /**
     * Baseline before any layer or size is known: background, inset, scale 1 and no over-zoom.
     */
    init {
        setBackgroundResource(R.drawable.map_background)

        val resources = ctx.resources
        edgePadding = resources.getDimensionPixelSize(R.dimen.edge_padding)
        tileSizeSmall = resources.getDimensionPixelSize(R.dimen.tile_size_small)
        textSize = resources.getDimension(R.dimen.text_size)

        baseScale = 1f
        overZoomFactor = 1f
    }

    private val tmpBoundingBox = BoundingBox()

    /**
     * Called by onSizeChanged before the scale detector is chosen. From then on onDraw applies the
     * canvas transform and setBaseScale accepts values.
     */
    private fun markScaleReady() {
        scaleReady = true
    }


    /**
     * Taps: a double tap zooms in about the tapped point, and a confirmed single tap goes to the
     * callback.
     */
    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {


        override fun onDoubleTap(e: MotionEvent): Boolean {
            if (!tapZoomEnabled) return super.onDoubleTap(e)

            // At the layer's last level the double tap is not consumed and nothing zooms,
            // over-zoom included.
            if (zoomLevel < tiledMapLayer!!.maxZoomLevel) {
                zoomIn(ScreenPoint(e.x, e.y))
                return true
            }
            return false
        }

        /**
         * Long presses come from tapHandler instead; initMap turns this detector's long press off.
         */
        override fun onLongPress(e: MotionEvent) {

        }

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // The callback's answer decides whether the tap is consumed.
            return if (callback != null) {
                callback!!.onSingleTapConfirmed(e)
            } else super.onSingleTapConfirmed(e)

        }
    }

    /**
     * Handles the touch motions and translates them into [panBy] calls including UI updates.
     */
    private inner class TouchHandler {

        /**
         * Down position and last accepted position. On an axis whose movement is blocked, lastX or
         * lastY stays put.
         */
        private var startX: Float = 0.toFloat()
        private var startY: Float = 0.toFloat()
        private var lastX: Float = 0.toFloat()
        private var lastY: Float = 0.toFloat()
        private var aX: Float = 0.toFloat()
        private var aY: Float = 0.toFloat()
        private var touchMove = false
        private var dragMode = false
        /**
         * Limits on the total finger travel from the down point in dragMode, so the view center
         * cannot leave the world. Example: a world 512 px wide with the center at world x 256
         * gives panLeft -256 and panRight 256.
         */
        private var panLeft: Int = 0
        private var panRight: Int = 0
        private var panTop: Int = 0
        private var panBottom: Int = 0

        /**
         * Set when a pinch begins; moves are then ignored until the next down clears it.
         */
        private var isDragging = false

        init {
            isDragging = false
        }

        /**
         * Turns one-finger drags into panBy calls. It returns true for downs, for moves outside a
         * pinch, and for an up that ended a pan.
         */
        fun handleTouch(event: MotionEvent): Boolean {
            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Below uniqueTileZoomLevel the whole world is smaller than the view, so the
                    // pan is limited.
                    dragMode = zoomLevel < uniqueTileZoomLevel
                    if (dragMode) {
                        dragMode = true
                        val zf = computeZoomFactor(zoomLevel)
                        panLeft = -(tileSize * zf - offsetX - centerX).toInt()
                        panRight = (centerX + offsetX).toInt()
                        panTop = (centerY + offsetY).toInt()
                        panBottom = -(zf * tileSize - offsetY - centerY).toInt()
                    }

                    lastX = x
                    startX = x
                    lastY = y
                    startY = y

                    touchMove = false
                    isDragging = false
                    return true
                }
                MotionEvent.ACTION_UP -> {
                    val b = touchMove
                    touchMove = false
                    return b
                }
                MotionEvent.ACTION_MOVE -> {
                    if (isDragging) return false

                    // Step since the last accepted position, zeroed below when it would cross a
                    // limit.
                    aX = x - lastX
                    aY = y - lastY
                    var blockX = false
                    var blockY = false
                    // A step towards a limit already reached is dropped. lastX/lastY are not
                    // advanced on that axis, so later steps are measured from the last position
                    // inside the limit.
                    if (dragMode) {
                        val moveX = x - startX
                        val moveY = y - startY
                        if (aX < 0) {
                            if (moveX <= panLeft) {
                                aX = 0f
                                blockX = true
                            }
                        } else if (aX > 0) {
                            if (moveX >= panRight) {
                                aX = 0f
                                blockX = true
                            }
                        }
                        if (aY < 0) {
                            if (moveY <= panBottom) {
                                aY = 0f
                                blockY = true
                            }
                        } else if (aY > 0) {
                            if (moveY >= panTop) {
                                aY = 0f
                                blockY = true
                            }
                        }
                    }
                    // touchMove marks that this gesture panned, which the up then reports as
                    // consumed.
                    if (aX != 0f || aY != 0f) {
                        touchMove = true
                        // Both positions go through the inverse of the canvas transform, so the
                        // pan is in unscaled map pixels: with baseScale 2, a 100-px finger move
                        // pans 50 px.
                        val m = getScaleMatrixInverse()
                        touchPoints[0] = x
                        touchPoints[1] = y
                        m.mapPoints(touchPoints)
                        val mx = touchPoints[0]
                        val my = touchPoints[1]

                        touchPoints[0] = lastX
                        touchPoints[1] = lastY
                        m.mapPoints(touchPoints)
                        val mlx = touchPoints[0]
                        val mly = touchPoints[1]
                        val ax = mx - mlx
                        val ay = my - mly
                        // The map follows the finger: the geo center moves the opposite way.
                        panBy(-ax, -ay)

                        // On a blocked axis the last position is kept.
                        if (!blockX) lastX = x
                        if (!blockY) lastY = y
                    }
                    return true
                }
            }
            return false
        }

        /**
         * Called with true when a pinch begins.
         */
        internal fun setDragging(b: Boolean) {
            isDragging = b
        }
    }

    /**
     * Scales the map while the pinch gesture is active and changes the zoom level when it ends.
     */
    private inner class ZoomScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Product of all scale steps since the pinch began; lat/lon hold the center at that time,
         * which is restored at the end.
         */
        private var scaleFactor = 0f
        private var lat = .0
        private var lon = .0

        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Example: steps of 1.1 and 1.2 give 1.32.
            scaleFactor *= detector.scaleFactor

            // Sets the matrix to this absolute scale about the view center; tiles are not reloaded
            // until the end.
            setScaleAnimated(scaleFactor, null)
            invalidate()
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            scaleFactor = 1f
            lat = centerLat
            lon = centerLon
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            // Scale 1 leaves an identity matrix and clears inZoom.
            setScaleAnimated(1f, null) // reset animation
            var doNotifiy = false
            // Over 1.5 goes one level in, and under 0.75 one level out; 1.32 keeps the level.
            if (scaleFactor > 1.5f) {
                doNotifiy = zoomTo(zoomLevel + 1)
            } else if (scaleFactor < 0.75f) {
                doNotifiy = zoomTo(zoomLevel - 1)
            }

            // Puts the saved center back at whatever level is now in force.
            setCenter(lat, lon)
            invalidate()
            if (doNotifiy && callback != null) callback!!.onZoomChanged(zoomLevel)
        }

    }

    /**
     * Pinch used once onSizeChanged has run. It moves and scales the view matrix live, and at the
     * end turns the total scale into a level change and recenters on the point under the view
     * center.
     */
    private inner class PinchScaleListener : ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Running product of the scale steps; minf and maxf bound it by the levels the layer has
         * below and above the current one.
         */
        private var f2 = 0f
        private var maxf = 0f
        private var minf = 0f
        private var pivotX = 0f
        private var pivotY = 0f
        private var startZoomLevel = 0f
        private var tmpArr: FloatArray? = null
        private var gp = GeoPoint()
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            val scaleFactor = detector.scaleFactor
            val _f2 = f2 * scaleFactor
            f2 = _f2
            // f2 takes the step before the test, so a step out of range is dropped, but coming
            // back inside resumes scaling.
            if (_f2 > maxf + 1 || _f2 < minf) {
                return true
            }

            val focusX = detector.focusX
            val focusY = detector.focusY
            // The focus travel since the last step pans the image along with the fingers before it
            // is scaled about the new focus.
            val dx = focusX - pivotX
            val dy = focusY - pivotY

            synchronized(matrix) {
                matrix.postTranslate(dx, dy)
                matrix.postScale(scaleFactor, scaleFactor, focusX, focusY)
            }
            pivotX = focusX
            pivotY = focusY
            invalidate()
            return true
        }

        override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
            // inZoom makes onDraw leave out the base scale, so the following line moves that scale
            // into the matrix and the image does not jump.
            setInZoom(true)
            // apply the base scale to the matrix
            matrix.postScale(baseScale, baseScale, centerX, centerY)

            f2 = 1f
            // Example: level 10 in a layer spanning 2 to 18 gives minf 0.5^8 = 1/256 and maxf 2^8
            // = 256.
            minf = 0.5.pow((zoomLevel - tiledMapLayer!!.minZoomLevel).toDouble()).toFloat()
            maxf = 2.0.pow((tiledMapLayer!!.maxZoomLevel - zoomLevel).toDouble()).toFloat()

            pivotX = detector.focusX
            pivotY = detector.focusY

            tmpArr = FloatArray(2)
            gp = GeoPoint()
            // ZoomMath.zoomOf of the starting scale; the end compares the matrix scale against it.
            startZoomLevel = ZoomMath.zoomOf(baseScale, 1).toFloat()

            // Stops the one-finger pan from acting on this gesture's moves.
            touchHandler.setDragging(true)
            return true
        }

        override fun onScaleEnd(detector: ScaleGestureDetector) {
            setInZoom(false)
            var changedZoomLevel = false

            val zoomLevelDiff: Int

            // Maps the view center back through the pinch matrix to the unscaled point it shows,
            // and takes that point's geo position at the old level.
            synchronized(matrix) {
                val m = Matrix()
                matrix.invert(m)
                tmpArr!![0] = centerX
                tmpArr!![1] = centerY
                m.mapPoints(tmpArr)
                screenToGeo(tmpArr!![0], tmpArr!![1], gp)
                matrix.getValues(scaleValues)
            }

            // zl is the pinch's change in levels, as ZoomMath.zoomOf measures the matrix scale.
            val currZoomLevel = ZoomMath.zoomOf(scaleValues[Matrix.MSCALE_X], 1).toFloat()
            val zl = currZoomLevel - startZoomLevel
            var newZoomLevel = zoomLevel
            if (zl >= 0.5f) {
                zoomLevelDiff = min(4.0, (zl + 1.0).roundToInt().toDouble()).toInt()
                newZoomLevel = zoomLevel + zoomLevelDiff
            } else if (zl <= -0.3) {
                zoomLevelDiff = min(-1, zl.roundToInt())
                newZoomLevel = zoomLevel + zoomLevelDiff
            }
            if (newZoomLevel != zoomLevel) {
                // Clamped to the layer's range.
                zoomLevel = max(tiledMapLayer!!.minZoomLevel, min(tiledMapLayer!!.maxZoomLevel, newZoomLevel))
                changedZoomLevel = true
            }

            if (changedZoomLevel) {
                callback?.onZoomChanged(zoomLevel)
            }

            // setCenter translates the matrix by the center's pixel move at the new level; the
            // pinch scale stays in the matrix until a tile draw bakes it.
            setMapCenter(gp)
            invalidate()
        }

    }

    /**
     * Runs only once initMap has set initialized and a size is known, so it takes effect from
     * whichever of initMap and onSizeChanged comes last, and again on each size change. It sizes a
     * new TileLoader to the tiles one buffer can hold, creates both buffers, draws the tiles
     * already available and calls onReady once.
     */
    private fun initBuffers() {
        if (!initialized || width <= 0 || height <= 0) return

        val maxSize = Math.max(width, height)
        // Example: with a larger side of 1920 and 256-px tiles, level 2 gives 1920 / 1024 = 1 in
        // integer division and level 3 gives 0, so the level is 3. When no level below
        // maxZoomLevel qualifies, the field keeps its value.
        for (i in 0 until tiledMapLayer!!.maxZoomLevel) {
            if (maxSize / (computeZoomFactor(i) * tileSize) < 1) {
                uniqueTileZoomLevel = i
                break
            }
        }

        // The buffer's width / tileSize is already integer division. The +2 allows for partially
        // visible tiles at both edges. Example: a 1080x1920 buffer with 256-px tiles gives
        // (4 + 2) * (7 + 2) = 54 loader slots.
        val tilesPerScreenWidth = Math.floor(((width + 2 * bufferMarginX) / tileSize).toDouble()) + 2
        // With the margins of a 1080x1920 view the buffer is 2204 px square: 2204 / 256 = 8, plus
        // 2 gives 10 per side and 100 slots.
        val tilesPerScreenHeight = Math.floor(((height + 2 * bufferMarginY) / tileSize).toDouble()) + 2
        val tileLoaderCapacity = (tilesPerScreenWidth * tilesPerScreenHeight).toInt()

        // cancelAll is called on the old loader before it is replaced.
        tileLoader?.cancelAll()
        val loader = TileLoader(TileLoader.Config(context, tileLoaderCapacity, fileRoot!!, cacheDir!!, this))
        loader.setOffline(offline)
        tileLoader = loader

        // Both buffers must have one size (the view's and the margins), because drawTile and
        // clearTilesBuffer copy one into the other with the same canvas.
        bitmapFront = Bitmap.createBitmap(width + 2 * bufferMarginX, height + 2 * bufferMarginY, Bitmap.Config.RGB_565)
        // onSizeChanged has recycled the previous buffers before this runs.
        bitmapBack = Bitmap.createBitmap(width + 2 * bufferMarginX, height + 2 * bufferMarginY, Bitmap.Config.RGB_565)
        // The front buffer starts in the same fill colour the bakes erase the back buffer to.
        bitmapFront!!.eraseColor(-0x111112)

        canvasFront = Canvas(bitmapFront!!)

        // Draws each tile that loadTile answers with a bitmap.
        updateTiles()

        if (!sizeNotified) {
            callback?.onReady()
            sizeNotified = true
        }
    }

    /**
     * Tiles were not drawn while detached, so they are requested again.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        updateTiles()
    }

    override fun onDetachedFromWindow() {
        Logger.i(ScreenTileMapView2::class.java.name + ": onDetachedFromWindow()")
        // Only stops tile drawing; the loader and the buffers are kept until release.
        attached = false
        super.onDetachedFromWindow()
    }

    /**
     * Draws in this order: corner clip, then the tile buffer through the view matrix and canvas
     * transform, then the capture of that transform into inverseMatrix. After that come map
     * overlays, view overlays and debug text, all in untransformed view coordinates.
     */
    override fun onDraw(canvas: Canvas) {
        if (isInEditMode) return

        if (!doDraw || !initialized || bitmapFront == null) return

        // The clip path is rebuilt on each frame from the current size.
        if (cornerRadius > 0f) {
            cornerClip.reset()
            cornerClip.addRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, Path.Direction.CW)
            canvas.clipPath(cornerClip)
        }

        // Before onSizeChanged has marked the scale ready, no canvas transform is applied and
        // inverseMatrix keeps its last value.
        if (isScaleReady()) {
            canvas.save()
            // Captured before this view's own transforms, so it can be taken out again below.
            canvas.getMatrix(windowMatrix)
            if (!isInZoom()) {
                // During a pinch the base scale is already in the view matrix, and applying it
                // here would apply it twice.
                canvas.scale(baseScale * overZoomFactor, baseScale * overZoomFactor, this.centerX, this.centerY)
            }
            // The heading turns the whole map about the view center; the captured canvas matrix
            // below carries it, so conversions through inverseMatrix follow the rotation.
            if (mapRotation != 0f) canvas.rotate(mapRotation, this.centerX, this.centerY)
        }

        // draw the bitmap for the tiles into the canvas.
        synchronized(matrix) {
            // The matrix lock keeps the pinch, the animation and the bakes from changing the
            // matrix while the buffer is drawn.
            canvas.drawBitmap(bitmapFront!!, bufferToView(), if (baseScale > 1f) strokePaint else null)
        }

        if (isScaleReady()) {
            // The canvas matrix is captured after the baseScale scale, so it includes that scale.
            // toMatrixPoint and getScaleMatrixInverse depend on it. It only changes when onDraw
            // runs with scaleReady set. Without the window's offset it is the view's own transform.
            canvas.getMatrix(inverseMatrix)
            // postConcat with the window's inverse leaves only this view's scale and rotation:
            // W^-1 * (W * S) = S.
            windowMatrix.invert(windowMatrix)
            inverseMatrix.postConcat(windowMatrix)
            // After the restore, the overlays draw in plain view coordinates.
            canvas.restore()
        }

        // Outside a pinch or zoom animation the map overlays draw as they are; during one they
        // draw only with the flag set.
        if (!isInZoom() && !animating) {
            synchronized(mapOverlays) {
                val size = mapOverlays.size
                for (i in 0 until size) {
                    val o = mapOverlays[i]
                    o.draw(canvas, this, null)
                }
            }
        } else if (hasFlag(FLAG_OVERLAYS_ON_ZOOM)) {
            // With this flag the overlays stay visible during a zoom: they are moved by the same
            // view matrix as the tiles.
            canvas.save()
            synchronized(matrix) { canvas.concat(matrix) }
            synchronized(mapOverlays) {
                for (o in mapOverlays) o.draw(canvas, this, null)
            }
            canvas.restore()
        }

        // View overlays draw on every frame, last, so they cover the map and its overlays.
        synchronized(viewOverlays) {
            var i = 0
            val size = viewOverlays.size
            while (i < size) {
                val o = viewOverlays[i]
                o.draw(canvas, this, null)
                i++
            }
        }

        if (debugTextEnabled) {
            canvas.drawText(baseScale.toString() + "x", centerX, centerY, textPaint)
        }

    }

    /**
     * Renders the map as currently shown into a caller's bitmap: a light grey fill, then the tile
     * buffer through the same transforms onDraw uses, then the map overlays not listed in skip.
     * Here width and height are a view point, not the view's size; that point lands on the
     * bitmap's center, and drawTo passes the view center. The view's lock keeps updateTiles,
     * drawTile and release from changing the buffers meanwhile.
     */
    override fun drawOverlays(bitmap: Bitmap, width: Int, height: Int, heading: Float, skip: List<Class<out Overlay>>?) {
        synchronized(this) {
            // The overlay canvas is created once per bitmap and bound to it. Later calls with the
            // same bitmap draw into it again.
            if (overlayCanvas == null || overlayBitmap !== bitmap) {
                overlayBitmap = bitmap
                overlayPaint = Paint().apply {
                    isDither = true
                    isFilterBitmap = true
                    isAntiAlias = true
                }
                overlayCanvas = Canvas(bitmap)
                overlayMatrix = Matrix()

                overlayCenterX = bitmap.width shr 1
                overlayCenterY = bitmap.height shr 1
            }

            overlayCanvas!!.drawColor(Color.LTGRAY)
            // Example: a 1080x1920 view's center (540, 960) and a 500x500 bitmap give dx -290 and
            // dy -710.
            val dx = -width + overlayCenterX
            val dy = -height + overlayCenterY

            // The view matrix plus base scale, over-zoom and heading reproduces what onDraw shows.
            overlayMatrix!!.set(bufferToView())
            overlayMatrix!!.postScale(baseScale * overZoomFactor, baseScale * overZoomFactor, this.centerX, this.centerY)
            // The rotation comes from mapRotation, the same value onDraw turns by.
            overlayMatrix!!.postRotate(mapRotation, this.centerX, this.centerY)
            overlayMatrix!!.postTranslate(dx.toFloat(), dy.toFloat())

            overlayCanvas!!.drawBitmap(bitmapFront!!, overlayMatrix!!, overlayPaint)

            val size = mapOverlays.size
            if (size > 0) {
                overlayCanvas!!.save()
                overlayCanvas!!.translate(dx.toFloat(), dy.toFloat())
                for (i in 0 until size) {
                    val o = mapOverlays[i]
                    // skip compares exact classes, so a subclass of a listed class is still drawn.
                    if (skip == null || !skip.contains(o.javaClass)) {
                        o.draw(overlayCanvas!!, this, null)
                    }
                }
                overlayCanvas!!.restore()
            }
        }
    }

    /**
     * Under the view's lock it takes the size, derives the center and margins, frees the old
     * buffers, picks the pinch listener and sets clipRect, all before initBuffers builds buffers
     * of the new size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        synchronized(this) {
            width = w
            height = h

            centerX = width / 2f
            centerY = height / 2f
            val diagonal = hypot(w.toDouble(), h.toDouble()).toInt() + 1
            // The margins make the buffer at least as wide and tall as the view's diagonal, so any
            // rotation stays covered. Example for 1080x1920: the diagonal is 2202 + 1 = 2203,
            // marginX is 1123 / 2 + 1 = 562 and marginY is 283 / 2 + 1 = 142, which gives a
            // 2204x2204 buffer.
            bufferMarginX = (diagonal - w) / 2 + 1
            bufferMarginY = (diagonal - h) / 2 + 1

            viewBounds.right = width.toFloat()
            viewBounds.bottom = height.toFloat()

            var bitmapReleased = false
            if (bitmapFront != null) {
                bitmapFront!!.recycle()
                bitmapFront = null
                bitmapReleased = true
            }
            if (bitmapBack != null) {
                bitmapBack!!.recycle()
                bitmapBack = null
                bitmapReleased = true
            }
            if (bitmapReleased) {
                System.gc()
            }

            markScaleReady()

            // markScaleReady has just run, so this picks PinchScaleListener.
            scaleDetector = if (isScaleReady()) {
                ScaleGestureDetector(context, PinchScaleListener())
            } else {
                ScaleGestureDetector(context, ZoomScaleListener())
            }

            clipRect = Rect(edgePadding, edgePadding, width - edgePadding, height - edgePadding)

            initBuffers()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The callback can take any event before the detectors see it.
        if (callback != null && callback!!.onInterceptTouch(event)) {
            return true
        }

        // The scale detector sees every event; while a pinch runs, the event ends here and any
        // pending long press is cancelled.
        scaleDetector!!.onTouchEvent(event)
        if (scaleDetector!!.isInProgress) {
            tapHandler.removeMessages(MSG_CLICK_AND_HOLD)
            return true
        }

        // Events the tap listener consumes end here.
        if (gestureDetector!!.onTouchEvent(event)) return true

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                tapHandler.removeMessages(MSG_CLICK_AND_HOLD)

                // Only a single-finger down starts the long-press timer.
                if (event.pointerCount == 1) {
                    touchX = event.x
                    downX = touchX

                    touchY = event.y
                    downY = touchY

                    if (isTouchInside(event.x.toInt(), event.y.toInt())) {
                        // The message fires at the down time plus both system timeouts, both on
                        // the uptime clock, unless an up, a pinch or a move past the slop removes
                        // it first.
                        tapHandler.sendEmptyMessageAtTime(MSG_CLICK_AND_HOLD, event.downTime + tapTimeout + longPressTimeout)
                    }
                }
            }
            MotionEvent.ACTION_UP -> tapHandler.removeMessages(MSG_CLICK_AND_HOLD)
            MotionEvent.ACTION_MOVE -> {
                val tdx = (event.x - downX).toInt()
                val tdy = (event.y - downY).toInt()
                // Example: with a slop of 8 px the squared limit is 64, so a move of (6, 6) gives
                // 72 and cancels.
                if (tdx * tdx + tdy * tdy > touchSlopSquared)
                    tapHandler.removeMessages(MSG_CLICK_AND_HOLD)
            }
        }

        // Panning gets every event the detectors did not consume; if it does not use one, the
        // callback hears of it.
        val ret = touchHandler.handleTouch(event)

        if (!ret) callback?.onUnhandledTouch(event)

        return ret
    }

    private fun isTouchInside(x: Int, y: Int): Boolean {
        // Before the first size, every point counts as inside.
        return clipRect?.contains(x, y) ?: true
    }

    /**
     * Immediate zoom about the view center; zoomIn and zoomOut are the paths that can animate.
     */
    override fun zoomTo(zoomLevel: Int) = applyZoom(zoomLevel, null, false)

    /**
     * Returns true when the level or the over-zoom factor changed. Past the layer's last level it
     * steps over-zoom instead. Otherwise it clamps the level and then takes one of two paths.
     * Without animation it scales the shown image about the pivot at once and recenters there.
     * With animation it bakes the buffer, animates the matrix and loads tiles when the animation
     * ends.
     */
    private fun applyZoom(newZoomLevel: Int, pivot: ScreenPoint?, animated: Boolean): Boolean {
        if (pivot != null) {
            // When the world is smaller than the view, a pivot off the world square is refused.
            if (!isPointInBounds(pivot)) return false
        }

        // Past the layer's last level the tiles of that level are magnified instead (over-zoom);
        // zooming out first takes the magnification back.
        val maxLevel = tiledMapLayer!!.maxZoomLevel
        if ((newZoomLevel > maxLevel && zoomLevel >= maxLevel && canOverZoom()) ||
            (newZoomLevel < zoomLevel && overZoomFactor > 1f)) {
            // Example at the last level with over-zoom on: zooming in goes 1 to 2 to 4, then
            // min(4, 8) equals 4 and false is returned. Zooming out goes 4 to 2 to 1 before the
            // level itself changes.
            val f = if (newZoomLevel > zoomLevel) min(maxOverZoom, overZoomFactor * 2f) else max(1f, overZoomFactor / 2f)
            if (f == overZoomFactor) return false
            setOverZoomFactor(f)
            callback?.onOverZoomChanged(f)
            // Both callbacks get the new state: the factor, and the scale with the base scale
            // included.
            callback?.onScaleChanged(baseScale * f)
            return true
        }

        // Example: asking for 20 in a layer spanning 2 to 18 without over-zoom gives 18. If the
        // level is already 18, nothing changes and false is returned.
        val workZoomLevel = max(tiledMapLayer!!.minZoomLevel, min(tiledMapLayer!!.maxZoomLevel, newZoomLevel))
        val doChange = workZoomLevel != zoomLevel


        if (doChange) {
            val pointToUse = (pivot ?: ScreenPoint(centerX, centerY))
            // The pivot's geo position is taken before the level changes, because the conversion
            // uses the current level.
            val geoPivot = if (pivot == null) null else screenToGeoPoint(pivot.x, pivot.y, null)

            val zoomDelta = workZoomLevel - zoomLevel
            // Example: two levels in gives 4, and one level out gives 0.5.
            val factor = if (zoomDelta >= 0) (1 shl zoomDelta).toFloat() else 1f / (1 shl -zoomDelta).toFloat()

            if (!animated) {
                if (hasTapZoom) {
                    // The shown image is scaled about the pivot and the pivot moved to the view
                    // center, which matches the new center set below until new tiles replace the
                    // image.
                    postScaleView(factor, factor, pointToUse.x, pointToUse.y)
                    translateMatrix(centerX - pointToUse.x, centerY - pointToUse.y)
                } else
                    bitmapFront!!.eraseColor(-0x111112)

                if (geoPivot != null) {
                    centerLat = geoPivot.lat
                    centerLon = geoPivot.lon
                }

                // updateTiles then draws the new level's tiles, and the first tile drawn bakes the
                // scaled image into the buffer.
                zoomLevel = workZoomLevel
                updateTiles()
                postInvalidate()
                callback?.onZoomChanged(zoomLevel)
            } else {
                // Bakes any pending pan or zoom, so the animation starts from an identity matrix.
                if (!isMatrixIdentity()) {
                    clearTilesBuffer()
                }
                // The level changes now, but tiles for it are loaded in onAnimationEnd.
                synchronized(this) { zoomLevel += zoomDelta }
                val p = geoPivot ?: screenToGeoPoint(pointToUse.x, pointToUse.y, null)
                // The pivot is taken out of the canvas transform, so the matrix scales about the
                // buffer point under it.
                toRawPoint(pointToUse)
                animateZoom(1f, factor, pointToUse, p)
            }
        }
        return doChange
    }

    /**
     * Animates the view matrix towards the given scale around the pivot and recenters the map when done.
     */
    private fun animateZoom(startScale: Float, endScale: Float, pivot: ScreenPoint, geoCenter: GeoPoint?) {
        val dx = centerX - pivot.x
        val dy = centerY - pivot.y
        val animator = ValueAnimator.ofFloat(0f, 1f)
        if (animMatrix == null) {
            animMatrix = Matrix()
        }
        synchronized(matrix) {
            animMatrix!!.set(matrix)
        }
        // The target is the current matrix scaled about the pivot, then shifted by dx/dy so the
        // pivot ends at the view center.
        animMatrix!!.postScale(endScale, endScale, pivot.x, pivot.y)
        animMatrix!!.postTranslate(dx, dy)
        if (animInterpolator == null) {
            animInterpolator = MatrixInterpolator()
        }
        animInterpolator!!.setMatrices(matrix, animMatrix!!)
        // 350 ms, easing in and out.
        animator.duration = 350L
        animator.interpolator = AccelerateDecelerateInterpolator()
        animator.addListener(object : Animator.AnimatorListener {
            override fun onAnimationCancel(animation: Animator) {
            }

            // The center becomes the pivot's geo point only now, after which tiles are loaded for
            // the new level.
            override fun onAnimationEnd(animation: Animator) {
                if (geoCenter != null) {
                    centerLat = geoCenter.lat
                    centerLon = geoCenter.lon
                }
                animating = false
                updateTiles()
                invalidate()
                callback?.onZoomChanged(zoomLevel)
            }

            override fun onAnimationRepeat(animation: Animator) {
            }

            override fun onAnimationStart(animation: Animator) {
                animating = true
            }
        })
        animator.addUpdateListener { anim ->
            val value = anim.animatedValue as Float
            // On each frame the start and target are blended for the animated fraction, and the
            // result is written into the matrix under its lock.
            animInterpolator!!.interpolate(value, scaleValues)
            synchronized(matrix) {
                matrix.setValues(scaleValues)
                invalidate()
            }
        }
        animator.start()
    }

    /**
     * Animated when setShowZoomAnimation has turned animation on; a null pivot zooms about the
     * view center.
     */
    fun zoomIn(pivot: ScreenPoint?): Boolean {
        return applyZoom(zoomLevel + 1, pivot, showZoomAnimation)
    }

    fun zoomOut(pivot: ScreenPoint?): Boolean {
        return applyZoom(zoomLevel - 1, pivot, showZoomAnimation)
    }

    /**
     * Tries levels from the deepest down to 1 and returns the first whose view covers the given
     * width and height in meters, which is the deepest level that fits. It returns -1 when even
     * level 1 is too small, and level 0 is not tried.
     */
    fun zoomLevelForSize(widthM: Float, heightM: Float): Int {
        val w = width
        val h = height

        for (i in tiledMapLayer!!.maxZoomLevel downTo 1) {
            val mpp = computeMetersPerPixel(i, baseScale)
            if (w * mpp > widthM && mpp * h > heightM) return i
        }

        return -1
    }

    /**
     * Overlay last added for each position; only the TOPMOST entry affects the ordering.
     */
    private val poshint2overlay: HashMap<AtlasMapView.OverlayPosition, Overlay> by lazy {
        HashMap<AtlasMapView.OverlayPosition, Overlay>()
    }

    /**
     * Read-only views of the live lists, not copies.
     */
    override fun getMapOverlays(): List<Overlay> = Collections.unmodifiableList(mapOverlays)

    override fun getViewOverlays(): List<Overlay> = Collections.unmodifiableList(viewOverlays)

    override fun addOverlay(aOverlay: Overlay) = addOverlayAt(aOverlay, null)

    /**
     * With a position, the overlay is recorded for it and appended. Without one, it goes below the
     * overlay recorded as TOPMOST: [A, T, B] with T topmost gives [A, N, T, B]. If that overlay is
     * no longer in the list, indexOf gives -1 and the new one is appended.
     */
    override fun addOverlayAt(aOverlay: Overlay, screenLoc: AtlasMapView.OverlayPosition?) {
        synchronized(mapOverlays) {
            var idx = Int.MAX_VALUE
            if (null != screenLoc) {
                poshint2overlay[screenLoc] = aOverlay
            } else if (!poshint2overlay.isEmpty()) { // place it below the topmost overlays
                for ((key, value) in poshint2overlay) {
                    if (key == AtlasMapView.OverlayPosition.TOPMOST) {
                        val k_idx = mapOverlays.indexOf(value)
                        if (k_idx < idx) {
                            idx = k_idx
                        }
                    }
                }
            }
            if (idx in 0 until Int.MAX_VALUE)
                mapOverlays.add(idx, aOverlay)
            else
                mapOverlays.add(aOverlay)
        }
    }

    override fun addViewOverlay(aOverlay: Overlay) {
        synchronized(viewOverlays) {
            viewOverlays.add(aOverlay)
        }
    }

    override fun removeOverlay(aOverlay: Overlay): Boolean {
        // A map overlay is removed from the map list, and anything else from the view list.
        val overlays = if (mapOverlays.contains(aOverlay)) mapOverlays else viewOverlays
        return overlays.remove(aOverlay)
    }

    /**
     * Updates the current visible tile list.
     */
    override fun updateTilesNow() {
        updateTiles()
    }

    override fun getCenter(aReuse: GeoPoint): GeoPoint {
        aReuse.set(centerLat, centerLon)
        return aReuse
    }

    /**
     * Sets the center and uses the current zoom level to place the position.
     */
    override fun setCenter(lat: Double, lon: Double) {
        // The matrix moves by the center's pixel shift, so the shown image follows at once.
        // Example: a new center 100 px east at this level translates the matrix by -100.
        synchronized(this) {
            translateMatrix((tileMath.lonToPixelX(centerLon, zoomLevel, tileSize)
                    - tileMath.lonToPixelX(lon, zoomLevel, tileSize)).toFloat(),
                (tileMath.latToPixelY(centerLat, zoomLevel, tileSize)
                        - tileMath.latToPixelY(lat, zoomLevel, tileSize)).toFloat()
            )
            centerLat = (lat)
            centerLon = (lon)
        }

        updateTiles()
        callback?.onCenterChanged()
    }

    override fun setMapCenter(aGeoPoint: GeoPoint2) {
        setCenter(aGeoPoint.latitude, aGeoPoint.longitude)
    }

    /**
     * Moves the center by the given pixel distance.
     */
    fun panBy(dx: Float, dy: Float): Boolean {
        // The image already shown shifts at once; updateTiles then fills the newly exposed area.
        translateMatrix(-dx, -dy)
        // Positive dx moves the center east and the map west. The longitude passes through
        // GeoMath.wrapLongitude, and the latitude stops at ±85.
        centerLon = GeoMath.wrapLongitude(
            tileMath.pixelXToLon(tileMath.lonToPixelX(centerLon, zoomLevel, tileSize) + dx, zoomLevel, tileSize)
        )
        centerLat = clampLatitude(
            tileMath.pixelYToLat(tileMath.latToPixelY(centerLat, zoomLevel, tileSize) + dy, zoomLevel, tileSize)
        )
        updateTiles()
        invalidate()
        callback?.onCenterChanged()
        return true
    }

    /**
     * The mode is kept for the next loader too.
     */
    override fun setOffline(offline: Boolean) {
        tileLoader?.setOffline(offline)
        this.offline = offline
    }

    override fun isOffline(): Boolean {
        return offline
    }

    /**
     * Paints one loaded tile into the front buffer and returns true if it did. It refuses tiles of
     * another level, tiles outside the buffer, and any tile while detached or animating. A pending
     * view-matrix change is baked first, so the tile lands in untransformed buffer space, and then
     * the overlay tile at the same place is blended on. Synchronized on the view, like
     * updateTiles.
     */
    @Synchronized
    private fun drawTile(tile: Tile, bitmap: Bitmap?): Boolean {
        // Skip further processing if the tile is already recycled.
        if (bitmap == null || bitmap.isRecycled) {
            return false
        }

        if (!attached || animating) {
            return false
        }

        // The tile zoom level must correspond with the current zoom level
        if (tile.zoom != zoomLevel) {
            return false
        }

        // Example with tileSize 256, offsetX 1000, width 1080 and no margin: tile x=2 (left 512) is
        // skipped because 1000 - 512 > 256. Tile x=3 (left 768) is drawn at x = -232.
        val left = tile.x * tileSize
        val top = tile.y * tileSize
        // Skip tiles that are out of the visible bounds
        if (offsetX - bufferMarginX - left > tileSize || offsetX + width + bufferMarginX < left) {
            return false
        }
        if (offsetY - bufferMarginY - top > tileSize || offsetY + height + bufferMarginY < top) {
            return false
        }

        // If the view matrix is transformed, bake the transformation into the backing bitmap first.
        if (!isMatrixIdentity()) {
            // The bake: the front is drawn through the view matrix into the erased back buffer,
            // the matrix is reset and the buffers are swapped; canvasFront stays bound to the new
            // front.
            bitmapBack!!.eraseColor(-0x111112)
            canvasFront!!.setBitmap(bitmapBack)
            synchronized(matrix) {
                canvasFront!!.drawBitmap(bitmapFront!!, bufferToBuffer(), null)
                matrix.reset()
            }
            val _bitmap = bitmapFront
            bitmapFront = bitmapBack
            bitmapBack = _bitmap
        }

        // Example with a margin of 562: tile x=3 at offsetX 1000 lands at 768 - 1000 + 562 = 330.
        val drawX = (left - offsetX + bufferMarginX).toFloat()
        val drawY = (top - offsetY + bufferMarginY).toFloat()
        canvasFront!!.drawBitmap(bitmap, drawX, drawY, null)

        // Only base tiles blend the overlay. The overlay tile at the same index is taken from the
        // loader and drawn with its opacity, and it is skipped when the loader gives no bitmap.
        if (tiledOverlay != null && tile.layer !== tiledOverlay) {
            if (isTileVisible(tiledOverlay!!, tile)) {
                val olTile = Tile(tiledOverlay!!, tile.x, tile.y, tile.zoom)
                val bm = tileLoader?.loadTile(context.applicationContext, olTile)?.bitmap

                if (bm != null) {
                    canvasFront?.drawBitmap(bm, drawX, drawY, overlayTilePaint())
                }
            }
        }

        return true
    }

    override fun postRedraw() = postInvalidate()

    private val tmpGeoTopLeft = GeoPoint()
    private val tmpGeoBottomRight = GeoPoint()
    /**
     * Corners are mapped back through the canvas transform, so the box covers what is shown.
     */
    override fun getBoundingBox(aReuse: BoundingBox): BoundingBox {
        screenToGeoPoint(0f, 0f, tmpGeoTopLeft)
        screenToGeoPoint(width.toFloat(), height.toFloat(), tmpGeoBottomRight)
        aReuse.set(tmpGeoTopLeft.lat, tmpGeoBottomRight.lon, tmpGeoBottomRight.lat, tmpGeoTopLeft.lon)
        // On a map turned with the heading, two opposite corners don't span the view: the box
        // takes in all four.
        if (mapRotation != 0f) {
            // The box starts at one corner and is extended by the other three; tmpGeoTopLeft is
            // reused for them once its own value has gone in.
            aReuse.set(tmpGeoTopLeft.lat, tmpGeoTopLeft.lon, tmpGeoTopLeft.lat, tmpGeoTopLeft.lon)
                .extend(tmpGeoBottomRight.lat, tmpGeoBottomRight.lon)
            // Skipped when no size is known and the conversion gives null.
            screenToGeoPoint(width.toFloat(), 0f, tmpGeoTopLeft)?.let { aReuse.extend(it.lat, it.lon) }
            screenToGeoPoint(0f, height.toFloat(), tmpGeoTopLeft)?.let { aReuse.extend(it.lat, it.lon) }
        }
        return aReuse
    }

    override fun getZoomForBox(bbox: BoundingBox): Int {
        val tl = bbox.getTopLeft(bboxTopLeft)
        val tr = bbox.getTopRight(bboxTopRight)
        val bl = bbox.getBottomLeft(bboxBottomLeft)
        val br = bbox.getBottomRight(bboxBottomRight)

        // The larger of the two edges on each axis is used, because top and bottom differ in
        // length away from the equator.
        val hMeters = max(distanceCalc.distance(tl, tr), distanceCalc.distance(bl, br))
        val vMeters = max(distanceCalc.distance(tl, bl), distanceCalc.distance(tr, br))

        return zoomLevelForSize(hMeters.toFloat(), vMeters.toFloat())
    }

    fun setRotated(r: Boolean) {
        // rotation is not supported
    }

    override fun getRotation(): Float {
        return 0f
    }

    override fun getBaseScale(): Float {
        return baseScale
    }

    /**
     * Sets the base scale of the map; only applied once the scale detection is ready.
     */
    fun setBaseScale(baseScale: Float) {
        // Values given before onSizeChanged are dropped, not kept for later.
        if (!isScaleReady()) {
            return
        }

        this.baseScale = baseScale
    }

    override fun getHeading(): Float {
        return -mapRotation
    }

    /**
     * Includes the base scale and over-zoom, so over-zoom 2 halves the result.
     */
    override fun getMetersPerPixel(): Double {
        return computeMetersPerPixel(zoomLevel, baseScale * overZoomFactor)
    }

    /**
     * Sets the roots, layer, callback and start position, then marks the view initialized and
     * tries initBuffers, which waits for a size if none is known yet. The gesture detector and
     * touch slop are set last, so touch handling needs this call first.
     */
    override fun initMap(
        ctx: Context,
        cacheRoot: File,
        _tiledMapLayer: TiledMapLayer?,
        _callback: TileMapViewCallback,
        lat: Double, lon: Double,
        level: Int
    ) {
        if (isInEditMode) return
        this.fileRoot = cacheRoot
        this.tiledMapLayer = _tiledMapLayer
        this.callback = _callback

        try {
            // An empty .nomedia file keeps Android's media scanner out of the tile folder; a
            // failure to create it is logged and initialization goes on.
            val noMediaFile = File(fileRoot, ".nomedia")
            if (!noMediaFile.exists()) {
                noMediaFile.createNewFile()
            }
        } catch (e: IOException) {
            Logger.e(e)
        }

        this.cacheDir = ctx.cacheDir

        // The matrices start from identity, so no earlier pan, pinch or canvas transform carries
        // over.
        matrix.reset()
        setBackgroundResource(R.drawable.map_background)

        inverseMatrix.reset()
        scaleMatrixInverse.reset()

        this.setWillNotDraw(false)

        this.centerLat = lat
        this.centerLon = lon
        this.zoomLevel = level


        this.initialized = true

        initBuffers()

        gestureDetector = GestureDetector(ctx, GestureListener())
        gestureDetector!!.setIsLongpressEnabled(false)

        // Stored squared, so the move test needs no square root.
        touchSlopSquared = ViewConfiguration.get(ctx).scaledTouchSlop
        touchSlopSquared *= touchSlopSquared
    }

    override fun getUniqueTileZoomLevel(): Int {
        return uniqueTileZoomLevel
    }

    override fun getTiledMapLayer(): TiledMapLayer? {
        return tiledMapLayer
    }

    /**
     * Pending requests of the old layer are cancelled, then tiles of the new layer are requested
     * at the same center and level. The buffer keeps the old pixels until new tiles cover them.
     */
    override fun setTiledMapLayer(layer: TiledMapLayer) {
        synchronized(this) {
            if (tiledMapLayer != null) {
                tileLoader?.cancel(false)
                tileLoader?.cancelAll()
            }

            tiledMapLayer = layer
            // tileSize changes all pixel math from here on.
            tileSize = layer.tileSize
            // Over-zoom magnifies the last level; a layer with deeper levels shows them instead.
            if (zoomLevel < layer.maxZoomLevel) exitOverzoom()

            updateTiles()
        }
    }

    /** Requests the current layer's tiles again, its pending requests dropped first. */
    fun reloadMapLayer() {
        tiledMapLayer?.let { setTiledMapLayer(it) }
    }

    override fun getTiledOverlay(): TiledMapLayer? {
        return tiledOverlay
    }

    fun setTiledOverlay(overlay: TiledMapLayer?) {
        synchronized(this) {
            if (overlay != null) {
                // Passing the same overlay again does nothing. A different overlay must share the
                // base layer's tile size, and with no base layer it is refused as well. Null
                // removes the overlay.
                if (tiledOverlay != null && tiledOverlay == overlay) {
                    return
                }
                if (tiledMapLayer != null && overlay.tileSize == tiledMapLayer!!.tileSize) {
                    tiledOverlay = overlay
                    updateTiles()
                    return
                }
                throw IllegalArgumentException("The tiled overlay must have the same tile size as the base layer!")
            }
            tiledOverlay = null
            updateTiles()
        }
    }

    override fun setDoDraw(doDraw: Boolean) {
        if (doDraw == this.doDraw) {
            return
        }

        this.doDraw = doDraw
        if (doDraw && initialized) {
            updateTiles()
        }
    }

    fun setShowZoomAnimation(show: Boolean) {
        showZoomAnimation = show
    }

    /**
     * No callbacks are sent here; applyZoom and exitOverzoom send them.
     */
    fun setOverZoomFactor(factor: Float) {
        overZoomFactor = factor
        postInvalidate()
    }

    private var flags = 0

    /** Switches one of the FLAG_ bits (pinch rotation, over-zoom, overlays while zooming). */
    fun setFlag(flag: Int, on: Boolean) {
        // Example: flags 0, set 16 gives 16, then set 32 gives 48, then clear 16 gives 32.
        flags = if (on) flags or flag else flags and flag.inv()
        // Turning over-zoom off leaves it at once.
        if (flag == FLAG_OVERZOOM && !on) exitOverzoom()
    }

    /**
     * True only when all bits of flag are set.
     */
    fun hasFlag(flag: Int): Boolean = flags and flag == flag

    /**
     * Needs both the flag and a layer.
     */
    fun canOverZoom(): Boolean = hasFlag(FLAG_OVERZOOM) && tiledMapLayer != null

    /** The levels the map is magnified past the layer's last level: factor 2 is step 1, 4 is 2. */
    val overZoomStep: Int
        get() = if (overZoomFactor > 1f) Math.round(ZoomMath.zoomOf(overZoomFactor, 1)).toInt() else 0

    /**
     * Puts the factor back to 1 and tells the callback; nothing happens when it is already 1.
     */
    fun exitOverzoom() {
        if (overZoomFactor == 1f) return
        setOverZoomFactor(1f)
        callback?.onOverZoomChanged(1f)
        callback?.onScaleChanged(baseScale)
    }

    /**
     * When false, the conversions skip the canvas matrices; the view matrix of a pinch or
     * animation is not counted here.
     */
    private fun isCanvasTransformed(): Boolean = baseScale != 1f || overZoomFactor != 1f || mapRotation != 0f

    /**
     * Turns the map so that the heading points up; the drawing rotates about the view center.
     */
    fun setHeading(heading: Float, animate: Boolean) {
        // mapRotation is stored negated, so getHeading gives the heading back.
        val target = -heading
        // Without animation, the map turns at once.
        if (!animate || !showZoomAnimation) {
            setMapRotation(target)
            callback?.onRotationChanged(heading)
            postInvalidate()
            return
        }
        // The shorter way round, e.g. from 350 to 10 degrees turns by 20.
        val start = mapRotation
        // Example: from 350 to 10 gives ((-340 % 360) + 540) % 360 - 180 = 20, and from 10 to 350
        // gives -20. The result can leave the 0 to 360 range, e.g. 370.
        val delta = ((target - start) % 360f + 540f) % 360f - 180f
        // Uses ValueAnimator's default duration.
        ValueAnimator.ofFloat(0f, 1f).apply {
            addUpdateListener { a ->
                setMapRotation(start + delta * (a.animatedValue as Float))
                invalidate()
            }
            start()
        }
        // The callback hears the final heading when the turn begins.
        callback?.onRotationChanged(heading)
    }

    private var mapMode = 0

    private var cornerRadius = 0f
    /**
     * Reused path that onDraw rebuilds when the radius is above 0.
     */
    private val cornerClip = Path()

    /** Draws the map inside a rectangle with corners of this radius (0: square corners). */
    fun setRoundedCornersRadius(radius: Float) {
        cornerRadius = radius
        invalidate()
    }

    /** Mode 3 is the debug mode: the scale is written over the map. */
    fun setMapMode(mode: Int) {
        mapMode = mode
        // Only mode 3 changes the drawing.
        debugTextEnabled = mode == MAP_MODE_DEBUG
        postInvalidate()
    }

    /**
     * @return The tile loader's workload size.
     */
    override fun getPendingRequestsCount(): Int =
        tileLoader?.pendingCount() ?: 0

    /**
     * Upper limit of over-zoom; applyZoom doubles the factor up to it.
     */
    private val maxOverZoom = 4f

    override fun onFling(
        lat: Double, lon: Double, velX: Float,
        velY: Float, computeVelocity: Boolean
    ): Boolean {
        // The fling is not consumed.
        return false
    }

    fun setInZoom(inZoom: Boolean) {
        this.inZoom = inZoom
    }

    override fun isInZoom(): Boolean {
        return inZoom
    }

    /**
     * Given the center tile in updateTiles to order the requests.
     */
    private val tileComparator = TileComparator()
    /**
     * Spherical distance, used by getZoomForBox.
     */
    private val distanceCalc = DistanceCalculator.SphericalCalculator()

    /**
     * Recomputes offsetX/offsetY from the center and lists every base tile in the range covering
     * the view and margins. The listing is bracketed by updateViewport and finishViewport on the
     * loader. The list is ordered with tileComparator, and loadTile is asked for each tile,
     * drawing those it answers with a bitmap. Nothing happens before initMap and a size, while
     * drawing is off, or while detached.
     */
    private fun updateTiles() {
        if (!initialized || !doDraw || !attached || width == 0 || tileSize == 0) {
            return
        }

        synchronized(this) {
            offsetX = tileMath.lonToPixelX(centerLon, zoomLevel, tileSize) - centerX
            offsetY = tileMath.latToPixelY(centerLat, zoomLevel, tileSize) - centerY

            // When the world is wider than the view, indices come from plain division; -ceil(-x)
            // is floor(x), so a negative offset rounds down. Example: offsetX 1000, margin 0 and
            // width 1080 give min 3 and max 2080 / 256 = 8.
            if (zoomLevel >= uniqueTileZoomLevel) {
                minTileX = (-Math.ceil(-(offsetX - bufferMarginX) / tileSize)).toLong()
                minTileY = (-Math.ceil(-(offsetY - bufferMarginY) / tileSize)).toLong()
                maxTileX = ((offsetX + width + bufferMarginX) / tileSize).toLong()
                maxTileY = ((offsetY + height + bufferMarginY) / tileSize).toLong()
            } else {
                // Otherwise the projection turns the range's pixels into tile indices.
                minTileX = tileMath.pixelXToTile(offsetX - bufferMarginX, zoomLevel, tileSize)
                minTileY = tileMath.pixelYToTile(offsetY - bufferMarginY, zoomLevel, tileSize)
                maxTileX = tileMath.pixelXToTile(offsetX + width + bufferMarginX, zoomLevel, tileSize)
                maxTileY = tileMath.pixelYToTile(offsetY + height + bufferMarginY, zoomLevel, tileSize)
            }

            val tiles = ArrayList<Tile>()

            val centerTileX = tileMath.pixelXToTile(offsetX + centerX, zoomLevel, tileSize)
            val centerTileY = tileMath.pixelYToTile(offsetY + centerY, zoomLevel, tileSize)
            tileLoader?.updateViewport(centerTileX, centerTileY, zoomLevel)
            run {
                // Tiles are listed from bottom-right to top-left; the sort below decides the
                // order.
                loopTileY = maxTileY
                while (loopTileY >= minTileY) {
                    loopTileX = maxTileX
                    while (loopTileX >= minTileX) {
                        // Only base tiles are listed; overlay tiles come along in drawTile.
                        val tile = Tile(tiledMapLayer!!, loopTileX, loopTileY, zoomLevel)
                        tiles.add(tile)

                        loopTileX--
                    }
                    loopTileY--
                }
            }
            tileLoader!!.finishViewport()

            tileComparator.setCenterX(tileMath.pixelXToTile(offsetX + centerX, zoomLevel, tileSize))
            tileComparator.setCenterY(tileMath.pixelYToTile(offsetY + centerY, zoomLevel, tileSize))
            Collections.sort(tiles, tileComparator)

            for (tile in tiles) {
                // Results without a bitmap are skipped in drawTile.
                val bitmapResult = tileLoader?.loadTile(context.applicationContext, tile)
                if (bitmapResult != null) {
                    drawTile(tile, bitmapResult.bitmap)
                }
            }
        }
    }

    /**
     * Type 1 with a tile of the current level draws it, and type 3 at the current level asks
     * loadTile again. Any other type, and any call while detached, is ignored.
     */
    override fun handleMessage(type: Int, tile: Tile) {
        if (!attached) return

        if (type != 1) {
            if (type == 3 && tile.zoom == zoomLevel) {
                tileLoader?.loadTile(context.applicationContext, tile)
            }
        } else if (tile.zoom == zoomLevel) {
            // An overlay tile is drawn by its base tile, which blends it from memory once.
            val t = if (tile.layer === tiledOverlay) Tile(tiledMapLayer!!, tile.x, tile.y, tile.zoom) else tile
            val bitmap = tileLoader?.loadTile(context.applicationContext, t)?.bitmap
            if (bitmap != null && drawTile(t, bitmap)) {
                // postInvalidate can be called from any thread.
                postInvalidate()
            }
        }
    }

    /**
     * Under the view's lock it stops drawing, cancels and releases the loader and recycles both
     * buffers. onDraw then draws nothing, because bitmapFront is null, until a size change builds
     * new buffers.
     */
    fun release() {
        synchronized(this) {
            attached = false

            onReset()

            if (tileLoader != null) {
                tileLoader!!.cancel()
                tileLoader!!.release()
            }

            if (bitmapFront != null) {
                bitmapFront!!.recycle()
                bitmapFront = null
            }
            if (bitmapBack != null) {
                bitmapBack!!.recycle()
                bitmapBack = null
            }
        }
    }

    private fun onReset() {
    }

    /**
     * Line and rectangle tests used by clipLine.
     */
    private val touchPathTester = GeometryUtils()

    /**
     * Clips the line between the two geo positions to the visible view rectangle.
     *
     * The screen coordinates of the clipped line are written to [aResultA] and [aResultB].
     *
     * @return `false` if the line does not cross the visible area.
     */
    override fun clipLine(
        aLatStart: Double, aLonStart: Double, aLatEnd: Double, aLonEnd: Double,
        aResultA: ScreenPoint, aResultB: ScreenPoint, provideScreenCoords: Boolean
    ): Boolean {
        // Both ends are turned into drawn positions through the canvas transform before they are
        // tested against the view.
        toMatrixPoint(geoToScreen(aLatStart, aLonStart, aResultA))
        toMatrixPoint(geoToScreen(aLatEnd, aLonEnd, aResultB))

        // An end on the view's edge counts as inside: clipping it would find that end itself as
        // the crossing and collapse the line to a point.
        val q0 = aResultA.x !in 0f..width.toFloat() || aResultA.y !in 0f..height.toFloat()
        val q1 = aResultB.x !in 0f..width.toFloat() || aResultB.y !in 0f..height.toFloat()

        if (!q0 && !q1) {
            // both points of the line are inside the visible map area
            return true
        } else if (q0 && !q1) {
            // With one end outside, the crossing replaces that end.
            clipEdge(0, aResultA, aResultB, tmpPoint3)
            aResultA.set(tmpPoint3)
            return true
        } else if (!q0 && q1) {
            clipEdge(0, aResultA, aResultB, tmpPoint3)
            aResultB.set(tmpPoint3)
            return true
        } else if (q0 && q1) {
            // With both ends outside, the line must cross the view. The first crossing is found on
            // any edge, and the second on an edge other than the first.
            if (touchPathTester.crossesRect(aResultA, aResultB, viewBounds)) {
                val flags = clipEdge(0, aResultA, aResultB, tmpPoint3)
                clipEdge(flags, aResultA, aResultB, tmpPoint4)
                // Without provideScreenCoords the crossings come in the order found. With it,
                // aResultA gets the crossing nearer the original start, which keeps the line's
                // direction.
                return if (!provideScreenCoords) {
                    aResultA.set(tmpPoint3)
                    aResultB.set(tmpPoint4)
                    true
                } else {
                    val distFromA = touchPathTester.distance(aResultA, tmpPoint3)
                    val distFromB = touchPathTester.distance(aResultA, tmpPoint4)
                    if (distFromA > distFromB) {
                        aResultA.set(tmpPoint4)
                        aResultB.set(tmpPoint3)
                    } else {
                        aResultA.set(tmpPoint3)
                        aResultB.set(tmpPoint4)
                    }
                    true
                }
            } else
                return false
        }
        return false
    }

    /**
     * Temp point to reuse on clipping calculation.
     */
    private val tmpPoint1 = ScreenPoint()
    /**
     * Temp point to reuse on clipping calculation.
     */
    private val tmpPoint2 = ScreenPoint()
    /**
     * Receive the crossings in clipLine.
     */
    private val tmpPoint3 = ScreenPoint()
    private val tmpPoint4 = ScreenPoint()

    /**
     * Tests the view rectangle edges (except the one given by [edgeIndicator]) for an intersection with the line
     * and stops at the first intersection found.
     *
     * @return The flag of the intersected edge, or -1 if none.
     */
    private fun clipEdge(edgeIndicator: Int, pt0: ScreenPoint, pt1: ScreenPoint, edgeCrossing: ScreenPoint): Int {
        // test against top edge
        if (edgeIndicator != 8) {
            // Edges are tested top, bottom, left, right, each from corner to corner, returning 8,
            // 4, 1 or 2; passing 0 tests all four.
            tmpPoint1.set(0f, 0f)
            tmpPoint2.set(width.toFloat(), 0f)
            if (touchPathTester.intersectsEdge(tmpPoint1, tmpPoint2, pt0, pt1, false, edgeCrossing)) {
                return 8
            }
        }

        // test against bottom edge
        if (edgeIndicator != 4) {
            tmpPoint1.set(0f, height.toFloat())
            tmpPoint2.set(width.toFloat(), height.toFloat())
            if (touchPathTester.intersectsEdge(tmpPoint1, tmpPoint2, pt0, pt1, false, edgeCrossing)) {
                return 4
            }
        }

        // test against left edge
        if (edgeIndicator != 1) {
            tmpPoint1.set(0f, 0f)
            tmpPoint2.set(0f, height.toFloat())
            if (touchPathTester.intersectsEdge(tmpPoint1, tmpPoint2, pt0, pt1, false, edgeCrossing)) {
                return 1
            }
        }

        // test against right edge
        if (edgeIndicator != 2) {
            tmpPoint1.set(width.toFloat(), 0f)
            tmpPoint2.set(width.toFloat(), height.toFloat())
            if (touchPathTester.intersectsEdge(tmpPoint1, tmpPoint2, pt0, pt1, false, edgeCrossing)) {
                return 2
            }
        }

        return -1
    }

    /**
     * Shortcut method to just set the center based on a location element.
     */
    fun setMapCenter(location: Location) {
        setCenter(location.latitude, location.longitude)
    }

    override fun clearTileCache() {
        tileLoader?.cancel()
    }

    override fun clearTiles() {
        tileLoader?.cancelAll()
    }

    override fun getViewRect(reuse: Rect) {
        // The view's position in its parent.
        reuse.set(left, top, right, bottom)
    }

    /**
     * Maps a point in untransformed view pixels to geo at the current level: world pixel = view
     * origin's world pixel + point. Example: with the center at world x 1540 and centerX 540, x
     * 100 is world 1100. It is computed from the center rather than offsetX, so it holds before
     * updateTiles has run, and it gives null without a size.
     */
    private fun screenToGeo(x: Float, y: Float, _out: GeoPoint?): GeoPoint? {
        if (width <= 0 || height <= 0) return null
        val out = _out ?: GeoPoint()

        val gLeft = tileMath.lonToPixelX(centerLon, zoomLevel, tileSize) - centerX
        val gTop = tileMath.latToPixelY(centerLat, zoomLevel, tileSize) - centerY

        out.set(tileMath.pixelYToLat(gTop + y, zoomLevel, tileSize), tileMath.pixelXToLon(gLeft + x, zoomLevel, tileSize))

        return out
    }

    /**
     * Screen points are first taken out of the canvas transform.
     */
    override fun screenToGeoPoint(x: Float, y: Float, _out: GeoPoint?): GeoPoint? {
        touchPoints[0] = x
        touchPoints[1] = y
        toScreenPoints(touchPoints)
        return screenToGeo(touchPoints[0], touchPoints[1], _out)
    }

    /**
     * The inverse of screenToGeo, in untransformed view pixels. A point off one side is moved one
     * world width over when that lies nearer the view. Example at level 1 (a 512-px world): x -400
     * becomes 112.
     */
    private fun geoToScreen(lat: Double, lon: Double, out: ScreenPoint?): ScreenPoint? {
        if (width <= 0 || height <= 0) return null
        val theOut = out ?: ScreenPoint()

        val gLeft = tileMath.lonToPixelX(centerLon, zoomLevel, tileSize) - centerX
        val gTop = tileMath.latToPixelY(centerLat, zoomLevel, tileSize) - centerY

        theOut.x = (tileMath.lonToPixelX(lon, zoomLevel, tileSize) - gLeft).toFloat()
        theOut.y = (tileMath.latToPixelY(lat, zoomLevel, tileSize) - gTop).toFloat()

        // check if the current pixel result is wrapped to the left or right side
        // of the map
        if (theOut.x < viewBounds.left) {
            val worldWidth = (computeZoomFactor(zoomLevel) * tileSize).toDouble()
            val dx1Left = Math.abs(theOut.x - viewBounds.left)
            val wrapX = theOut.x + worldWidth
            val dx2Left = Math.abs(wrapX - viewBounds.left)
            if (dx2Left < dx1Left) {
                theOut.x = wrapX.toFloat()
            }
        } else if (theOut.x > viewBounds.right) {
            val worldWidth = (computeZoomFactor(zoomLevel) * tileSize).toDouble()
            val dx1Right = Math.abs(theOut.x - viewBounds.right)
            val wrapX = theOut.x - worldWidth
            val dx2Right = Math.abs(wrapX - viewBounds.right)
            if (dx2Right < dx1Right) {
                theOut.x = wrapX.toFloat()
            }
        }

        return theOut
    }

    override fun geoToScreenPoint(gPoint: GeoPoint2, reuse: ScreenPoint): ScreenPoint? =
        geoToScreenPoint(gPoint.latitude, gPoint.longitude, reuse, true)

    override fun locationToScreen(loc: Location, reuse: ScreenPoint): ScreenPoint? =
        geoToScreenPoint(loc.latitude, loc.longitude, reuse, true)

    override fun geoToScreenPoint(
        lat: Double, lon: Double, aReuse: ScreenPoint,
        matrixNeutralize: Boolean
    ): ScreenPoint? {
        // With matrixNeutralize true it returns drawn positions through the canvas transform; with
        // false it returns untransformed view pixels.
        return if (matrixNeutralize) {
            toMatrixPoint(geoToScreen(lat, lon, aReuse))
        } else geoToScreen(lat, lon, aReuse)
    }

    /**
     * Maps the screen point back through the inverse scale matrix, so that it can be used for geo point calculation.
     */
    private fun toRawPoint(aScreenPoint: ScreenPoint) {
        // With an untransformed canvas, the point is already raw.
        if (!isCanvasTransformed()) {
            return
        }

        touchPoints[0] = aScreenPoint.x
        touchPoints[1] = aScreenPoint.y
        toScreenPoints(touchPoints)

        aScreenPoint.x = touchPoints[0]
        aScreenPoint.y = touchPoints[1]
    }

    /**
     * This accepts 2 float values and mutates them directly.
     */
    private fun toScreenPoints(points: FloatArray) {
        // Example with baseScale 2 about center x 540: screen x 740 maps to 640.
        if (isCanvasTransformed()) {
            val m = getScaleMatrixInverse()
            m.mapPoints(points)
        }
    }

    private fun toMatrixPoint(aScreenPoint: ScreenPoint?): ScreenPoint? {
        // must be applied only once per screen point
        if (isCanvasTransformed() && null != aScreenPoint) {
            touchPoints[0] = aScreenPoint.x
            touchPoints[1] = aScreenPoint.y
            // Forward canvas transform: raw x 640 becomes 740 with baseScale 2 about 540.
            inverseMatrix.mapPoints(touchPoints)
            aScreenPoint.x = touchPoints[0]
            aScreenPoint.y = touchPoints[1]
        }
        return aScreenPoint
    }

    private fun getScaleMatrixInverse(): Matrix {
        // Inverted on each call, so it follows the latest onDraw.
        inverseMatrix.invert(scaleMatrixInverse)
        return scaleMatrixInverse
    }

    private fun computeZoomFactor(aZoomLevel: Int): Int {
        // 2 to the power of the level, the world's width in tiles: level 3 gives 8.
        return 2.0.pow(aZoomLevel.toDouble()).toInt()
    }

    private fun clampLatitude(lat: Double): Double {
        var _lat = lat
        // Latitudes beyond ±85 are cut to ±85.
        if (_lat < -85.0) _lat = -85.0 else if (_lat > 85.0) _lat = 85.0
        return _lat
    }

    /**
     * Both helpers change the view matrix under its lock.
     */
    private fun translateMatrix(distX: Float, distY: Float) {
        synchronized(matrix) { matrix.postTranslate(distX, distY) }
    }

    private fun postScaleView(factorX: Float, factorY: Float, pivotX: Float, pivotY: Float) {
        synchronized(matrix) { matrix.postScale(factorX, factorY, pivotX, pivotY) }
    }

    /**
     * Replaces the whole view matrix with a scale about the pivot (the view center when null),
     * dropping any translation; scale 1 leaves an identity matrix and ends inZoom.
     */
    private fun setScaleAnimated(scale: Float, pivotPt: ScreenPoint?) {
        val pivot = pivotPt ?: ScreenPoint(this.centerX, this.centerY)

        val doneZoom: Boolean
        synchronized(matrix) {
            matrix.setScale(scale, scale, pivot.x, pivot.y)
            doneZoom = scale == 1f
        }
        setInZoom(!doneZoom)
    }

    /** The view's transform of the tile buffers, from their pixels, which start the margins before the view's. */
    private fun bufferToView(): Matrix = Matrix(matrix).apply { preTranslate(-bufferMarginX.toFloat(), -bufferMarginY.toFloat()) }

    /** The view's transform applied within the buffers: a pan or zoom baked from one buffer into the other. */
    private fun bufferToBuffer(): Matrix = bufferToView().apply { postTranslate(bufferMarginX.toFloat(), bufferMarginY.toFloat()) }

    /**
     * Identity means there is nothing to bake.
     */
    private fun isMatrixIdentity(): Boolean {
        synchronized(matrix) { return matrix.isIdentity }
    }

    private fun isPointInBounds(aPt: ScreenPoint): Boolean {
        // When the world is smaller than the view, the world square starts at -offsetX, -offsetY
        // in view pixels. Example: at level 1 with a 512-px world and offsetX -284, x from 284 to
        // 796 is inside.
        if (zoomLevel < uniqueTileZoomLevel) {
            val ts = computeZoomFactor(zoomLevel) * tileSize
            val left = floor(-offsetX).toFloat()
            val top = floor(-offsetY).toFloat()
            val right = (left + ts)
            val bottom = (top + ts)

            val r = RectF(left, top, right, bottom)
            return r.contains(aPt.x, aPt.y)
        }
        return true
    }

    @Synchronized
    private fun clearTilesBuffer() {
        // The same bake as in drawTile, but done unconditionally; synchronized on the view.
        bitmapBack!!.eraseColor(-0x111112)

        canvasFront!!.setBitmap(bitmapBack)
        canvasFront!!.drawBitmap(bitmapFront!!, bufferToBuffer(), null)

        matrix.reset()

        val bitmapTemp = bitmapFront
        bitmapFront = bitmapBack
        bitmapBack = bitmapTemp
    }

    private fun isTileVisible(layer: TiledMapLayer, tile: Tile): Boolean {
        // Includes both ends of the layer's range.
        return layer.minZoomLevel <= tile.zoom && layer.maxZoomLevel >= tile.zoom
    }

    /**
     * Set by markScaleReady from onSizeChanged.
     */
    private var scaleReady = false

    private var scaleDetector: ScaleGestureDetector? = null
    private var gestureDetector: GestureDetector? = null

    fun isScaleReady(): Boolean {
        return scaleReady
    }

    /**
     * Track the latest touch coordinates.
     */
    private var touchX = 0f
    /**
     * Track the latest touch coordinates.
     */
    private var touchY = 0f

    /**
     * Squared touch slop, set in initMap.
     */
    private var touchSlopSquared = 0

    /**
     * Position of the last single-finger down; a move beyond the slop from it cancels the long
     * press.
     */
    private var downX = 0f
    private var downY = 0f

    /**
     * Handler to deal with "click and hold" detecting.
     */
    private val tapHandler = object : Handler() {
        // Created without a looper argument, so it handles messages on the thread that built the
        // view. The long press reports touchX/touchY, which only a single-finger down sets.
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_CLICK_AND_HOLD && callback != null) callback!!.onLongPress(
                touchX,
                touchY
            )
        }
    }

    private val touchHandler = TouchHandler()

    /**
     * tileSize shl zoomLevel is the world width in pixels, e.g. 512 at level 1 with 256-px tiles.
     * Each level halves the result, a scale of 2 halves it again, and the result scales with the
     * cosine term of the center latitude.
     */
    private fun computeMetersPerPixel(zoomLevel: Int, tmpScale: Float): Double {
        return cos(centerLat * 0.017453292519943295) * 4.007501668557849E7 / ((tileSize.toLong() shl zoomLevel) * tmpScale)
    }

    // AtlasMapView members that TileMapViewInterface names differently, and what follows from
    // the view's state. Callers pass latitude before longitude.

    override fun getZoomLevel(): Int = zoomLevel

    /**
     * Same path as zoomTo, so over-zoom applies too.
     */
    override fun setZoomLevel(zoomLevel: Int): Boolean = zoomTo(zoomLevel)

    override fun getOverZoomFactor(): Float = overZoomFactor

    override fun getMapRotation(): Float = mapRotation

    fun setMapRotation(rotation: Float) {
        mapRotation = rotation
    }

    override fun initTileLayer(
        ctx: Context, baseDir: File, layer: TiledMapLayer?, tileMapViewCB: TileMapViewCallback,
        lat: Double, lon: Double, referenceZoomLevel: Int
    ) = initMap(ctx, baseDir, layer, tileMapViewCB, lat, lon, referenceZoomLevel)

    override fun moveMap(lat: Double, lon: Double, vX: Float, vY: Float, animate: Boolean): Boolean {
        setCenter(lat, lon)
        postRedraw()
        return true
    }

    /**
     * Recenters, then zooms in about the new center.
     */
    override fun zoomAt(lat: Double, lon: Double) {
        setCenter(lat, lon)
        zoomIn(null)
    }

    override fun reset() = onReset()

    /** Draws the tiles again (an overlay that has just got its tile server asks for its tiles). */
    override fun redraw() {
        // Tiles are drawn now where the loader has them, then a redraw is posted.
        updateTiles()
        postRedraw()
    }

    /**
     * Requests the tiles again (e.g. when the network is back): a layer still waiting for its tile
     * server asks for it again, its answer reloads the layer through the callback.
     */
    override fun refresh() {
        val layer = tiledMapLayer
        val cb = callback
        // Only when the layer is not ready and the callback also implements TileLoadCallback.
        if (layer != null && !layer.isReady() && cb is TiledMapLayer.TileLoadCallback) layer.loadAsync(context, cb)
        redraw()
    }

    override fun recycle() = release()

    override fun isReady(): Boolean = sizeNotified

    /**
     * Busy while a zoom animation or pinch runs or tile requests are pending.
     */
    override fun isMapBusy(): Boolean = animating || inZoom || getPendingRequestsCount() > 0

    /**
     * Ids are compared as Long against the base layer and the overlay.
     */
    override fun hasLayer(layerId: Int): Boolean = tiledMapLayer?.id == layerId.toLong() || tiledOverlay?.id == layerId.toLong()

    /**
     * Counts the tile range covering the box at the current level, ends included. Example: x 3 to
     * 5 and y 10 to 11 give 3 * 2 = 6.
     */
    override fun countTilesIn(box: BoundingBox): Int {
        val x1 = tileMath.pixelXToTile(tileMath.lonToPixelX(box.west, zoomLevel, tileSize), zoomLevel, tileSize)
        val x2 = tileMath.pixelXToTile(tileMath.lonToPixelX(box.east, zoomLevel, tileSize), zoomLevel, tileSize)
        val y1 = tileMath.pixelYToTile(tileMath.latToPixelY(box.north, zoomLevel, tileSize), zoomLevel, tileSize)
        val y2 = tileMath.pixelYToTile(tileMath.latToPixelY(box.south, zoomLevel, tileSize), zoomLevel, tileSize)
        return ((x2 - x1 + 1) * (y2 - y1 + 1)).toInt()
    }

    override fun getFittingZoomLevel(bbox: BoundingBox): Int = getZoomForBox(bbox)

    override fun getVisibleBoundingBox(inOut: BoundingBox): BoundingBox = getBoundingBox(inOut)

    override fun getMapCenter(geoPoint: GeoPoint): GeoPoint = getCenter(geoPoint)

    override fun screenToWorld(px: Float, py: Float, out: GeoPoint?): GeoPoint? = screenToGeoPoint(px, py, out)

    override fun projectToScreen(position: GeoPoint2, out: ScreenPoint): ScreenPoint? = geoToScreenPoint(position, out)

    override fun toMapPoint(lat: Double, lon: Double, out: ScreenPoint, forDrawing: Boolean): ScreenPoint? =
        geoToScreenPoint(lat, lon, out, forDrawing)

    override fun locationToPoint(loc: Location, out: ScreenPoint): ScreenPoint? = locationToScreen(loc, out)

    override fun isInsideBounds(
        lat1: Double, lon1: Double, lat2: Double, lon2: Double,
        a: ScreenPoint, b: ScreenPoint, provideScreenCoords: Boolean
    ): Boolean = clipLine(lat1, lon1, lat2, lon2, a, b, provideScreenCoords)

    override fun setClipRect(clipRect: Rect) = getViewRect(clipRect)

    override fun drawToBitmap(bitmap: Bitmap, x: Int, y: Int, scale: Float, overlays: List<*>?) {
        // x and y are the view point put at the bitmap center, and the list holds the classes to
        // skip; the cast is unchecked.
        @Suppress("UNCHECKED_CAST")
        drawOverlays(bitmap, x, y, scale, overlays as List<Class<out Overlay>>?)
    }

    fun getZoomLevelToFit(bbox: BoundingBox): Int = getZoomForBox(bbox)

    fun getZoomLevelForBounds(bbox: BoundingBox): Int = getZoomForBox(bbox)

    fun zoomForBbox(bbox: BoundingBox): Int = getZoomForBox(bbox)

    /** @return the level at which an area of the given size in meters fits, or -1. */
    fun getZoomLevelForExtent(widthM: Float, heightM: Float): Int = zoomLevelForSize(widthM, heightM)

    fun canZoomIn(): Boolean = tiledMapLayer?.let { zoomLevel < it.maxZoomLevel } ?: false

    fun canZoomOut(): Boolean = tiledMapLayer?.let { zoomLevel > it.minZoomLevel } ?: false

    val isScaleAvailable: Boolean
        get() = isScaleReady()

    fun destroy() = release()

    /** Renders the map as shown (tiles and map overlays) into a bitmap of the view's size. */
    fun drawTo(bitmap: Bitmap) = drawOverlays(bitmap, centerX.toInt(), centerY.toInt(), getHeading(), null)

    /** The last bitmap the map was rendered into; setting one renders the map into it. */
    var snapshot: Bitmap? = null
        set(value) {
            field = value
            // Setting a bitmap draws the map into it at once; null only clears the field.
            value?.let { drawTo(it) }
        }

    // What the gesture handler reads and sets, under the names of this view's state.

    val mapMatrix: Matrix
        get() = matrix

    /**
     * Like mapMatrix, this is the live object, not a copy; the zoom animation writes it on each
     * frame, and this view changes the matrix under synchronized(matrix).
     */
    val matrixValues: FloatArray
        get() = scaleValues

    val viewCenterX: Float
        get() = centerX

    val viewCenterY: Float
        get() = centerY

    val tmpMapCenter = GeoPoint()

    /**
     * Each read allocates a new point; Java sees the getter as getMapCenterNow.
     */
    @get:JvmName("getMapCenterNow")
    var mapCenter: GeoPoint
        get() = getCenter(GeoPoint())
        set(value) = setMapCenter(value)

    /**
     * Writing it sets inZoom, which changes what onDraw shows.
     */
    var isZooming: Boolean
        get() = inZoom
        set(value) = setInZoom(value)

    /** Pinch rotation is on with [FLAG_PINCH_ROTATE]. */
    val rotationEnabled: Boolean
        get() = hasFlag(FLAG_PINCH_ROTATE)

    val animationEnabled: Boolean
        get() = showZoomAnimation

    /**
     * Runs the set's animations together; each one moves this view from its own start to end.
     */
    fun startAnimation(set: AnimationSet) {
        // An empty set returns at once without animating.
        val total = set.animations.maxOfOrNull { it.totalDuration } ?: return
        set.animations.forEach { it.view = this }
        // One linear animator, as long as the longest animation, drives them all; each gets the
        // elapsed play time, and the view redraws on each frame.
        ValueAnimator.ofFloat(0f, 1f).apply {
            duration = total
            interpolator = LinearInterpolator()
            addUpdateListener { a ->
                val time = a.currentPlayTime
                set.animations.forEach { it.onUpdate(time) }
                invalidate()
            }
            start()
        }
    }

    companion object {

        /**
         * The what value of the long-press message on tapHandler.
         */
        private const val MSG_CLICK_AND_HOLD = 123

        /**
         * Distinct bits, so setFlag can combine them.
         */
        const val FLAG_PINCH_ROTATE = 8
        const val FLAG_OVERZOOM = 16
        const val FLAG_OVERLAYS_ON_ZOOM = 32
        const val MAP_MODE_DEBUG = 3

        /**
         * Read once, for the long-press timing.
         */
        private val longPressTimeout = ViewConfiguration.getLongPressTimeout()
        private val tapTimeout = ViewConfiguration.getTapTimeout()
    }

}
