/*
 * Renders a rotatable slippy map of square tiles around a geographic center at an integer zoom
 * level, with an optional tiled overlay and two lists of drawable overlays, and turns taps and
 * gestures into zoom and pan changes. `initialize` stores the layer, callback and start position
 * and marks the view ready; `setupTileProvider` then builds the tile provider, tile renderer and
 * gesture handler, and it runs again on every size change. Each `onDraw` works out the center
 * world pixel and tile, takes the geographic box of the screen from the inverse of `tileMatrix`,
 * walks the tile range inside it and draws each visible tile, then draws the map overlays and the
 * view overlays. `tileMatrix` holds base scale times over-zoom plus rotation around the view
 * center; the zoom methods, the zoom animation and all screen/geo conversions share it. Over-zoom
 * steps past the layer's maximum level, and a saved state keeps the over-zoom across configuration
 * changes.
 */
package com.miberen.mapapp

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.os.Parcel
import android.os.Parcelable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.annotation.VisibleForTesting
import model.BoundingBox
import model.GeoPoint
import com.miberen.mapapp.overlay.MapOverlay
import com.miberen.mapapp.overlay.TileOverlay
import com.miberen.mapapp.util.DistanceCalculator
import com.miberen.mapapp.util.GeometryUtils
import app.geo.Logger
import com.miberen.mapapp.util.MathUtils
import com.miberen.mapapp.util.MatrixInterpolator
import com.miberen.mapapp.util.MercatorHelper
import com.miberen.mapapp.R.dimen as Dimens
import com.miberen.mapapp.R.drawable as Drawables
import com.miberen.mapapp.R.string as Strings
import java.io.File
import java.io.IOException
import java.util.Collections
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Keeps one mutable map state: center, zoom level, over-zoom, rotation and `tileMatrix`. Drawing,
 * coordinate conversion, zoom changes and gesture handling all read and write that state, and most
 * of it assumes the UI thread. Locks cover only the matrix, the two overlay lists and the methods
 * marked synchronized.
 */
@Suppress("unused", "UNUSED_VARIABLE")
class ScreenTileMapView(ctx: Context, set: AttributeSet?) : View(ctx, set), MapView, MapInfo {

