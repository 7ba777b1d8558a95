/*
 * Holds an ordered list of geo points that forms either an open path or a closed area, draws it on
 * the map, and lets the user add, drag, nudge and retype it. Every change goes through a command
 * on an undo/redo stack. draw projects each point to the screen into xs and ys, offsets the point
 * being dragged and stores its geo position in dragPoint; the distance labels and point markers
 * then read those arrays in the same pass. selectAt starts a drag, handleTouch tracks the offset
 * while the finger moves and commits a MovePointCommand when it lifts. Commands reach the map
 * through callback, so callback must be set before any command runs.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.OverlayPaints
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.VerticalAlign
import model.BoundingBox
import model.GeoPoint
import geo.ScreenPoint
import model.Shape
import app.overlay.Overlay
import app.geo.AbstractTask
import app.geo.AreaCalculator
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.GeoMath
import app.geo.GeometryUtils
import util.LineMath
import app.geo.Logger
import app.geo.UndoRedoStack
import java.util.Collections

/**
 * Overlay to edit a path (line string) or a polygon.
 */
class PathAreaEditOverlay(ctx: Context, view: ImageView?) : BaseOverlay(ctx, view) {

    /**
     * A distance label placed at a screen position.
     */
    class LabelEntry(private var screenX:Float, private var screenY:Float,
                     private var distance:Double, private val label: TextLabel) {

        /**
         * Copies x and y out of the ScreenPoint, so callers can pass a reused scratch point such
         * as midPoint.
         */
        constructor(p: ScreenPoint, d: Double, slb: TextLabel) : this(p.x, p.y, d, slb)

        fun draw(canvas: Canvas) {
            label.draw(canvas, screenX , screenY)
        }
    }

    /**
     * The points of the current path/area.
     */
    val points = ArrayList<GeoPoint>()

    /**
     * Screen coordinates of each point from the latest draw, indexed like points. draw writes one
     * entry per point, so both arrays must hold at least points.size entries;
     * AddPointCommand.execute reallocates them on each add.
     */
    private var xs = FloatArray(1)
    private var ys = FloatArray(1)

    private val lineColor = ContextCompat.getColor(ctx, R.color.editPoint)
    private val pointColor = ContextCompat.getColor(ctx, R.color.editPointSelected)

    private val outlinePaint: Paint = OverlayPaints.outlinePaint(ctx)
    private val linePaint: Paint = OverlayPaints.linePaint(ctx)
    private val fillPaint: Paint = OverlayPaints.fillPaint(ctx)