    /**
     * Scratch target that `tileMatrixInverseValue` refills on every access, so it always reflects
     * the current `tileMatrix`.
     */
    private val tileMatrixInverse = Matrix()
    /**
     * Stroke paint with bitmap filtering, passed to the renderer for every tile and for
     * `finishDraw`.
     */
    private val paint = Paint().apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f
        isAntiAlias = true
        isFilterBitmap = true
        isDither = true
    }

    /**
     * Centered text used by `onDraw` for the message shown when the layer is missing or not ready.
     */
    private val textPaint = TextPaint().apply {
        textSize = resources.getDimension(Dimens.messageTextSize)
        isAntiAlias = true
        textAlign = Paint.Align.CENTER
        color = 0xFF333333.toInt()
    }

    /**
     * Built lazily, so its dimension lookup runs only on first access.
     */
    private val debugPaint: Paint by lazy {
        Paint().apply {
            textSize = resources.getDimension(Dimens.debugTextSize)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
            color = 0xFF000000.toInt()
            style = Paint.Style.STROKE
        }
    }

    /**
     * Drawn in list order, so index 0 is at the bottom. Iteration and insertion hold this list's
     * monitor. Entries that pass `isTileOverlay` are also registered with the tile renderer.
     */
    private val mapOverlays = ArrayList<MapOverlay>()
    /**
     * Drawn after every map overlay in `onDraw`, so these appear above them.
     */
    private val viewOverlays = ArrayList<MapOverlay>()

    /**
     * Checked by the double-tap handler; when false, a double tap never zooms.
     */
    private var tapZoomEnabled = true

    /**
     * Maps view-pixel tile positions to the screen: a scale of baseScale × overZoom about
     * (centerX, centerY), then `mapRotation` about the same point. Writers hold its monitor, and
     * during a zoom animation it is replaced frame by frame.
     */
    private val tileMatrix = Matrix()
    /**
     * Per-tile transform: that tile's translation followed by the map matrix.
     */
    private val tmpTileMatrix = Matrix()
    /**
     * Geographic box of the visible screen, refilled by `getViewBounds` at the start of each draw
     * pass.
     */
    private val viewBBox = BoundingBox()
    /**
     * Scratch corners shared by `drawTiles` and `getZoomLevelForBoundingBox`; both overwrite them
     * before reading.
     */
    private val bboxPoint1 = GeoPoint()
    private val bboxPoint2 = GeoPoint()
    private val bboxPoint3 = GeoPoint()
    private val bboxPoint4 = GeoPoint()
    /**
     * Half the view size, set in `onSizeChanged`. It is the pivot for every scale and rotation of
     * `tileMatrix` and the screen position of the geographic center.
     */
    private var centerX = 0f
    private var centerY = 0f
    /**
     * Screen rectangle used for clipping and tile visibility; left and top stay 0 while right and
     * bottom follow the view size.
     */
    private val viewBBoxRect = RectF()
    private val centerPoint = PointF()
    /**
     * Geographic center of the map; `setCenter` keeps the latitude within ±85 and normalizes the
     * longitude.
     */
    private var centerLat = 0.0
    private var centerLon = 0.0
    /**
     * Rotation in degrees, applied after scaling in every rebuild of `tileMatrix`.
     */
    private var mapRotation = 0f
    private val projection = Projection()
    private var zoomLevel = 0
    /**
     * World pixel of the center at the current zoom. It is recomputed at the start of every draw
     * pass, and `tileOffsetX`/`tileOffsetY` read it.
     */
    private var centerPixelX = 0.0
    private var centerPixelY = 0.0
    /**
     * Tile that contains the center pixel; `isTileVisible` always accepts it.
     */
    private var centerTileX: Long = 0
    private var centerTileY: Long = 0
    /**
     * Scratch corners for `isTileVisible`, transformed in place on each call.
     */
    private val corners = Array(4) { PointF() }

    private val reusableGeoPoint = GeoPoint()

    /**
     * Scale applied before over-zoom; every rebuild of `tileMatrix` multiplies it by `overZoom`.
     */
    private var baseScale = 1f
    /**
     * Edge length in pixels of one tile; `setTiledMapLayer` replaces it with the layer's own size.
     */
    private var tileSize = 256

    /**
     * When true, `zoomIn` at the layer's maximum level moves through over-zoom steps, and
     * `zoomOut` unwinds them before changing level.
     */
    private var zoomStepsEnabled = true
    /**
     * Extra magnification of 1.71^overZoomStep with the step kept in 0..3, so the factor is 1,
     * 1.71, 2.9241 or about 5.0002.
     */
    private var overZoom = 1f
    private var overZoomStep = 0

    /**
     * When false, both overlay lists are drawn only while `mapMoving` is false.
     */
    private var drawOverlays = true

    private val cacheEnabled = true

    /**
     * Base tile layer. Without it no tiles are drawn and every zoom method returns false.
     */
    private var tiledMapLayer: TiledMapLayer? = null
    /**
     * Second tiled layer, handed to each new renderer.
     */
    private var tiledOverlay: TiledMapLayer? = null

    /**
     * Rebuilt by `setupTileProvider`; null until the view is ready and has a size.
     */
    private var mapTileProvider: TileProvider? = null

    private var tileLayerRenderer: TileLayerRenderer? = null

    private var drawingSpeed = 0L

    private var offline = false

    /**
     * Receives the nine interpolated matrix values on each animation frame.
     */
    private val matrixValues = FloatArray(9)

    private var tileLayerInvalidated = true

    /**
     * Created in `setupTileProvider` with the current view size; it gets the touches the tap
     * detector did not consume.
     */
    private var gestureHandler: GestureHandler? = null

    private var gestureDetector: GestureDetector? = null

    private val distanceCalculator = DistanceCalculator()

    /**
     * While true, `onDraw` draws nothing; `setDoDraw` and `setTiledMapLayer` set it.
     */
    private var drawPaused = false

    private val appContext = ctx.applicationContext

    /**
     * Smallest zoom at which one world width in pixels exceeds the larger view dimension; computed
     * in `setupTileProvider`.
     */
    private var uniqueTileZoomLevel = 0

    private val geometryUtils = GeometryUtils()

    private var mapMoving = false

    private val tmpCenterPoint = PointF()

    /**
     * the callback passing on touch events
     */
    private var callback: TileMapViewCallback? = null

    /**
     * Bit flags kept across save and restore; restore acts on bits 1, 8 and 16.
     */
    private var savedFlags: Int = 0
    /**
     * Must be set by `initialize` before `setupTileProvider` runs, which dereferences it with
     * `!!`.
     */
    private var fileRoot: File? = null

    private var cacheDir: File? = null

    /**
     * Passed as the animation choice by `zoomIn` and `zoomOut`.
     */
    private var showZoomAnimation = true

    /**
     * Time of the last level change. Another change within 350 ms skips the animation.
     */
    private var lastZoomTime: Long = 0
    private var zoomAnimating = false
    /**
     * Last started zoom animation; `setZoomInternal` checks whether it is still running.
     */
    private var zoomAnimator: ValueAnimator? = null
    /**
     * End-state matrix for the zoom animation; the start state is the live `tileMatrix`.
     */
    private val zoomAnimDstMatrix: Matrix by lazy { Matrix() }
    private val matrixInterpolation: MatrixInterpolator by lazy { MatrixInterpolator() }

    /**
     * Set at the end of `initialize`. Before that, `onDraw` and `setupTileProvider` do nothing.
     */
    private var ready = false
    /**
     * Makes sure `onMapViewReady` is delivered once, on the first successful provider setup while
     * a callback is set.
     */
    private var callbackNotified = false

    /**
     * Holds the geographic point under the zoom pivot during `setZoomInternal`.
     */
    private val reusableGeoPoint2 = GeoPoint()
    private val tmpPointA = PointF()
    private val tmpPointB = PointF()
    private val tmpPointC = PointF()
    private val tmpPointD = PointF()

    /**
     * Two-float buffer shared by `screenToGeoPoint` and `mapPointsWithMatrix`; each call
     * overwrites it before reading it.
     */
    private val tmpFloats = FloatArray(2)
    /**
     * Scratch point reused for each of the four screen corners in `getViewBounds`.
     */
    private val reusableGeoPoint3 = GeoPoint()

    /**
     * Half the target bitmap's size, set by `drawToBitmap` through a right shift (for example,
     * width 401 gives 200).
     */
    private var bmpHalfWidth = 0

    private var bmpHalfHeight = 0

    private val tmpBmpPaint: Paint by lazy { Paint() }

    /**
     * Transform built by `drawToBitmap` for rendering off screen.
     */
    private val tmpMatrix: Matrix by lazy { Matrix() }

    /**
     * Non-null only while `drawToBitmap` runs. `drawTiles` skips every overlay that is an instance
     * of a listed class.
     */
    private var bitmapIgnoredOverlays: List<Class<out MapOverlay>>? = null

    /**
     * Last overlay added under each position hint. A later overlay added without a hint is
     * inserted just below the TOPMOST one.
     */
    private val poshint2overlay: HashMap<MapView.OverlayPosition, MapOverlay> by lazy {
        HashMap<MapView.OverlayPosition, MapOverlay>()
    }

    /**
     * Given to each new `GestureHandler`; `isInteracting` asks it for its state.
     */
    private val tileListener = TileListener(this)

    /**
     * Carries the saved flags, over-zoom step and over-zoom factor through the platform's
     * save/restore cycle.
     */
    class SavedState : BaseSavedState {
        var flags = 0
        var overZoomStep = 0
        var overZoom = 0f

        constructor(superState: Parcelable) : super(superState)

        // Writes int, int, float; the private constructor must read them back in the same order.
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            dest.writeInt(this.flags)
            dest.writeInt(overZoomStep)
            dest.writeFloat(overZoom)
        }

        // The restored factor is raised to at least 1, so a stored value below 1 cannot shrink the
        // map below base scale.
        private constructor(parcel: Parcel) : super(parcel) {
            flags = parcel.readInt()
            overZoomStep = parcel.readInt()
            overZoom = max(
                1f,
                parcel.readFloat()
            )
        }

        // Parcelable looks up a static field named CREATOR; `@JvmField` exposes this property as
        // one.
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object :
                Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel): SavedState {
                    return SavedState(
                        parcel
                    )
                }

                override fun newArray(size: Int): Array<SavedState?> {
                    return arrayOfNulls(size)
                }
            }
        }
    }

    /**
     * Gesture callback listener for single and double taps.
     */
    private inner class GestureListener() : GestureDetector.SimpleOnGestureListener() {
        /**
         * Single Tap Callback.The given callback method is called on single tap.
         *
         * @param e the coordinates as x/y screeen pixels
         * @return `true` if the event is consumed, `false` if the event should be
         * passed to another view.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            // Without a callback, the base listener's result is returned, which reports the tap as
            // not handled.
            return callback?.onSingleTapConfirmed(e) ?: super.onSingleTapConfirmed(e)
        }

        /**
         * Double Tap Callback. It increases the zoom level.
         *
         * @param e the coordinates as x/y screeen pixels
         * @return `true` if the event is consumed, `false` if the event should be
         * passed to another view.
         */
        override fun onDoubleTap(e: MotionEvent): Boolean {
            // When tap zoom is off, the base listener decides, and it does not consume the event.
            if (!getTapZoomEnabled()) {
                return super.onDoubleTap(e)
            }
            // Zooms only while below the layer's maximum, so a double tap never starts over-zoom.
            // Without a layer, or at the maximum, the event is not consumed.
            return tiledMapLayer?.let {
                val maxZoom: Int = it.getMaxZoomLevel()
                if (getZoomLevel() < maxZoom) {
                    zoomIn(PointF(e.x, e.y))
                    true
                } else false
            } ?: false
        }

        /**
         * Long presses are already disabled on the detector in `initialize`; this override keeps
         * them inert as well.
         */
        override fun onLongPress(e: MotionEvent) {
            // ignore long-press
        }
    }

    fun getTapZoomEnabled(): Boolean {
        return tapZoomEnabled
    }

    fun setTapZoomEnabled(enabled: Boolean) {
        this.tapZoomEnabled = enabled
    }

    /**
     * Read by `zoomIn` and `zoomOut` when they call `setZoomInternal`.
     */
    fun setShowZoomAnimation(show: Boolean) {
        this.showZoomAnimation = show
    }

    /**
     * True when the last computed view box reached past −180 or +180 longitude; `getViewBounds`
     * sets it.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    internal var overWrappingLon = false

    /**
     * Must run before the view can draw. It stores the cache root, layer and callback, clamps the
     * start zoom into the layer's range, creates the tap detector, marks the view ready and then
     * tries to build the tile provider. If the view has no size yet, that build is deferred to
     * `onSizeChanged`.
     */
    fun initialize(
        ctx: Context,
        sdCardCacheRoot: File,
        layer: TiledMapLayer?,
        callback: TileMapViewCallback,
        lat: Double,
        lon: Double,
        zoom: Int
    ) {
        fileRoot = sdCardCacheRoot
        tiledMapLayer = layer
        this.callback = callback
        try {
            // keeps media scanners out of the tile cache
            val file = File(getFileRoot(), ".nomedia")
            if (!file.exists()) {
                file.createNewFile()
            }
        } catch (e: IOException) {
            // A failure to create the marker file is only logged; initialization continues.
            Logger.error(e)
        }
        // Both roots are later passed to the tile provider with `!!`, so they must be set before
        // `ready` becomes true.
        cacheDir = ctx.cacheDir
        setBackgroundResource(Drawables.mapBackground)
        // Without this, a view with a background may skip `onDraw`.
        setWillNotDraw(false)
        centerLat = lat
        centerLon = lon
        // Clamps into the layer's range; with levels 2..18, a requested 20 becomes 18 and 0
        // becomes 2. Without a layer the value is taken as given.
        zoomLevel = if (layer != null) max(layer.getMinZoomLevel(), min(layer.getMaxZoomLevel(), zoom)) else zoom
        gestureDetector = GestureDetector(context, GestureListener()).apply {
            setIsLongpressEnabled(false)
        }
        // Set before `setupTileProvider`, which returns at once while `ready` is false.
        ready = true
        setupTileProvider()
    }

    /**
     * Off-screen variant of the draw pass used by `drawToBitmap`: tiles and map overlays are drawn
     * with the supplied matrix, overlays in the ignore list are skipped, and view overlays are not
     * drawn. The tile range still comes from `getViewBounds`, which uses `tileMatrix`.
     */
    private fun drawTiles(c: Canvas, m: Matrix) {
        val layer = tiledMapLayer ?: return
        centerPixelX = projection.lonToPixelX(centerLon, zoomLevel, tileSize)
        centerPixelY = projection.latToPixelY(centerLat, zoomLevel, tileSize)
        centerTileX = projection.pixelXToTileX(centerPixelX, zoomLevel, tileSize)
        centerTileY = projection.pixelYToTileY(centerPixelY, zoomLevel, tileSize)
        getViewBounds(viewBBox)
        viewBBox.getTopLeft(bboxPoint1)
        viewBBox.getBottomRight(bboxPoint2)
        // Floor of the western edge and ceiling of the eastern edge, walked inclusively; edges at
        // 3.4 and 6.2 tiles give columns 3 through 7.
        var minTileX =
            floor(projection.lonToTileX(bboxPoint1.getLongitude(), zoomLevel, tileSize, false)).toLong()
        val maxTileX =
            ceil(projection.lonToTileX(bboxPoint2.getLongitude(), zoomLevel, tileSize, false)).toLong()
        var minTileY =
            floor(projection.latToTileY(bboxPoint1.getLatitude(), zoomLevel, tileSize, false)).toLong()
        val maxTileY =
            ceil(projection.latToTileY(bboxPoint2.getLatitude(), zoomLevel, tileSize, false)).toLong()
        //now taking differences in pixels between 'center' tiles and borders into account
        val xPixelFull = layer.getPixelOffsetX(zoomLevel)
        val yPixelFull = layer.getPixelOffsetY(zoomLevel)
        // A positive pixel offset shifts tiles right or down, so one extra tile before the first
        // is drawn to cover the gap. The index is never taken below 0.
        minTileX = if (xPixelFull > 0 && minTileX > 0) minTileX - 1 else minTileX
        minTileY = if (yPixelFull > 0 && minTileY > 0) minTileY - 1 else minTileY
        val zoomLevel = zoomLevel
        // The `true` passed here is the moving flag, where `onDraw` passes `mapMoving`.
        tileLayerRenderer?.prepareDraw(centerTileX, centerTileY, zoomLevel, true)
        for (tile_y in minTileY..maxTileY) {
            for (tile_x in minTileX..maxTileX) {
                if (isTileVisible(tile_x, tile_y)) {
                    val offsetX = tileOffsetX(tile_x)
                    val offsetY = tileOffsetY(tile_y)
                    // Each tile is first translated to its view-pixel origin, then the map matrix
                    // is applied on top, so scale and rotation act on the placed tile.
                    tmpTileMatrix.reset()
                    tmpTileMatrix.setTranslate(offsetX, offsetY)
                    tmpTileMatrix.postConcat(m)
                    tileLayerRenderer?.drawTile(
                        c,
                        tmpTileMatrix,
                        tile_x,
                        tile_y,
                        zoomLevel,
                        paint
                    )
                }
            }
        }
        // Called once, after every tile of the pass has been handed to the renderer.
        tileLayerRenderer?.finishDraw(appContext, c, paint, zoomLevel)

        // Overlays are drawn with the same matrix as the tiles, so they line up in the bitmap.
        synchronized(mapOverlays) {
            val size = mapOverlays.size

            for (i in 0 until size) {
                val overlay = mapOverlays[i]
                if (bitmapIgnoredOverlays?.any { it.isInstance(overlay) } == true) continue
                overlay.draw(c, this, m)
            }
        }
    }

    /**
     * Tests segment p1–p2 against the screen borders in the order top, bottom, left, right. It
     * writes the first crossing into `ptInto` and returns that edge's code, or −1 if none is
     * crossed. A non-zero `ignoreClipFlags` skips the edge whose code equals it, so passing back
     * the first result finds the segment's other crossing.
     */
    private fun clipEdge(
        ignoreClipFlags: Int,
        p1: PointF,
        p2: PointF,
        ptInto: PointF
    ): Int {
        if (ignoreClipFlags != 0x8) {
            tmpPointA.set(0f, 0f)
            tmpPointB.set(width.toFloat(), 0f)
            if (geometryUtils.getLineIntersection(
                    tmpPointA,
                    tmpPointB,
                    p1,
                    p2,
                    false,
                    ptInto
                )
            ) {
                return CLIP_EDGE_TOP
            }
        }
        if (ignoreClipFlags != 0x4) {
            tmpPointA.set(0f, height.toFloat())
            tmpPointB.set(width.toFloat(), height.toFloat())
            if (geometryUtils.getLineIntersection(
                    tmpPointA,
                    tmpPointB,
                    p1,
                    p2,
                    false,
                    ptInto
                )
            ) {
                return CLIP_EDGE_BOTTOM
            }
        }
        if (ignoreClipFlags != 0x1) {
            tmpPointA.set(0f, 0f)
            tmpPointB.set(0f, height.toFloat())
            if (geometryUtils.getLineIntersection(
                    tmpPointA,
                    tmpPointB,
                    p1,
                    p2,
                    false,
                    ptInto
                )
            ) {
                return CLIP_EDGE_LEFT
            }
        }
        if (ignoreClipFlags != 0x2) {
            tmpPointA.set(width.toFloat(), 0f)
            tmpPointB.set(width.toFloat(), height.toFloat())
            if (geometryUtils.getLineIntersection(
                    tmpPointA,
                    tmpPointB,
                    p1,
                    p2,
                    false,
                    ptInto
                )
            ) {
                return CLIP_EDGE_RIGHT
            }
        }
        return -1
    }

    /**
     * Goes through a double; pow2(10) = 1024, and the world width at zoom z is pow2(z) × tileSize.
     */
    private fun pow2(exponent: Int): Int {
        return 2.0.pow(exponent).toInt()
    }

    /**
     * Jumps straight to a level, with no animation and no pivot shift. It returns false without a
     * layer, when the level is out of the layer's range, or when it equals the current level. Any
     * over-zoom is cleared by rebuilding `tileMatrix` at base scale with rotation.
     * `postInvalidate` lets callers use it from any thread.
     */
    override fun setZoomLevel(zoomLevel: Int): Boolean {
        val layer = tiledMapLayer ?: return false
        if (zoomLevel < layer.getMinZoomLevel() || zoomLevel > layer.getMaxZoomLevel()) {
            return false
        }
        if (zoomLevel == this.zoomLevel) {
            return false
        }
        this.zoomLevel = zoomLevel
        if (overZoomStep > 0) {
            overZoomStep = 0
            overZoom = 1f
            synchronized(tileMatrix) {
                tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }
            callback?.onOverZoomChanged(overZoom)
        }
        postInvalidate()
        callback?.onZoomChanged(zoomLevel)
        return true
    }

    /**
     * With a hint, TOPMOST appends and GROUND prepends, and the hint now maps to this overlay.
     * Without a hint, the overlay goes just below the TOPMOST overlay; for [g, a, t] with t as
     * TOPMOST the result is [g, a, new, t]. When no TOPMOST overlay is in the list, `indexOf`
     * gives −1 and the overlay is appended.
     */
    override fun addMapOverlay(overlay: MapOverlay, pos: MapView.OverlayPosition?) {
        synchronized(mapOverlays) {
            if (pos != null) {
                poshint2overlay[pos] = overlay

                when (pos) {
                    MapView.OverlayPosition.TOPMOST -> mapOverlays.add(
                        overlay
                    )
                    MapView.OverlayPosition.GROUND -> mapOverlays.add(0, overlay)
                }
            } else {
                var idx = Int.MAX_VALUE

                if (poshint2overlay.isNotEmpty()) {
                    for (entry in poshint2overlay.entries) {
                        val key = entry.key
                        val value = entry.value

                        if (key == MapView.OverlayPosition.TOPMOST) {
                            val idxLoop = mapOverlays.indexOf(value)

                            if (idxLoop < idx) {
                                idx = idxLoop
                            }
                        }
                    }
                }

                if (idx < 0 || idx == Int.MAX_VALUE) {
                    mapOverlays.add(overlay)
                } else {
                    mapOverlays.add(idx, overlay)
                }
            }
        }

        // Registered with the renderer outside the list lock, so its tiles join the tile pass.
        if (isTileOverlay(overlay)) {
            tileLayerRenderer?.addTileOverlay(overlay as TileOverlay)
        }
    }

    /**
     * Counts only `TileOverlay` instances not already in the Drawn state.
     */
    private fun isTileOverlay(overlay: MapOverlay) =
        overlay.getState() != MapOverlay.OverlayState.Drawn
                && overlay is TileOverlay

    override fun addViewOverlay(overlay: MapOverlay) {
        synchronized(viewOverlays) {
            viewOverlays.add(overlay)
        }
    }

    override fun isInteracting(): Boolean {
        // Delegates entirely to the tile listener.
        val tileReq = tileListener.isInteracting()
        return tileReq
    }

    override fun cancelTileRequests() {
        mapTileProvider?.cancelPendingRequests()
    }

    override fun refresh() {
        redraw()
    }

    /**
     * Maps each of the four screen corners through the inverse map matrix to a geographic point
     * and keeps the extremes. Under rotation, the box therefore encloses the whole rotated view.
     * The box is stored in the order max lat, max lon, min lat, min lon.
     */
    override fun getViewBounds(reuse: BoundingBox): BoundingBox {
        screenToGeoPoint(0f, 0f, reusableGeoPoint3)
        var minLon = reusableGeoPoint3.getLongitude()
        var maxLon = reusableGeoPoint3.getLongitude()
        var minLat = reusableGeoPoint3.getLatitude()
        var maxLat = reusableGeoPoint3.getLatitude()

        screenToGeoPoint(width.toFloat(), 0f, reusableGeoPoint3)
        minLon = min(minLon, reusableGeoPoint3.getLongitude())
        minLat = min(minLat, reusableGeoPoint3.getLatitude())
        maxLon = max(maxLon, reusableGeoPoint3.getLongitude())
        maxLat = max(maxLat, reusableGeoPoint3.getLatitude())

        screenToGeoPoint(0f, height.toFloat(), reusableGeoPoint3)
        minLon = min(minLon, reusableGeoPoint3.getLongitude())
        minLat = min(minLat, reusableGeoPoint3.getLatitude())
        maxLon = max(maxLon, reusableGeoPoint3.getLongitude())
        maxLat = max(maxLat, reusableGeoPoint3.getLatitude())

        screenToGeoPoint(width.toFloat(), height.toFloat(), reusableGeoPoint3)
        minLon = min(minLon, reusableGeoPoint3.getLongitude())
        minLat = min(minLat, reusableGeoPoint3.getLatitude())
        maxLon = max(maxLon, reusableGeoPoint3.getLongitude())
        maxLat = max(maxLat, reusableGeoPoint3.getLatitude())

        reuse.set(maxLat, maxLon, minLat, minLon)
        // Derived from the same extremes, so it is current only after this call.
        overWrappingLon = minLon < -180 || maxLon > 180
        return reuse
    }

    /**
     * Latitude is clamped, so 89 becomes 85. Nothing is invalidated here; the new center shows on
     * the next draw.
     */
    override fun setCenter(lat: Double, lon: Double) {
        centerLat = MercatorHelper.clamp(lat, -85.0, 85.0)
        centerLon = MercatorHelper.normalizeLongitude(lon)
    }

    override fun geoPointToScreen(gPoint: GeoPoint, reuse: PointF): PointF? {
        return latLonToScreen(gPoint.getLatitude(), gPoint.getLongitude(), reuse, true)
    }

    override fun getBaseScale(): Float {
        return baseScaleValue
    }

    private val baseScaleValue: Float
        get() = baseScale

    fun getDrawingSpeed(): Long {
        return drawingSpeed
    }

    fun getFileRoot(): File? {
        return fileRoot
    }

    override fun getHeading(): Float {
        return normalizeHeading(mapRotation)
    }

    /**
     * A read-only view over the live list, so later additions show through; reading it does not
     * take the list lock.
     */
    override fun getMapOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(mapOverlays)
    }

    override fun getMapRotation(): Float {
        return mapRotation
    }

    fun getMapTileProvider(): TileProvider? {
        return mapTileProvider
    }

    /**
     * Meters per pixel at the center latitude, including base scale and over-zoom.
     */
    override fun getMetersPerPixel(): Double {
        return projection.getMetersPerPixel(centerLat, zoomLevel, tileSize, baseScale * overZoom)
    }

    override fun getOverZoomFactor(): Float {
        return overZoom
    }

    fun getOverZoomStep(): Int {
        return overZoomStep
    }

    fun getPendingRequests(): Collection<TileRequest>? {
        return mapTileProvider?.getPendingRequests()
    }

    override fun getPendingRequestsCount(): Int {
        return mapTileProvider?.getPendingRequestCount() ?: 0
    }

    override fun getTiledMapLayer(): TiledMapLayer? {
        return tiledMapLayer
    }

    override fun getTiledOverlay(): TiledMapLayer? {
        return tiledOverlay
    }

    override fun getUniqueTileZoomLevel(): Int {
        return uniqueTileZoomLevel
    }

    override fun getViewOverlays(): List<MapOverlay> {
        return Collections.unmodifiableList(viewOverlays)
    }

    override fun getZoomLevel(): Int {
        return zoomLevel
    }

    override fun getZoomLevelAdjustedToESPGS3857(): Int {
        return zoomLevel
    }

    override fun getMapCenter(reuse: GeoPoint): GeoPoint {
        reuse.set(centerLat, centerLon)
        return reuse
    }

    /**
     * Renders the current map state into `b` over a light-gray fill. The matrix repeats the scale
     * and rotation of `tileMatrix` and then shifts so that view point (newCenterX, newCenterY)
     * lands at the bitmap center. For a view centered at (540, 960), a 400×400 bitmap and that
     * same center, the shift is (−340, −760).
     */
    override fun drawToBitmap(
        b: Bitmap,
        newCenterX: Int,
        newCenterY: Int,
        startScale: Float,
        ignoreOverlays: List<Class<out MapOverlay>>?
    ) {
        val c = Canvas(b)
        bmpHalfWidth = b.width shr 1
        bmpHalfHeight = b.height shr 1
        c.drawColor(Color.LTGRAY)
        val scale = baseScale * overZoom
        val m = tmpMatrix
        m.reset()
        m.setScale(scale, scale, centerX, centerY)
        m.postRotate(mapRotation, centerX, centerY)
        m.postTranslate((-newCenterX + bmpHalfWidth).toFloat(), (-newCenterY + bmpHalfHeight).toFloat())
        bitmapIgnoredOverlays = ignoreOverlays
        // The ignore list is cleared in `finally`, so a failed draw cannot leave it applied to
        // later passes.
        try {
            drawTiles(c, tmpMatrix)
        } finally {
            bitmapIgnoredOverlays = null
        }
    }

    /**
     * Uses the instance monitor, the same lock as `setTiledMapLayer` and `setupTileProvider`.
     */
    @Synchronized
    override fun renderToBitmap(b: Bitmap) {
        drawToBitmap(b, centerX.toInt(), centerY.toInt(), 1f, null)
    }

    override fun clearCaches() {
        mapTileProvider?.clear()
        tileLayerRenderer?.let {
            it.clear()
            it.recycleBitmaps()
        }
    }

    /**
     * `postInvalidate` may be called from any thread; the draw happens later on the UI thread.
     */
    override fun redraw() {
        postInvalidate()
    }

    /**
     * At the layer's maximum with zoom steps on, each call raises the over-zoom step, up to 3. It
     * rebuilds `tileMatrix` around the view center and reports the new factor. Once the step is 3,
     * it falls through to `setZoomInternal` with max + 1, which returns false.
     */
    fun zoomIn(pivot: PointF?): Boolean {
        if (tiledMapLayer == null)
            return false

        if (zoomStepsEnabled && zoomLevel >= tiledMapLayer!!.getMaxZoomLevel()) {
            if (overZoomStep < 3) {
                overZoomStep++
                overZoom = 1.71.pow(overZoomStep).toFloat()

                synchronized(tileMatrix) {
                    val scale = baseScale * overZoom
                    tileMatrix.setScale(scale, scale, centerX, centerY)
                    tileMatrix.postRotate(mapRotation, centerX, centerY)
                }

                invalidate()

                callback?.onOverZoomChanged(overZoom)

                return true
            }
        }

        return setZoomInternal(zoomLevel + 1, pivot, showZoomAnimation)
    }

    override fun getViewRect(r: Rect) {
        r.set(left, top, right, bottom)
    }

    /**
     * Unwinds over-zoom before touching the level; from step 2 a call leaves step 1 with factor
     * 1.71. Only at step 0 does the level drop by one.
     */
    fun zoomOut(pivot: PointF?): Boolean {
        if (zoomStepsEnabled && overZoomStep > 0) {
            overZoomStep--
            overZoom = 1.71.pow(overZoomStep).toFloat()

            synchronized(tileMatrix) {
                val scale = baseScale * overZoom
                tileMatrix.setScale(scale, scale, centerX, centerY)
                tileMatrix.postRotate(mapRotation, centerX, centerY)
            }

            invalidate()

            callback?.onOverZoomChanged(overZoom)

            return true
        }

        return setZoomInternal(zoomLevel - 1, pivot, showZoomAnimation)
    }

    /**
     * Projects both ends to the screen and clips the segment to the view. It returns false only
     * when neither end is inside and the segment misses the view. With one end inside, only the
     * outside end is moved onto the border it crosses.
     */
    override fun clipLine(
        startLat: Double,
        startLon: Double,
        stopLat: Double,
        stopLon: Double,
        start: PointF,
        stop: PointF,
        clipAdjustLength: Boolean
    ): Boolean {
        latLonToScreen(startLat, startLon, start, true)
        latLonToScreen(stopLat, stopLon, stop, true)

        val startInside = geometryUtils.contains(viewBBoxRect, start)
        val stopInside = geometryUtils.contains(viewBBoxRect, stop)

        if (startInside && stopInside) {
            return true
        } else if (!startInside && stopInside) {
            clipEdge(0, start, stop, tmpPointC)
            start.set(tmpPointC)
            return true
        } else if (startInside && !stopInside) {
            clipEdge(0, start, stop, tmpPointD)
            stop.set(tmpPointD)
            return true
        } else {
            // Both ends are outside but the segment crosses the view. The first `clipEdge` finds
            // one border, and the second ignores that border to find the exit point.
            if (geometryUtils.lineIntersectsRect(start, stop, viewBBoxRect)) {
                val flags = clipEdge(0, start, stop, tmpPointC)
                clipEdge(flags, start, stop, tmpPointD)

                if (!clipAdjustLength) {
                    start.set(tmpPointC)
                    stop.set(tmpPointD)
                    return true
                }
                // rearrange the points
                if (geometryUtils.distance(start, tmpPointC) > geometryUtils.distance(start, tmpPointD)) {
                    // wrong direction
                    start.set(tmpPointD)
                    stop.set(tmpPointC)
                } else {
                    start.set(tmpPointC)
                    stop.set(tmpPointD)
                }
                return true
            } else {
                return false
            }
        }
    }

    /**
     * Measures the box's edges with the distance calculator and takes the longer of each opposite
     * pair. `zoomLevelForSize` then finds the deepest level whose screen footprint exceeds both.
     */
    override fun getZoomLevelForBoundingBox(bbox: BoundingBox): Int {
        val nw = bboxPoint1
        bbox.getTopLeft(nw)
        val ne = bboxPoint2
        bbox.getTopRight(ne)
        val sw = bboxPoint3
        bbox.getBottomLeft(sw)
        val se = bboxPoint4
        bbox.getBottomRight(se)

        val disPixelHorizontal =
            max(distanceCalculator.getDistance(nw, ne), distanceCalculator.getDistance(sw, se))
        val disPixelVertical =
            max(distanceCalculator.getDistance(nw, sw), distanceCalculator.getDistance(ne, se))

        return zoomLevelForSize(disPixelHorizontal.toFloat(), disPixelVertical.toFloat())
    }

    /**
     * Draws nothing before `initialize` or while paused. With a ready layer, it recomputes the
     * center pixel and tile, takes the visible box, walks the tile range, and then draws map
     * overlays followed by view overlays, all through `tileMatrix`.
     */
    public override fun onDraw(canvas: Canvas) {
        if (ready && !drawPaused) {
            val layer = tiledMapLayer
            if (layer != null && layer.isReady()) {
                centerPixelX = projection.lonToPixelX(centerLon, zoomLevel, tileSize)
                centerPixelY = projection.latToPixelY(centerLat, zoomLevel, tileSize)
                centerTileX = projection.pixelXToTileX(centerPixelX, zoomLevel, tileSize)
                centerTileY = projection.pixelYToTileY(centerPixelY, zoomLevel, tileSize)
                getViewBounds(viewBBox)

                val zoomLevel = zoomLevel

                var minTileX =
                    floor(
                        projection.lonToTileX(
                            viewBBox.getLonMin(),
                            zoomLevel, tileSize, false
                        )
                    ).toLong()

                val maxTileX =
                    ceil(
                        projection.lonToTileX(
                            viewBBox.getLonMax(),
                            zoomLevel, tileSize, false
                        )
                    ).toLong()

                // The row range starts from the box's maximum latitude and ends at its minimum, so
                // tile rows count from the north edge downward.
                var minTileY =
                    floor(
                        projection.latToTileY(
                            viewBBox.getLatMax(),
                            zoomLevel, tileSize, false
                        )
                    ).toLong()
                val maxTileY =
                    ceil(
                        projection.latToTileY(
                            viewBBox.getLatMin(),
                            zoomLevel, tileSize, false
                        )
                    ).toLong()

                //now taking differences in pixels between 'center' tiles and borders into account
                val xPixelFull = layer.getPixelOffsetX(zoomLevel)
                val yPixelFull = layer.getPixelOffsetY(zoomLevel)
                minTileX = if (xPixelFull > 0 && minTileX > 0) minTileX - 1 else minTileX
                minTileY = if (yPixelFull > 0 && minTileY > 0) minTileY - 1 else minTileY
                tileLayerRenderer?.let {
                    it.prepareDraw(centerTileX, centerTileY, zoomLevel, mapMoving)
                    for (tile_y in minTileY..maxTileY) {
                        for (tile_x in minTileX..maxTileX) {
                            if (isTileVisible(tile_x, tile_y)) {
                                val offsetX = tileOffsetX(tile_x)
                                val offsetY = tileOffsetY(tile_y)
                                // `setTranslate` overwrites the whole matrix, so no reset is
                                // needed before concatenating the map matrix.
                                tmpTileMatrix.setTranslate(offsetX, offsetY)
                                tmpTileMatrix.postConcat(tileMatrix)
                                it.drawTile(
                                    canvas,
                                    tmpTileMatrix,
                                    tile_x,
                                    tile_y,
                                    zoomLevel,
                                    paint
                                )
                            }
                        }
                    }
                    it.finishDraw(context.applicationContext, canvas, paint, zoomLevel)
                }

                if (drawOverlays || !mapMoving) {
                    synchronized(mapOverlays) {
                        val size = mapOverlays.size

                        for (i in 0 until size) {
                            mapOverlays[i].draw(canvas, this, tileMatrix)
                        }
                    }
                }

                if (drawOverlays || !mapMoving) {
                    synchronized(viewOverlays) {
                        val size = viewOverlays.size

                        for (i in 0 until size) {
                            viewOverlays[i].draw(canvas, this, tileMatrix)
                        }
                    }
                }
            } else {
                // Alpha 204 of 255 (about 80%) white veils the background before the message is
                // drawn at the view center.
                canvas.drawARGB(204, 0xff, 0xff, 0xff)
                canvas.drawText(appContext.getString(Strings.mapNotAvailable), centerX, centerY, textPaint)
            }
        }
    }

    /**
     * States of other types go straight to the superclass. The flags only ever switch features on
     * and never clear them; the over-zoom step and factor are copied back as saved.
     */
    override fun onRestoreInstanceState(state: Parcelable) {
        Logger.info("ScreenTileMapView: onRestoreInstanceState()")
        if (state !is SavedState) {
            super.onRestoreInstanceState(state)
            return
        }

        super.onRestoreInstanceState(state.superState)

        savedFlags = state.flags

        overZoomStep = state.overZoomStep
        overZoom = state.overZoom

        if (hasFlag(savedFlags, SAVED_STATE_FLAG_GESTURE_DETECTOR_ACTIVE)) {
            gestureHandler?.setActive(true)
        }

        if (hasFlag(savedFlags, SAVED_STATE_FLAG_ZOOM_STEPS)) {
            zoomStepsEnabled = true
        }

        if (hasFlag(savedFlags, SAVED_STATE_FLAG_TILE_LAYER_INV)) {
            tileLayerInvalidated = true
        }
    }

    /**
     * Returns null when the superclass saves nothing, so no custom state is kept then.
     */
    override fun onSaveInstanceState(): Parcelable? {
        Logger.info("ScreenTileMapView: onSaveInstanceState()")
        val state: SavedState?
        val superState = super.onSaveInstanceState()
        if (superState != null) {
            state = SavedState(superState)

            state.flags = savedFlags
            state.overZoomStep = overZoomStep
            state.overZoom = overZoom
        } else {
            state = null
        }

        return state
    }

    /**
     * Recomputes the pivot and screen rectangle, then rebuilds the provider, renderer and gesture
     * handler, because the tile count and gesture bounds depend on the size.
     */
    override fun onSizeChanged(w: Int, h: Int, oldWidth: Int, oldHeight: Int) {
        Logger.info("ScreenTileMapView: onSizeChanged()")
        centerX = w / 2f
        centerY = h / 2f
        centerPoint.set(centerX, centerY)
        viewBBoxRect.right = w.toFloat()
        viewBBoxRect.bottom = h.toFloat()

        setupTileProvider()
    }

    /**
     * Touches flow through a fixed chain: the callback may intercept, then the tap detector, then
     * the gesture handler. An event none of them handles is reported back to the callback.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (callback?.interceptTouchEvent(e) == true) return true

        if (gestureDetector?.onTouchEvent(e) == true)
            return true

        val result = gestureHandler?.onTouchEvent(e) ?: false
        if (!result)
            callback?.onUnhandledTouchEvent(e)

        return result
    }

    /**
     * Only requests a collection; the VM may ignore it.
     */
    override fun freeMemory() {
        System.gc()
    }

    /**
     * Without the matrix, the result is an unrotated, unscaled view pixel. With it, that pixel is
     * mapped through `tileMatrix` to the screen. It returns null while the view has no size.
     */
    override fun latLonToScreen(
        lat: Double,
        lon: Double,
        reuse: PointF,
        usingTransformMatrix: Boolean
    ): PointF? {
        return if (usingTransformMatrix) {
            geoToPixel(lat, lon, reuse)?.let {
                mapPointsWithMatrix(it)
            }
        } else geoToPixel(lat, lon, reuse)
    }

    /**
     * Undoes the map matrix and then converts the view pixel to latitude and longitude. A null
     * `reuse` allocates a new point, and the result is null while the view has no size.
     */
    override fun screenToGeoPoint(x: Float, y: Float, reuse: GeoPoint?): GeoPoint? {
        val tp = reuse ?: GeoPoint()

        val pts = tmpFloats
        pts[0] = x
        pts[1] = y

        invertTiles(pts)

        return geoToPixelForBox(pts[0], pts[1], tp)
    }

    override fun locationToScreen(loc: Location, reuse: PointF): PointF? {
        return latLonToScreen(loc.latitude, loc.longitude, reuse, true)
    }

    /**
     * Keeps the current over-zoom and rotation; nothing is invalidated here.
     */
    fun setBaseScale(scale: Float) {
        baseScale = scale

        synchronized(tileMatrix) {
            val newScale = scale * overZoom
            tileMatrix.setScale(newScale, newScale, centerX, centerY)
            tileMatrix.postRotate(mapRotation, centerX, centerY)
        }
    }

    override fun setDoDraw(doDraw: Boolean) {
        drawPaused = !doDraw
    }

    fun setRotated(rotate: Boolean) {}

    /**
     * Convenience method to set the map center.
     *
     * @param loc the location object to center the map view at
     */
    fun setMapCenter(loc: Location) {
        setCenter(loc.latitude, loc.longitude)
    }

    /**
     * The flag is also stored so that the next provider built by `setupTileProvider` starts in the
     * same mode.
     */
    fun setOffline(offline: Boolean) {
        mapTileProvider?.setOffline(offline)
        this.offline = offline
    }

    /**
     * Swaps the base layer under the instance lock with drawing paused, then restores the previous
     * pause state. Only a different instance cancels and clears the old provider and cleans up the
     * old layer. A change in tile size moves the level so the scale stays close: 256 to 512 gives
     * factor 2, log2 of 1, and one level less, clamped to the layer's minimum.
     */
    @Synchronized
    fun setTiledMapLayer(layer: TiledMapLayer) {
        if (tiledMapLayer != null && tiledMapLayer !== layer) {
            mapTileProvider?.let {
                it.cancelPendingRequests(false)
                it.clear()
            }
            tiledMapLayer?.cleanup()
        }
        val wasPaused = drawPaused
        try {
            drawPaused = true
            tiledMapLayer = layer

            val newTileSize = layer.getTileSize()
            if (newTileSize != tileSize && tileSize > 0) {
                val factor = newTileSize / tileSize.toDouble()
                val steps = MathUtils.log2(factor)
                if (steps < 0) {
                    zoomLevel = min(layer.getMaxZoomLevel().toDouble(), zoomLevel - steps).toInt()
                } else if (steps > 0) {
                    zoomLevel = max(layer.getMinZoomLevel().toDouble(), zoomLevel - steps).toInt()
                }
            }

            tileSize = newTileSize
            tileLayerRenderer?.setTiledMapLayer(layer)

            // Any over-zoom is dropped along with the old layer.
            if (overZoomStep > 0) resetOverZoom()
        } finally {
            drawPaused = wasPaused
        }
    }

    fun setTiledOverlay(layer: TiledMapLayer?) {
        tiledOverlay = layer
        tileLayerRenderer?.setTiledOverlay(layer)
    }

    override fun isOffline(): Boolean {
        return offline
    }

    override fun addOverlay(overlay: MapOverlay) {
        addMapOverlay(overlay, null)
    }

    /**
     * Tiles for a level other than the current one are ignored. Code 3 asks the provider to reload
     * the tile, code 1 schedules a redraw, and any other code does nothing.
     */
    override fun onTileRequestResult(operation: Int, tile: Tile) {
        when (operation) {
            3 -> {
                if (tile.getZoom() == zoomLevel) {
                    mapTileProvider?.let {
                        it.reloadTile(context.applicationContext, tile)
                    }
                }
            }
            1 -> {
                if (tile.getZoom() == zoomLevel) {
                    postInvalidate()
                }
            }
        }
    }

    /**
     * Looks in the map overlays first, where a tile overlay is also unregistered from the
     * renderer, and then in the view overlays. Returns whether either list held the overlay.
     */
    override fun removeOverlay(overlay: MapOverlay): Boolean {
        var removed = false
        if (mapOverlays.contains(overlay)) {
            mapOverlays.remove(overlay)
            if (isTileOverlay(overlay)) {
                tileLayerRenderer?.removeTileOverlay(overlay as TileOverlay)
            }
            removed = true
        } else {
            removed = viewOverlays.remove(overlay)
        }
        return removed
    }

    override fun setMapCenter(loc: GeoPoint) {
        setCenter(loc.getLatitude(), loc.getLongitude())
    }

    /**
     * Inverse of `geoToPixel` without wrapping. View pixel (x, y) becomes a world pixel by adding
     * the world pixel of the view's top-left corner, which is then converted to latitude and
     * longitude. Point (centerX, centerY) gives back the center. With no view size it returns null
     * and leaves `reuse` unchanged.
     */
    private fun geoToPixelForBox(x: Float, y: Float, reuse: GeoPoint): GeoPoint? {
        if (width <= 0 || height <= 0) return null

        val centerPixelX = projection.lonToPixelX(centerLon, zoomLevel, tileSize) - centerX
        val centerPixelY = projection.latToPixelY(centerLat, zoomLevel, tileSize) - centerY
        reuse.set(
            projection.pixelYToLat(
                centerPixelY + y,
                zoomLevel,
                tileSize
            ), projection.pixelXToLon(centerPixelX + x, zoomLevel, tileSize)
        )
        return reuse
    }

    private fun invertTiles(pts: FloatArray) {
        tileMatrixInverseValue.mapPoints(pts)
    }

    /**
     * World pixel of the point minus the world pixel of the view's top-left corner. A point left
     * of the view is moved one world width right if that brings it closer; at zoom 2 with
     * 256-pixel tiles, x = −900 becomes 124. Points right of the view are handled the same way in
     * the other direction. At most one shift is applied.
     */
    private fun geoToPixel(lat: Double, lon: Double, reuse: PointF): PointF? {
        if (width <= 0 || height <= 0) return null

        val centerPixelX = projection.lonToPixelX(centerLon, zoomLevel, tileSize) - centerX
        val centerPixelY = projection.latToPixelY(centerLat, zoomLevel, tileSize) - centerY
        reuse.x =
            (projection.lonToPixelX(lon, zoomLevel, tileSize) - centerPixelX).toFloat()
        reuse.y =
            (projection.latToPixelY(lat, zoomLevel, tileSize) - centerPixelY).toFloat()

        // adjust numbers when tile wraps around the edge
        if (reuse.x < viewBBoxRect.left) {
            // is starting point west of the view's left bound?
            val changeX = (pow2(zoomLevel) * tileSize).toDouble()
            if (abs(reuse.x - viewBBoxRect.left) > abs(reuse.x + changeX - viewBBoxRect.left)) {
                // adjusting x to the right lowers the delta between current x and view's left bound
                reuse.x = (reuse.x + changeX).toFloat()
            }
        } else if (reuse.x > viewBBoxRect.right) {
            // is starting point east of the view's right bound?
            val changeX = (pow2(zoomLevel) * tileSize).toDouble()
            if (abs(reuse.x - viewBBoxRect.right) > abs(reuse.x - changeX - viewBBoxRect.right)) {
                // adjusting x to the left lowers the delta between current x and view's right bound
                reuse.x = (reuse.x - changeX).toFloat()
            }
        }

        return reuse
    }

    /**
     * Rebuilds `tileMatrix` at base scale with rotation and reports factor 1. `invalidate` means
     * it must run on the UI thread.
     */
    fun resetOverZoom() {
        overZoom = 1f
        overZoomStep = 0

        synchronized(tileMatrix) {
            val newScale = baseScale * overZoom
            tileMatrix.setScale(newScale, newScale, centerX, centerY)
            tileMatrix.postRotate(mapRotation, centerX, centerY)
        }

        invalidate()

        callback?.onOverZoomChanged(overZoom)
    }

    /**
     * Stops the provider, then releases the renderer and the layer. The view is not rebuilt
     * afterwards unless the provider is set up again.
     */
    fun release() {
        mapTileProvider?.let {
            it.cancelPendingRequests()
            it.shutdown()
        }
        tileLayerRenderer?.release()
        tiledMapLayer?.cleanup()
    }

    private val center: PointF
        get() = centerPoint

    /**
     * Scans from the layer's maximum level down to 1 and returns the first level where the view's
     * width and height in meters both exceed the given sizes, or −1 if none does. For example, at
     * 2 m per pixel a 1000-pixel view spans 2000 m, which fits a 1500 m box. The method needs a
     * layer, which it dereferences with `!!`.
     */
    fun zoomLevelForSize(widthPixel: Float, heightPixel: Float): Int {
        for (i in tiledMapLayer!!.getMaxZoomLevel() downTo 1) {
            val metersPerPixel =
                projection.getMetersPerPixel(centerLat, i, tileSize, overZoom * baseScale)
            if (width * metersPerPixel > widthPixel && height * metersPerPixel > heightPixel) return i
        }
        // fall back
        return -1
    }

    /**
     * Tile's left edge in view pixels before the map matrix. Tile 10 at 256 pixels with no offset,
     * `centerPixelX` 2700 and `centerX` 540 gives 2560 − 2160 = 400. It relies on `centerPixelX`
     * from the current draw pass.
     */
    private fun tileOffsetX(tileX: Long): Float {
        val xPixelFull = tiledMapLayer?.getPixelOffsetX(zoomLevel) ?: 0
        return (tileX * tileSize + xPixelFull - (centerPixelX - centerX)).toFloat()
    }

    private fun tileOffsetY(tileY: Long): Float {
        val yPixelFull = tiledMapLayer?.getPixelOffsetY(zoomLevel) ?: 0
        return (tileY * tileSize + yPixelFull - (centerPixelY - centerY)).toFloat()
    }

    private val tileMatrixInverseValue: Matrix
        get() {
            tileMatrix.invert(tileMatrixInverse)
            return tileMatrixInverse
        }

    /**
     * Overwrites the given point in place and returns it.
     */
    private fun mapPointsWithMatrix(screenPoint: PointF): PointF {
        tmpFloats[0] = screenPoint.x
        tmpFloats[1] = screenPoint.y
        tileMatrix.mapPoints(tmpFloats)
        screenPoint.x = tmpFloats[0]
        screenPoint.y = tmpFloats[1]
        return screenPoint
    }

    /**
     * The target matrix is the current one shifted so the pivot moves to the view center, then
     * scaled by the factor about that center. Over 350 ms each frame interpolates between the two,
     * writes the result into `tileMatrix` under its lock and invalidates. A pivot at (800, 500)
     * with center (540, 960) shifts by (−260, 460). The listener receives the shift, factor,
     * geographic pivot and target level.
     */
    private fun startZoomAnimation(
        scaleFactor: Float,
        nextZoomLevel: Int,
        pivot: PointF,
        geoStartPoint: GeoPoint?
    ) {
        zoomAnimating = true

        val offsetX = centerX - pivot.x
        val offsetY = centerY - pivot.y

        val animator = ValueAnimator.ofFloat(0f, 1f)

        zoomAnimDstMatrix.reset()

        synchronized(tileMatrix) {
            zoomAnimDstMatrix.set(tileMatrix)
        }

        zoomAnimDstMatrix.postTranslate(offsetX, offsetY)
        zoomAnimDstMatrix.postScale(scaleFactor, scaleFactor, centerX, centerY)

        matrixInterpolation.setMatrices(tileMatrix, zoomAnimDstMatrix)

        animator.duration = 350
        animator.interpolator = AccelerateDecelerateInterpolator()

        animator.addListener(ZoomAnimationListener(this, offsetX, offsetY, scaleFactor, geoStartPoint, nextZoomLevel))
        animator.addUpdateListener { animation ->
            val steps = animation.animatedValue as Float
            matrixInterpolation.interpolate(steps, matrixValues)
            synchronized(tileMatrix) {
                tileMatrix.setValues(matrixValues)
            }

            invalidate()
        }

        animator.start()

        zoomAnimator = animator
    }

    /**
     * Changes the level by one step around a pivot, defaulting to the view center. It returns
     * false without a layer, for a level outside the layer's range, or for an unchanged level. The
     * geographic point under the pivot is captured before the level changes.
     */
    private fun setZoomInternal(
        newZoomLevel: Int,
        pivot: PointF?,
        showAnimation: Boolean
    ): Boolean {
        val tml = tiledMapLayer ?: return false

        val useCenter = pivot ?: center

        if (newZoomLevel < tml.getMinZoomLevel() || newZoomLevel > tml.getMaxZoomLevel())
            return false

        val nextZoomLevel = max(0, min(tml.getMaxZoomLevel(), newZoomLevel))
        val zoomLevelChanged = nextZoomLevel != zoomLevel

        if (zoomLevelChanged) {
            val time = System.currentTimeMillis()
            // A level change less than 350 ms after the previous one is applied directly, without
            // animation.
            val inInterval = time - lastZoomTime < 350

            lastZoomTime = time

            val geoStartPoint = screenToGeoPoint(useCenter.x, useCenter.y, reusableGeoPoint2)

            // the check for the interval is like a small cool-down period
            val animationRunning = zoomAnimator?.isRunning ?: false
            if (showAnimation && !animationRunning && !inInterval) {
                val zoomDelta = nextZoomLevel - zoomLevel
                // One level in means a factor of 2^1 = 2; one level out gives 0.5.
                val scaleFactor = 2.0.pow(zoomDelta.toDouble()).toFloat()
                // launch animation
                startZoomAnimation(scaleFactor, nextZoomLevel, useCenter, geoStartPoint)
                return true
            } else {
                // A running animation is cancelled and `tileMatrix` is reset to base scale with
                // rotation before the level jumps.
                if (animationRunning) {
                    zoomAnimator?.cancel()

                    synchronized(tileMatrix) {
                        tileMatrix.setScale(baseScale, baseScale, centerX, centerY)
                        tileMatrix.postRotate(mapRotation, centerX, centerY)
                    }
                }

                // The point under the pivot becomes the new center, so a zoom around a tapped spot
                // also recenters on it.
                geoStartPoint?.let {
                    centerLat = it.getLatitude()
                    centerLon = it.getLongitude()
                }

                zoomLevel = nextZoomLevel
                invalidate()

                callback?.onZoomChanged(newZoomLevel)

                return true
            }
        } else {
            return false
        }
    }

    /**
     * Needs `ready` and a non-zero size. It rebuilds the tile provider, gesture handler and
     * renderer from scratch, re-registers the layer, the tiled overlay and every tile overlay, and
     * only then publishes the new objects.
     */
    @Synchronized
    private fun setupTileProvider() {
        if (!ready) return // do nothing when the view is not ready yet

        if (width <= 0 || height <= 0) return

        // a basic counting approach to find out which is zoom levels is the needed one to load
        // just a single tile when the view is not scaled
        val maxViewSize = max(width, height)
        // For a 1080×1920 view with 256-pixel tiles, the world is 256, 512 and 1024 pixels wide at
        // levels 0–2, and at level 3 it is 2048 > 1920, so the level is 3. If no level up to 19
        // qualifies, the previous value stays.
        for (i in 0..19) {
            val levelSize = pow2(i) * (tiledMapLayer?.getTileSize() ?: tileSize)
            if (maxViewSize / levelSize < 1) {
                uniqueTileZoomLevel = i
                Logger.info("uniqueTileLevel: $uniqueTileZoomLevel")
                break
            }
        }

        // Whole tiles across and down plus two each; 1080×1920 with 256-pixel tiles gives (4 + 2)
        // × (7 + 2) = 54. The calculation uses the `tileSize` field rather than the layer's size.
        val calcedLen = ((floor((width / tileSize).toDouble()) + 2) * (floor((height / tileSize).toDouble()) + 2)).toInt()

        // The old provider and renderer are shut down before their replacements are created.
        mapTileProvider?.let {
            it.clear()
            it.shutdown()
        }
        tileLayerRenderer?.release()
        val lmapTileProvider = TileProvider(
            TileProvider.TileProviderConfig(
                context,
                calcedLen,
                getFileRoot()!!, cacheDir!!, this
            )
        )
        lmapTileProvider.setOffline(isOffline())

        gestureHandler = GestureHandler(
            context,
            tileListener,
            width,
            height
        )

        val ltileRenderer = TileLayerRenderer(
            lmapTileProvider,
            calcedLen,
            cacheEnabled
        )
        tiledMapLayer?.let { ltileRenderer.setTiledMapLayer(it) }
        ltileRenderer.setTiledOverlay(tiledOverlay)
        synchronized(mapOverlays) {
            for (overlay in mapOverlays) {
                if (isTileOverlay(overlay)) ltileRenderer.addTileOverlay(overlay as TileOverlay)
            }
        }

        tileLayerRenderer = ltileRenderer
        mapTileProvider = lmapTileProvider

        // Fires only when a callback is set, so a later setup can still deliver the notice.
        if (!callbackNotified) {
            callback?.let {
                it.onMapViewReady()
                callbackNotified = true
            }
        }
    }

    /**
     * (360 − h) mod 360: a rotation of 90 gives 270, 0 gives 0 and −90 gives 90.
     */
    private fun normalizeHeading(heading: Float): Float {
        val rotationFix = 360f
        return (rotationFix - heading) % rotationFix
    }

    /**
     * The center tile passes at once. For any other tile, its four view-pixel corners go through
     * the map matrix and are ordered around the view center. The tile counts as visible if either
     * of the first two corners is on screen or the edge between them crosses the screen rectangle.
     */
    private fun isTileVisible(tile_x: Long, tile_y: Long): Boolean {
        if (tile_x == centerTileX && tile_y == centerTileY) {
            // center tile is always visible
            return true
        }
        val tileOffsetX = tileOffsetX(tile_x)
        val tileOffsetY = tileOffsetY(tile_y)
        val tx2 = tileOffsetX + tileSize

        val ty2 = tileOffsetY + tileSize

        corners[0].set(tileOffsetX, tileOffsetY)
        corners[1].set(tx2, tileOffsetY)
        corners[2].set(tx2, ty2)
        corners[3].set(tileOffsetX, ty2)
        tmpCenterPoint.set(centerX, centerY)
        corners.forEach {
            mapPointsWithMatrix(it)
        }
        // orders the points in a given array based on a center parameter
        geometryUtils.orderPoints(corners, tmpCenterPoint)
        return viewBBoxRect.contains(corners[0].x, corners[0].y)
                || viewBBoxRect.contains(corners[1].x, corners[1].y)
                || geometryUtils.lineIntersectsRect(corners[0], corners[1], viewBBoxRect)
    }

    companion object {
        /**
         * Saved-state bits, tested by `hasFlag`.
         */
        private const val SAVED_STATE_FLAG_GESTURE_DETECTOR_ACTIVE = 1

        private const val SAVED_STATE_FLAG_ZOOM_STEPS = 16

        private const val SAVED_STATE_FLAG_TILE_LAYER_INV = 8

        /**
         * Edge codes returned by `clipEdge` and passed back to it as the edge to skip.
         */
        private const val CLIP_EDGE_TOP = 0x8

        private const val CLIP_EDGE_BOTTOM = 0x4

        private const val CLIP_EDGE_LEFT = 0x1

        private const val CLIP_EDGE_RIGHT = 0x2

        /**
         * Bitwise test: flags 24 (16 | 8) contain 16 and 8 but not 1.
         */
        private fun hasFlag(flags: Int, checkFlag: Int): Boolean {
            return flags and checkFlag > 0
        }
    }

    /**
     * Runs after every property initializer above, since it comes last in the class, so the
     * paints, lists and scratch points already exist.
     */
    init {
        for (i in 0 until 4) {
            corners[i] = PointF()
        }
        val res: Resources = ctx.resources
        res.getDimensionPixelSize(Dimens.viewPaddingSize)
        res.getDimensionPixelSize(Dimens.viewMarginSize)
    }
}