    private val pointPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = lineColor
        strokeWidth = ctx.resources.getDimension(R.dimen.pointStrokeWidth)
    }

    /**
     * Wider than pointPaint by outlineExtraWidth and drawn first, so a black rim shows around the
     * coloured circle.
     */
    private val pointOutlinePaint = Paint(pointPaint).apply {
        color = Color.BLACK
        strokeWidth = pointPaint.strokeWidth + ctx.resources.getDimension(R.dimen.outlineExtraWidth)
    }

    private val selectedPointPaint = Paint(pointPaint).apply {
        color = pointColor
        strokeWidth = ctx.resources.getDimension(R.dimen.selectedPointStrokeWidth)
    }

    private val selectedPointOutlinePaint = Paint(selectedPointPaint).apply {
        color = Color.BLACK
        strokeWidth = selectedPointPaint.strokeWidth + ctx.resources.getDimension(R.dimen.outlineExtraWidth)
    }

    private val screenPoint = ScreenPoint()
    private val pointRadius = ctx.resources.getDimension(R.dimen.pointRadius)

    /**
     * Half the side of the square hit box that selectAt puts around each point.
     */
    private val touchSlop = ctx.resources.getDimensionPixelSize(R.dimen.overlayPadding)

    /**
     * The type: path / area
     */
    var type = Shape.DownloadListener.PATH

    /**
     * The callback field.
     */
    var callback: MapCallback?= null

    /**
     * Command and redo stack.
     */
    val history = UndoRedoStack(ctx.getString(R.string.undo), ctx.getString(R.string.redo))
    val canUndo get() = history.canUndo()
    val canRedo get() = history.canRedo()

    val isEditing get() = history.undo()

    private val path = Path()

    private val pointFilter = BoundingBox()
    private val touchGeoPoint = GeoPoint()
    private val distanceComparator = CompareByDistance()

    /**
     * Index of the point being dragged, or -1 when no drag is active; handleTouch ignores events
     * while it is -1, and draw offsets only this point.
     */
    private var selectedIndex = -1

    /**
     * Live geo position of the dragged point with the drag offset applied. getPoint substitutes it
     * for the stored point so that segment distances follow the drag.
     */
    private val dragPoint = GeoPoint()

    /**
     * Index of the highlighted point, drawn with the selected paints and moved by
     * nudgeFocusedPoint; -1 means none.
     */
    var focusedIndex = -1
        private set

    private val measurer = AreaCalculator()
    private val distanceCalc = GeoDistance()
    private val geometryUtils = GeometryUtils()

    private val midPoint = ScreenPoint()

    private val labelColor = ContextCompat.getColor(ctx, R.color.distanceLabel)
    private val labelBgColor = Color.WHITE

    private val minLabelSpacing = ctx.resources.getDimension(R.dimen.minLabelSpacing)

    private val totalLabel = TextLabel(ctx, "", ctx.resources.getDimension(R.dimen.coordLabelTextSize),
        ContextCompat.getColor(ctx, R.color.coordLabelBackground),
        ContextCompat.getColor(ctx, R.color.coordLabelText),
        HorizontalAlign.LEFT, VerticalAlign.CENTER)
    private val totalLabelY = ctx.resources.getDimension(R.dimen.coordLabelTop)
    private val totalLabelMarginRight = ctx.resources.getDimension(R.dimen.overlayPadding)

    private val totalFormatter = CoordFormatProvider.createFromDefaultPrefs(ctx)

    private var dragging = false

    private val distanceFormatter = DistanceFormatter()

    private val labels = mutableListOf<LabelEntry>()

    private val lineBuffer = LineMath.Buffer()

    private val tmpGeoPoint = GeoPoint()

    /**
     * Touch position where the current drag started, in whole pixels.
     */
    private var downX = 0
    private var downY = 0

    /**
     * Pixel offset of the current touch from downX/downY, added to the selected point's
     * projection; for example, down at (100,200) and move to (130,190) gives (30,-10).
     */
    private var dragDeltaX = 0
    private var dragDeltaY = 0

    /**
     * Creates a distance label at the given screen position.
     *
     * @param d1 The distance.
     */
    private fun createLabel(e2: ScreenPoint, d1: Double): LabelEntry {
        // The metre value is converted to display units by DistanceUnits and then formatted for
        // the context.
        val s = DistanceUnits.convert(d1, null, distanceFormatter).format(getContext())
        return LabelEntry(e2, d1, TextLabel(getContext(), s, getContext().resources.getDimension(R.dimen.distanceLabelTextSize), labelBgColor, labelColor).apply {
            textPaint.typeface = Typeface.DEFAULT_BOLD
        })
    }

    /**
     * Draw the coordinate of the currently dragged point.
     *
     * @param canvas The canvas.
     */
    private fun drawTotalLabel(canvas: Canvas, mapView: AtlasMapView) {
        totalLabel.setText(totalFormatter.formatCoordinate(dragPoint))
        totalLabel.draw(canvas, (mapView as View).width - totalLabelMarginRight, totalLabelY)
    }

    /**
     * Draw all the label of the path.
     *
     * @param canvas The canvas
     * @param mapView The map view.
     * @param matrix The matrix
     */
    private fun drawLabels(canvas: Canvas, mapView: AtlasMapView, matrix: Matrix?) {

        // With fewer than two points there is no segment to label.
        if (points.size < 2) {
            return
        }
        // e2 carries the previous point's screen position from one iteration to the next.
        val e2 = ScreenPoint()

        // Labels are rebuilt from scratch on every draw.
        labels.clear()

        var lastPt: GeoPoint? = null

        for ((i, b1) in points.withIndex()) {
            val b3 = getPoint(i)
            screenPoint.set(xs[i], ys[i])
            if (lastPt != null) {
                // Only segments longer on screen than minLabelSpacing get a label, placed at their
                // screen midpoint. The distance uses getPoint, so a segment touching the dragged
                // point shows its live length.
                if (geometryUtils.distance(e2, screenPoint) > minLabelSpacing) {
                    val g1 = distanceCalc.distanceBetweenPoints(lastPt, b3)
                    val e4 = geometryUtils.interpolate(e2, screenPoint, 0.5f, midPoint)
                    labels.add(createLabel(e4, g1))
                }
            }
            e2.set(screenPoint)
            lastPt = b3
        }

        // For an area, the closing segment runs from the last point (still in e2 after the loop)
        // back to the first.
        if (type == Shape.DownloadListener.AREA && points.size > 2) {

            val b1 = getPoint(0)
            val b3 = getPoint(points.lastIndex)

            screenPoint.set(xs[0], ys[0])
            if (geometryUtils.distance(e2, screenPoint) > minLabelSpacing) {
                val g1 = distanceCalc.distanceBetweenPoints(b3, b1)
                val e4 = geometryUtils.interpolate(e2, screenPoint, 0.5f, midPoint)
                labels.add(createLabel(e4, g1))
            }
        }
        Logger.info(labels.size.toString() + " cached labels")
        // Iterates over a copy of the list rather than the list itself.
        labels.toList().forEach {
            it.draw(canvas)
        }
    }

    /**
     * The thicker outline circle goes first and the coloured circle on top, then a centre dot.
     */
    private fun drawPoint(canvas: Canvas, x: Float, y: Float, selected: Boolean) {
        canvas.drawCircle(x, y, pointRadius, if (selected) selectedPointOutlinePaint else pointOutlinePaint)
        canvas.drawCircle(x, y, pointRadius, if (selected) selectedPointPaint else pointPaint)
        canvas.drawPoint(x, y, pointOutlinePaint)
    }

    private fun getPoint(i: Int): GeoPoint {
        // Returns the live drag position instead of the stored point while index i is being
        // dragged.
        return if (selectedIndex == i) dragPoint else points[i]
    }

    /**
     * @param reuse The measurement to use (and reuse).
     */
    fun measure(reuse: PathAreaEditOverlay.Measurement): PathAreaEditOverlay.Measurement {
        // Fills the caller's object instead of allocating one. A path needs at least two points
        // for a length; an area needs three for area and perimeter. Otherwise both values are 0,
        // for example an area with two points.
        val size = points.size
        when (type) {
            Shape.DownloadListener.PATH -> {
                reuse.type = Shape.DownloadListener.PATH
                reuse.length = if (size >= 2) GeoMath.pathLength(points) else 0.0
                reuse.area = 0.0
            }
            Shape.DownloadListener.AREA -> {
                reuse.type = Shape.DownloadListener.AREA
                if (size >= 3) {
                    reuse.area = measurer.area(points)
                    reuse.length = measurer.perimeter(points)
                } else {
                    reuse.area = 0.0
                    reuse.length = reuse.area
                }
            }
        }
        return reuse
    }

    /**
     * Measurement result.
     */
    class Measurement {
        var type = Shape.DownloadListener.PATH
        var length = 0.0
        var area = 0.0
    }

    /**
     * @param ctx The app context.
     * @return The name of the download type.
     */
    fun getTypeName(ctx: Context): String {
        return when(type) {
            Shape.DownloadListener.PATH -> ctx.getString(R.string.path)
            Shape.DownloadListener.AREA -> ctx.getString(R.string.area)
        }
    }

    /**
     * Adds a point to the overlay.
     */
    fun setPoints(mapView: AtlasMapView, gp: GeoPoint) {
        // Adds the point through the history so it can be undone, then focuses the list index
        // where it landed.
        history.execute(AddPointCommand(mapView, gp))
        focusedIndex = points.indexOf(gp)
    }

    /**
     * Changes path/area and takes care of the history step.
     */
    fun changeType(mapView: AtlasMapView, newType: Shape.DownloadListener) {
        history.execute(ChangeTypeCommand(mapView, newType))
    }

    /**
     * The base class for all commands used.
     */
    private abstract inner class EditCommand(mapView: AtlasMapView) : AbstractTask() {

        private val tmpPoint = ScreenPoint()
        /**
         * Visible band used by centerOnIfOffscreen: the full view width with 64 px cut off at the
         * top and bottom, fixed at the view size when the command is created.
         */
        private val bounds = RectF(0f, 64f, (mapView as View).width.toFloat(), ((mapView as View).height - 64).toFloat())

        /**
         * Center to the coords if they are not inside a defined area.
         */
        protected fun centerOnIfOffscreen(gPoint: GeoPoint) {
            // Recentres only when the projected point falls outside bounds, so points already in
            // view do not move the map.
            val x = getMapView()
            x.projectToScreen(gPoint, tmpPoint)
            if (!bounds.contains(tmpPoint.x, tmpPoint.y)) {
                x.setMapCenter(gPoint)
            }
        }

        protected fun getMapView(): AtlasMapView {
            // Every command reaches the map through callback, not through the constructor
            // argument, so running a command without a callback throws.
            if (callback == null) {
                throw IllegalStateException("No callback set!!")
            }
            return callback!!.getOverlay()
        }

        protected fun refreshMap() {
            getMapView().redraw()
        }
    }

    private inner class ChangeTypeCommand(mapView: AtlasMapView, private val newType: Shape.DownloadListener) : EditCommand(mapView) {

        /**
         * Captured when changeType creates the command, before execute, so cancel restores the
         * type that was active at that moment.
         */
        private val oldType = type

        override fun execute() {
            type = newType
            refreshMap()

            callback?.setDownloadListener(type)
        }

        override fun cancel() {
            type = oldType
            refreshMap()

            callback?.setDownloadListener(type)
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.changeType)
        }

    }

    private inner class AddPointCommand(mapView: AtlasMapView, private val point: GeoPoint) : EditCommand(mapView) {

        /**
         * Appends the point, brings it into view and clears the focus before redrawing.
         */
        override fun run() {
            points.add(point)
            centerOnIfOffscreen(point)
            focusedIndex = -1

            refreshMap()
        }

        /**
         * Appends under the lock on points and resizes xs/ys to the new count; the next draw
         * refills them.
         */
        override fun execute() {
            synchronized(points) {
                points.add(point)
                val size = points.size
                xs = FloatArray(size)
                ys = FloatArray(size)
            }
            refreshMap()
        }

        override fun cancel() {
            // size is read before removal. When the removed point was the last one, points[size -
            // 2] is the new last point; for example, with 3 points, index 1 is brought into view.
            var size = points.size
            synchronized(points) {
                points.remove(point)
            }
            if (size > 1) {
                size -= 2
                centerOnIfOffscreen(points[size])
            }

            focusedIndex = -1

            refreshMap()
        }
    }

    private inner class MovePointCommand(mapView: AtlasMapView, private val index: Int, private val point: GeoPoint)
        : EditCommand(mapView) {

        private lateinit var movedPoint: GeoPoint

        /**
         * Replaces the entry at index by inserting the new point and then removing the shifted old
         * one, which is kept for cancel; for example, [A,B,C] with index 1 and P becomes [A,P,B,C]
         * and then [A,P,C].
         */
        override fun execute() {
            points.add(index, point)
            movedPoint = points.removeAt(index + 1)
            refreshMap()
        }

        /**
         * Reverses execute by swapping the saved point back into the same index.
         */
        override fun cancel() {
            points.add(index, movedPoint)
            points.removeAt(index + 1)
            refreshMap()
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.movePoint)
        }
    }

    override fun getName(ctx: Context): String {
        return ctx.getString(R.string.overlayName)
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: Overlay.DrawTarget, matrix: Matrix?) {

        // With no points there is nothing to project or draw.
        if (points.size < 1) {
            return
        }
        val size = points.size
        var b1: GeoPoint
        var b3 = points[0]
        // The first point is handled before the loop because it starts the path with moveTo; if it
        // is being dragged, its offset position is converted back into dragPoint.
        projectPoint(mapView, b3, matrix, screenPoint)
        if (selectedIndex == 0) {
            screenPoint.x += dragDeltaX
            screenPoint.y += dragDeltaY
            mapView.screenToWorld(screenPoint.x, screenPoint.y, dragPoint)
        }
        xs[0] = screenPoint.x
        ys[0] = screenPoint.y

        if (size > 1) {
            path.reset()
            path.moveTo(screenPoint.x, screenPoint.y)
            var i = 1
            while (i < size) {
                b1 = points[i]

                projectPoint(mapView, b1, matrix, screenPoint)
                if (selectedIndex == i) {
                    screenPoint.x += dragDeltaX
                    screenPoint.y += dragDeltaY
                    mapView.screenToWorld(screenPoint.x, screenPoint.y, dragPoint)
                    drawTotalLabel(canvas, mapView)
                }
                path.lineTo(screenPoint.x, screenPoint.y)
                xs[i] = screenPoint.x
                ys[i] = screenPoint.y
                i++
            }

            // An area is closed and filled before the strokes, so the lines sit on top of the
            // fill.
            if (type == Shape.DownloadListener.AREA) {
                path.close()
                canvas.drawPath(path, fillPaint)
            }

            // The outline paint is stroked first and the line paint over it along the same path.
            canvas.drawPath(path, outlinePaint)
            canvas.drawPath(path, linePaint)

        }
        // Distance labels are drawn only when the target is the MapView.
        if (drawTarget == Overlay.DrawTarget.MapView) {
            drawLabels(canvas, mapView, matrix)
        }
        // Markers come last, so they sit above the path and the labels; they use the xs/ys filled
        // above.
        var i = 0
        while (i < size) {
            drawPoint(canvas, xs[i], ys[i], i == focusedIndex)
            i++
        }
    }

    fun nudgeFocusedPoint(mapView: AtlasMapView, dx: Float, dy: Float) {
        // Acts only when a point is focused and its index still lies inside the list.
        if (focusedIndex != -1 && focusedIndex <= points.size - 1) {
            val b = points[focusedIndex]
            val e2 = ScreenPoint()
            mapView.projectToScreen(b, e2)
            // Shifts the point's projection by dx,dy pixels, converts it back to a geo point
            // carrying the old point's attributes, and commits it through the history so the move
            // can be undone.
            mapView.screenToWorld(e2.x + dx, e2.y + dy, null)?.let { b1 ->
                b1.copyAttributesFrom(b)
                history.execute(MovePointCommand(mapView, focusedIndex, b1))
            }
        }
    }

    /**
     * Select a point defined by the screen coordinates.
     *
     * @param x The x screen coordinate
     * @param y The y screen coordinate
     * @param mapView The mapview used.
     * @return True if a point is selected else false.
     */
    fun selectAt(x: Float, y: Float, mapView: AtlasMapView): Boolean {
        if (points.isEmpty()) return false

        // Only points inside the visible bounding box are hit-tested.
        mapView.fillVisibleBoundingBox(pointFilter)
        val visiblePoints = ArrayList<GeoPoint>()

        for (b in points) {
            if (pointFilter.contains(b)) {
                visiblePoints.add(b)
            }
        }

        mapView.screenToWorld(x, y, touchGeoPoint)
        distanceComparator.latitude = touchGeoPoint.latitude
        distanceComparator.longitude = touchGeoPoint.longitude
        // Candidates are sorted by distance to the touch, so the nearest one wins when several hit
        // boxes overlap.
        Collections.sort(visiblePoints, distanceComparator)

        for (b1 in visiblePoints) {
            mapView.projectToScreen(b1, screenPoint)
            // A zero-size rectangle inset by -touchSlop becomes a square of side 2·touchSlop; with
            // touchSlop 24, a point at (100,100) accepts touches with x and y in 76..124.
            val f5 = RectF(screenPoint.x, screenPoint.y, screenPoint.x, screenPoint.y)
            f5.inset(-touchSlop.toFloat(), -touchSlop.toFloat())
            if (f5.contains(x, y)) {
                // indexOf gives the first matching entry in points. The touch position is stored
                // as the drag origin, and the hit point also becomes the focused one.
                selectedIndex = points.indexOf(b1)
                downX = x.toInt()
                downY = y.toInt()
                focusedIndex = selectedIndex
                dragging = true
                notifyDragging(true)

                moveDragPoint(mapView, downX, downY)

                mapView.invalidate()
                return true
            }
        }
        // A miss leaves no point selected, so handleTouch ignores the gesture.
        selectedIndex = -1
        return false
    }

    /**
     * Handles touch events to move some points around.
     */
    fun handleTouch(event: MotionEvent, mapView: AtlasMapView): Boolean {

        // Touches belong to this overlay only while a point is being dragged.
        if (selectedIndex == -1) {
            return false
        }
        val action = event.action
        when (action) {
            MotionEvent.ACTION_UP -> {
                // On release, the stored point is reprojected, shifted by the final offset and
                // converted back to a geo point that keeps the original's attributes.
                val b = points[selectedIndex]
                val e2 = ScreenPoint()
                mapView.projectToScreen(b, e2)
                e2.x += dragDeltaX
                e2.y += dragDeltaY
                mapView.screenToWorld(e2.x, e2.y, null)?.let { b1 ->
                    b1.copyAttributesFrom(b)

                    // The drag state is cleared before the command runs, so its redraw no longer
                    // adds an offset. If screenToWorld yields null, nothing is reset and the drag
                    // stays active.
                    val i2 = selectedIndex
                    selectedIndex = -1
                    dragDeltaY = 0
                    dragDeltaX = 0
                    downY = 0
                    downX = 0
                    focusedIndex = i2
                    history.execute(MovePointCommand(mapView, i2, b1))

                    dragging = false
                    notifyDragging(false)
                }
            }
            MotionEvent.ACTION_DOWN -> {
                // ignore
            }
            MotionEvent.ACTION_MOVE -> {

                // The offset is always measured from the drag origin, not from the previous move
                // event.
                dragDeltaX = event.x.toInt() - downX
                dragDeltaY = event.y.toInt() - downY
                mapView.invalidate()
                moveDragPoint(mapView, downX + dragDeltaX, downY + dragDeltaY)
            }
            else -> return false
        }

        return true
    }

    fun redoAvailable() = history.redo()

}
