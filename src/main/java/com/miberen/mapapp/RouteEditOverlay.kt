/*
 * Holds an editable list of route points, draws them over the map and routes every edit through an
 * undo/redo stack. Taps append points, and a hit test then a drag gesture moves a point. Each
 * change is wrapped in a MapEditAction subclass and run by the undo stack, which keeps the point
 * list and the route length in step. Drawing projects each point to the screen and draws lines,
 * circles and numbered labels. A drag offset is added to the selected point until the drag ends.
 * An optional cluster list can take the place of the route lines once its clusters are ready.
 * Actions get the map view through the callback, so setCallback must be called before any edit
 * runs.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.geo.AbstractTask
import app.geo.GeoDistance
import app.geo.GeoMath
import app.geo.GeometryUtils
import app.geo.Task
import app.geo.UndoRedoStack
import app.geo.ZoomClusters
import app.imagegrid.StyleSelector
import app.overlay.Overlay
import com.miberen.mapapp.ui.LabelUtils
import com.miberen.mapapp.ui.TextLabel
import app.model.Bearing
import model.BoundingBox
import model.GeoPoint
import geo.ScreenPoint
import java.util.Collections

/**
 * Route editing overlay.
 */
class RouteEditOverlay(
    ctx: Context,
    routeColor: Int,
    routeWidth: Float,
    view: ImageView?,
    private val editable: Boolean
) :
    BaseOverlay(ctx, view), ZoomClusters.ClusterCallback {

    private val normalPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = ctx.resources.getDimension(R.dimen.strokeWidth)
        color = ContextCompat.getColor(ctx, R.color.normalPaintColor)
    }
    /**
     * Copies normalPaint, so it keeps the stroke style and only the width and colour change;
     * drawPoints uses it as the label stroke of the highlighted point.
     */
    private val selectedPaint = Paint(normalPaint).apply {
        strokeWidth = ctx.resources.getDimension(R.dimen.outlineWidth)
        color = Color.WHITE
    }

    private val labelPaint = TextPaint().apply {
        textSize = ctx.resources.getDimension(R.dimen.labelTextSize)
        isAntiAlias = true
    }

    private val textCache = GeometryUtils()
    private val labelColor = 0x88505BDA.toInt()

    /**
     * MapEditAction reads the map view only through this provider, at the time an action runs, not
     * from the view passed to its constructor.
     */
    interface MapViewProvider {
        fun getMapView(): AtlasMapView
    }

    private var callback: MapViewProvider? = null

    fun setCallback(cb: MapViewProvider) {
        callback = cb
    }

    /**
     * The points of the edit route.
     */
    val points = ArrayList<GeoPoint>()

    /**
     * Set by setRoute only; -1 until a route has been loaded.
     */
    private var routeId = -1L

    /**
     * The length of the edit route.
     */
    var routeLength = 0.0
        private set

    private val tmpP = ScreenPoint()
    private val tmpGP = GeoPoint()
    private val labelLayout = StyleSelector()

    /**
     * Index into points of the point being dragged, or -1 when there is no drag. It is set by
     * selectPointAt and cleared on ACTION_UP.
     */
    private var selectedIndex = -1
    /**
     * Kept after a drag ends, so the moved point stays highlighted; it is compared by equality in
     * drawPoints and checked against points in deleteSelected and hasSelection.
     */
    private var selectedPoint: GeoPoint? = null
    private val boundingBox = BoundingBox()
    /**
     * Turned off by onReady once the cluster layer is ready, and back on only when
     * setPdgList(null) drops the list.
     */
    private var drawLines = true

    private var mapView: AtlasMapView? = null

    private val helper = GeoMath()

    private val undoManager = UndoRedoStack(
        ctx.getString(R.string.undoLabel),
        ctx.getString(R.string.redoLabel)
    )

    private var hasPdgList = false

    private val pdgLayer = ZoomClusters()
    private var pdgList: List<GeoPoint>? = null
    private val distanceCalc = GeoDistance()

    /**
     * Set the route.
     * @param points the points used for drawing the route.
     * @param routeId the ID of the route.
     */
    fun setRoute(points: ArrayList<GeoPoint>, routeId: Long) {
        // The list is cleared and refilled in place rather than replaced, so the same list object
        // is kept; the length is recomputed from the new points.
        synchronized(this.points) {
            this.points.clear()
            this.points.addAll(points)
            this.routeId = routeId
            this.routeLength = GeoMath.pathLength(points)
        }
    }

    /**
     * Set the list of points to load as PDG and display on the map.
     * @param newPdgList the list of points to load as PDG and display on the map - if null the current list
     * is dropped and the route lines are drawn again.
     */
    fun setPdgList(newPdgList: List<GeoPoint>?) {
        if (newPdgList != null) {
            // Passes this overlay as the callback, so onReady runs when the clusters are loaded;
            // hasPdgList is set right away, but draw also waits for pdgLayer.ready.
            pdgLayer.loadPoints(newPdgList, this)
            this.pdgList = newPdgList
            hasPdgList = true
        } else {
            this.pdgList = null
            this.hasPdgList = false
            drawLines = true
        }
    }

    /**
     * Called by the cluster layer once loading is done: route lines are hidden from then on and
     * the map is redrawn through the last view seen by draw.
     */
    override fun onReady(pdg: ZoomClusters) {
        drawLines = false
        mapView?.reset2()
    }

    private val tmpP2 = ScreenPoint()
    private val tmpGP2 = Bearing()

    override fun draw(
        canvas: Canvas,
        mapView: AtlasMapView,
        drawTarget: Overlay.DrawTarget,
        pPanOffset: Matrix?
    ) {

        // Stored so that onReady can trigger a redraw later; it stays null until the first draw.
        this.mapView = mapView

        // An empty route draws nothing, not even a loaded cluster list.
        if (points.isEmpty()) {
            return
        }

        mapView.fillVisibleBoundingBox(boundingBox)

        if (drawLines) {
            drawRouteLines(canvas, mapView, boundingBox, pPanOffset)
        }

        if (hasPdgList && pdgLayer.ready) {
            // The cluster list is picked for the current zoom and base scale and drawn with the
            // same route paints, outline first.
            textCache.drawClusters(
                canvas,
                mapView,
                boundingBox,
                pdgLayer.listForZoom(mapView.getZoomLevelAdjustedToESPGS3857(), mapView.getBaseScale()),
                routePaint,
                routePaintOutline
            )
        }

        drawPoints(canvas, mapView, pPanOffset)
    }

    private val tmpP3 = ScreenPoint()

    override fun drawPreview(canvas: Canvas) {
        val w = canvas.width
        val h = canvas.height
        val wHalf = w / 2f
        val hHalf = h / 2f

        // Worked example on a 200x100 canvas with pointRadius 10: len = min(100, 50) / 8 = 6.25,
        // pad = 16.25, so the diagonal runs from (16.25, 83.75) to (183.75, 16.25).
        val len = Math.min(wHalf, hHalf) / 8f
        val pad = pointRadius + len

        val startX = pad
        val stopX = w - pad
        val startY = h - pad
        val stopY = pad

        canvas.drawLine(startX, startY, stopX, stopY, routePaintOutline)
        canvas.drawLine(startX, startY, stopX, stopY, routePaint)

        // The end circles are skipped when the canvas is too small, e.g. pointRadius 10 needs both
        // sides over 40.
        if (pointRadius * 4 < Math.min(w, h)) {
            drawPointCircle(canvas, startX, startY, pointRadius)
            drawPointCircle(canvas, stopX, stopY, pointRadius)
        }
    }

    /*------------------ Overlay methods ends here --------------------------------------------*/

    /**
     * Add the point to the route.
     */
    fun addPoint(mapView: AtlasMapView, gp: GeoPoint) {
        executeAction(AddPointAction(mapView, gp))
    }

    fun clearRoute(mapView: AtlasMapView) {
        executeAction(ClearRouteAction(mapView))
    }

    fun deleteSelected(mapView: AtlasMapView): Boolean {
        val selectedPoint = this.selectedPoint
        // Only a selection that is still in the list can be deleted, so a point removed by an
        // earlier undo returns false.
        if (selectedPoint != null && points.contains(selectedPoint)) {
            executeAction(DeletePointAction(mapView, selectedPoint))
            return true
        }
        return false
    }


    val canUndo: Boolean
        get() = undoManager.canUndo()
    val canRedo: Boolean
        get() = undoManager.canRedo()
    val pointCount: Int
        get() = points.size
    val hasSelection: Boolean
        get() = selectedPoint?.let { points.contains(it) } ?: false

    val hasPendingAction: Boolean
        get() = undoManager.hasOperations()

    val isLocked: Boolean
        get() = undoManager.redo()

    val isRecording: Boolean
        get() = undoManager.undo()

    fun optimizeRoute(mapView: AtlasMapView) {
        executeAction(OptimizeRouteAction(mapView))
    }

    fun onTap(event: MotionEvent, mapView: AtlasMapView): Boolean {
        // A non-editable overlay leaves the tap to other handlers; an editable one consumes it
        // even when the screen position has no world point.
        if (!editable) return false

        val p = mapView.screenToWorld(event.x, event.y, null)
        if (p != null) {
            executeAction(AddPointAction(mapView, p))
        }
        return true
    }

    fun selectPointAt(x: Float, y: Float, mapView: AtlasMapView): Boolean {
        if (!editable || points.isEmpty()) {
            return false
        }

        // Only points inside the visible bounding box are tested, so off-screen points are never
        // picked.
        mapView.fillVisibleBoundingBox(boundingBox)

        val visiblePoints = ArrayList<GeoPoint>()
        points.forEach {
            if (boundingBox.contains(it)) {
                visiblePoints.add(it)
            }
        }

        mapView.screenToWorld(x, y, tmpGP)

        // Sorting by distance to the touch's world position means that, when several points lie
        // within the slop, the nearest one wins.
        distanceComparator.latitude = tmpGP.latitude
        distanceComparator.longitude = tmpGP.longitude
        Collections.sort(visiblePoints, distanceComparator)

        for (p in visiblePoints) {
            mapView.projectToScreen(p, tmpP)
            // A zero-size rect inset by -touchSlop becomes a square of twice the slop around the
            // point, e.g. touchSlop 24 gives a 48x48 hit area.
            val rect = RectF(tmpP.x, tmpP.y, tmpP.x, tmpP.y)
            rect.inset(-touchSlop.toFloat(), -touchSlop.toFloat())
            if (rect.contains(x, y)) {
                // Records the drag start and the selection; draw then offsets the point at
                // selectedIndex by dragDeltaX/Y until the drag ends.
                selectedIndex = points.indexOf(p)
                downX = x.toInt()
                downY = y.toInt()
                selectedPoint = p
                dragging = true
                setDragMode(true)
                updateDragPosition(mapView, downX, downY)
                mapView.invalidate()
                return true
            }
        }
        // A miss clears the drag index but keeps selectedPoint, so an earlier highlight stays.
        selectedIndex = -1
        return false
    }

    /**
     * Handle the touch events to allow dragging points of the route.
     *
     * @param event the touch event.
     * @param mapView the map view.
     * @return `true` the event was consumed - `false` otherwise.
     */
    fun onDragTouch(event: MotionEvent, mapView: AtlasMapView): Boolean {
        // Only a drag started by a successful selectPointAt is handled here.
        if (!editable || selectedIndex == -1) {
            return false
        }

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {}

            MotionEvent.ACTION_MOVE -> {
                // The delta is always measured from the original down position, not from the last
                // move event, so it accumulates over the whole gesture.
                dragDeltaX = event.x.toInt() - downX
                dragDeltaY = event.y.toInt() - downY

                mapView.invalidate()
                updateDragPosition(mapView, downX + dragDeltaX, downY + dragDeltaY)
            }

            MotionEvent.ACTION_UP -> {
                // The new position is the old point's screen position plus the drag delta, mapped
                // back to world coordinates.
                val oldPoint = points[selectedIndex]
                val pt = ScreenPoint()
                mapView.projectToScreen(oldPoint, pt)
                pt.x = pt.x + dragDeltaX
                pt.y = pt.y + dragDeltaY

                val newPointPos = mapView.screenToWorld(pt.x, pt.y, null)
                if (newPointPos != null) {
                    // Carries the old point's attributes, such as its label, over to the new
                    // position.
                    newPointPos.copyAttributesFrom(oldPoint)
                    val movedIndex = selectedIndex
                    // The drag state is reset before the action runs, so the redraw it triggers
                    // does not add the old delta on top of the moved point.
                    selectedIndex = -1
                    dragDeltaX = 0
                    dragDeltaY = 0
                    downX = 0
                    downY = 0
                    // The new point becomes the selection, so drawPoints keeps highlighting it
                    // after the move.
                    selectedPoint = newPointPos

                    executeAction(MovePointAction(mapView, movedIndex, newPointPos))
                    dragging = false
                    setDragMode(false)
                }
            }

            else -> return false
        }

        return true
    }

    private val strokeColor: Int
    private val selectedStrokeColor: Int
    private val pointRadius: Float
    private val labelGap: Float
    private val touchSlop: Int
    private val labelMaxWidth: Float
    private val outlineWidth: Float

    /**
     * Property initialisers and this block run in declaration order, so the paints declared below
     * can read strokeColor and outlineWidth set here.
     */
    init {

        val appCtx = ctx.applicationContext
        attachContext(appCtx)

        strokeColor = ContextCompat.getColor(ctx, R.color.strokeColor)
        selectedStrokeColor =
            ContextCompat.getColor(ctx, R.color.selectedStrokeColor)

        labelMaxWidth = ctx.resources.getDimension(R.dimen.labelMaxWidth)
        outlineWidth = ctx.resources.getDimension(R.dimen.outlineWidth)

        pointRadius = ctx.resources.getDimension(R.dimen.pointRadius)
        // The label gap is measured from the point centre, e.g. pointRadius 10 plus a labelGap
        // dimension of 4 gives 14.
        labelGap = pointRadius + ctx.resources.getDimensionPixelSize(R.dimen.labelGap)
        touchSlop = ctx.resources.getDimensionPixelSize(R.dimen.touchSlop)
    }

    private val routePaint = Paint().apply {
        color = routeColor
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = routeWidth
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Drawn first and 2 pixels wider, so it shows as a border around routePaint.
     */
    private val routePaintOutline = Paint(routePaint).apply {
        color = Color.parseColor("#88000000")
        strokeWidth = routeWidth + 2f
    }

    private val pointPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = strokeColor
        strokeWidth = outlineWidth
    }

    /**
     * Same scheme for point circles: a wider outline under the coloured stroke.
     */
    private val pointPaintOutline = Paint(pointPaint).apply {
        color = Color.parseColor("#88000000")
        strokeWidth = outlineWidth + 2f
    }

    private fun drawRouteLines(
        canvas: Canvas,
        mapView: AtlasMapView,
        boundingBox: BoundingBox,
        pPanOffset: Matrix?
    ) {
        // tmpP always holds the screen position of prevPoint; a segment is drawn only when it
        // crosses the visible box.
        if (points.size < 2) return

        var insideLastIteration = true
        var prevPoint = points[0]
        project(mapView, prevPoint, pPanOffset, tmpP)

        if (selectedIndex == 0) {
            tmpP.x = tmpP.x + dragDeltaX
            tmpP.y = tmpP.y + dragDeltaY
        }

        // The first iteration pairs point 0 with itself, after which each point is joined to the
        // one before it.
        points.forEachIndexed { i, p ->
            if (helper.lineIntersectsBox(prevPoint, p, boundingBox)) {
                // After skipped segments tmpP still holds an older point, so prevPoint is
                // projected again before drawing, e.g. with segment 3-4 skipped, segment 4-5
                // projects point 4 anew.
                if (!insideLastIteration) {
                    // a segment was clipped before, so the start point is projected again
                    project(mapView, prevPoint, pPanOffset, tmpP)
                    if (i - 1 == selectedIndex) {
                        tmpP.x = tmpP.x + dragDeltaX
                        tmpP.y = tmpP.y + dragDeltaY
                    }
                    insideLastIteration = true
                }
                project(mapView, p, pPanOffset, tmpP2)
                if (i == selectedIndex) {
                    tmpP2.x = tmpP2.x + dragDeltaX
                    tmpP2.y = tmpP2.y + dragDeltaY
                }

                canvas.drawLine(tmpP.x, tmpP.y, tmpP2.x, tmpP2.y, routePaintOutline)
                canvas.drawLine(tmpP.x, tmpP.y, tmpP2.x, tmpP2.y, routePaint)

                // The end point becomes the start of the next segment, so each point is projected
                // once while segments stay contiguous.
                tmpP.x = tmpP2.x
                tmpP.y = tmpP2.y
            } else {
                insideLastIteration = false
            }
            prevPoint = p
        }
    }

    private fun drawPoints(
        canvas: Canvas,
        mapView: AtlasMapView,
        pPanOffset: Matrix?
    ) {
        // Each point gets its circle and, unless it is being dragged, a label placed away from its
        // neighbouring segments.
        val maxIdx = points.size
        if (maxIdx < 1) return

        var prevPt: ScreenPoint? = null

        for (i in 0 until maxIdx) {
            val gp = points[i]

            project(mapView, gp, pPanOffset, tmpP)
            val label = getLabelView(gp, i)

            // The dragged point is drawn at its offset position, one pixel larger and without a
            // label.
            if (i == selectedIndex) {
                pointPaint.color = selectedStrokeColor
                drawPointCircle(
                    canvas,
                    tmpP.x + dragDeltaX,
                    tmpP.y + dragDeltaY,
                    pointRadius + 1
                )
            } else {
                // A point equal to the stored selection gets a bold label with the selected stroke
                // paint.
                if (selectedPoint != null && selectedPoint!! == gp) {
                    pointPaint.color = selectedStrokeColor
                    label.textPaint.typeface = Typeface.DEFAULT_BOLD
                    label.strokePaint = selectedPaint
                } else {
                    pointPaint.color = strokeColor
                    label.textPaint.typeface = Typeface.DEFAULT
                    label.strokePaint = normalPaint
                }

                drawPointCircle(canvas, tmpP.x, tmpP.y, pointRadius)

                // Same as i < maxIdx - 1: every point except the last has a next point whose
                // screen position is passed to the style choice.
                val hasNext = maxIdx > 1 && i < maxIdx - 1
                if (hasNext) {
                    val nextGP = points[i + 1]
                    project(mapView, nextGP, pPanOffset, tmpP2)
                    tmpGP2.set(tmpP2.x, tmpP2.y)
                }

                // The style is chosen from this point and the screen positions of the previous and
                // next points; missing neighbours are passed as null. positionLabel turns the
                // style into an offset from the point.
                positionLabel(
                    labelLayout.chooseStyle(
                        tmpP,
                        if (prevPt != null) tmpGeo.set(prevPt.x, prevPt.y) else null,
                        if (hasNext) tmpGP2 else null
                    ), label, tmpP3
                )

                label.draw(canvas, tmpP.x + tmpP3.x, tmpP.y + tmpP3.y)
            }
            if (prevPt == null) {
                prevPt = ScreenPoint()
            }
            // prevPt is updated for every point, including the dragged one, using its position
            // without the drag offset.
            prevPt.set(tmpP)
        }
    }

    /**
     * Build the label that should be displayed for the given point.
     */
    private fun buildLabel(p: GeoPoint, idx: Int): String {
        // Labels are 1-based; for idx 0 with a "label" attribute "Start" the text is "1: Start",
        // cut with an ellipsis to labelMaxWidth.
        val label = StringBuilder((idx + 1).toString())
        val pointLabel = p.getStringAttribute("label")
        if (pointLabel != null) {
            label.append(": $pointLabel")
            return TextUtils.ellipsize(
                label.toString(),
                labelPaint,
                labelMaxWidth,
                TextUtils.TruncateAt.END
            ).toString()
        }
        return label.toString()
    }

    /**
     * Set the offsets to position the label properly (depends on the selected layout).
     */
    private fun positionLabel(style: Int, label: TextLabel, offset: ScreenPoint) {
        // Offsets point to the label centre. Example: labelGap 14 and a label 20 high give style 2
        // the offset (0, -24), above the point. Style 8 and any unknown style place it below,
        // style 16 to the left and style 4 to the right.
        val wHalf = label.bounds.width() / 2f
        val hHalf = label.bounds.height() / 2f
        when (style) {
            2 -> {
                offset.x = 0f
                offset.y = -(labelGap + hHalf)
            }

            8 -> {
                offset.x = 0f
                offset.y = labelGap + hHalf
            }

            16 -> {
                offset.x = -(labelGap + wHalf)
                offset.y = 0f
            }

            4 -> {
                offset.x = labelGap + wHalf
                offset.y = 0f
            }

            else -> {
                offset.x = 0f
                offset.y = labelGap + hHalf
            }
        }
    }

    /**
     * Get the label descriptor for the given point.
     */
    private fun getLabelView(p: GeoPoint, idx: Int): TextLabel {
        // Labels are cached by list index and reused across frames; only the text and shape are
        // refreshed each call, so after an edit a cached label may serve a different point.
        var label = labelCache[idx]
        if (label == null) {
            label = TextLabel(
                getContext(),
                null,
                labelPaint.textSize,
                ContextCompat.getColor(getContext(), android.R.color.white),
                labelColor
            ).apply {
                backgroundShape = LabelUtils.BackgroundShape.Circle
                padding = getContext().resources.getDimension(R.dimen.labelGap)
            }
            labelCache[idx] = label
        }
        val labelText = buildLabel(p, idx)
        // Short texts such as "1" or "12" get a circle; "100" or "1: Start" get a rounded
        // rectangle.
        label.backgroundShape =
            if (labelText.length < 3) LabelUtils.BackgroundShape.Circle else LabelUtils.BackgroundShape.RoundedRect
        label.setText(labelText)
        return label
    }

    private val labelCache = HashMap<Int, TextLabel>()

    private fun drawPointCircle(canvas: Canvas, x: Float, y: Float, radius: Float) {
        canvas.drawCircle(x, y, radius, pointPaintOutline)
        canvas.drawCircle(x, y, radius, pointPaint)
    }

    /**
     * Update the route length.
     */
    private fun updateRouteLength() {
        // Full recomputation over all points, used where an edit can change any segment.
        routeLength = GeoMath.pathLength(points)
    }

    private var downX: Int = 0
    private var downY: Int = 0
    /**
     * Screen offset of the dragged point from its down position; zero whenever no drag is active.
     */
    private var dragDeltaX: Int = 0
    private var dragDeltaY: Int = 0
    private var dragging = false

    private val tmpGeo = Bearing()

    private val distanceComparator = CompareByDistance()

    private fun executeAction(op: Task) {
        undoManager.execute(op)
    }

    /**
     * Base of all route edits. It routes execute to redo and cancel to undo, and it resolves the
     * map view through the callback each time.
     */
    abstract inner class MapEditAction(mapView: AtlasMapView) : AbstractTask() {
        private val tmpPoint = ScreenPoint()
        private val bounds: RectF

        init {
            // The area that counts as visible for centerOnPoint: the view's size at construction,
            // minus 64 pixels at the top and bottom.
            bounds = RectF(
                0f,
                64f,
                (mapView as View).width.toFloat(),
                (mapView as View).height.toFloat() - 64
            )
        }

        fun centerOnPoint(gp: GeoPoint) {
            val mapView = getMapView()
            mapView.projectToScreen(gp, tmpPoint)
            // Recentres only when the point falls outside that area, so points already visible do
            // not move the map.
            if (!bounds.contains(tmpPoint.x, tmpPoint.y)) {
                mapView.setMapCenter(gp)
            }
        }

        protected fun getMapView(): AtlasMapView {
            // Throws when setCallback has not been called, so any action that centres or redraws
            // fails before the callback is set.
            return callback?.getMapView() ?: throw IllegalStateException("No callback set!!")
        }

        protected fun invalidateMap() {
            getMapView().reset2()
        }

        /** Does the edit (again). The undo stack calls it as execute. */
        abstract fun redo()

        /** Takes the edit back. The undo stack calls it as cancel. */
        abstract fun undo()

        override fun execute() = redo()

        override fun cancel() = undo()
    }

    /**
     * Edit operation: append a point and optionally set the map center to that point, if the geo point is out of
     * the visible map area.
     */
    inner class AddPointAction(mapView: AtlasMapView, private val point: GeoPoint) :
        MapEditAction(mapView) {

        /**
         * The length grows by just the new last segment, e.g. appending C to A, B adds the
         * distance from B to C.
         */
        private fun appendPoint() {
            points.add(point)

            val size = points.size
            if (size > 1) {
                val len = routeLength
                val last = points[size - 2]
                routeLength = len + distanceCalc.distanceBetweenPoints(point, last)
            }
        }

        /**
         * The first run also centres on the new point; redo only appends and redraws.
         */
        override fun run() {
            appendPoint()
            centerOnPoint(point)
            invalidateMap()
        }

        override fun redo() {
            appendPoint()
            invalidateMap()
        }

        override fun undo() {
            // The size is read before removal: removing C from A, B, C leaves size 3, so points[1]
            // = B, the B-C distance is subtracted and the map centres on B. With a single point
            // the length resets to 0.
            val size = points.size
            points.remove(point)
            if (size > 1) {
                val last = points[size - 2]
                routeLength -= distanceCalc.distanceBetweenPoints(point, last)
                centerOnPoint(last)
            } else {
                routeLength = 0.0
            }
            invalidateMap()
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.addPoint)
        }
    }

    /**
     * Edit operation: clear the route (point array list).
     */
    private inner class ClearRouteAction(mapView: AtlasMapView) : MapEditAction(mapView) {
        private val removedPoints = ArrayList<GeoPoint>()

        override fun redo() {
            // The current points are saved for undo before the list is emptied; the cluster list
            // is dropped as well, which turns route lines back on.
            removedPoints.clear()
            removedPoints.addAll(points)
            points.clear()
            updateRouteLength()

            setPdgList(null)

            invalidateMap()
        }

        /**
         * Undo puts the saved points back but does not reload the dropped cluster list.
         */
        override fun undo() {
            synchronized(points) {
                points.clear()
                points.addAll(removedPoints)
            }
            updateRouteLength()
            invalidateMap()
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.clearRoute)
        }
    }

    /**
     * Edit operation: delete a single point from the point array list.
     */
    private inner class DeletePointAction(mapView: AtlasMapView, private val point: GeoPoint) :
        MapEditAction(mapView) {
        private var index = -1

        override fun redo() {
            // The index is recorded on every redo, so undo puts the point back where it was; a
            // point no longer in the list makes both steps do nothing.
            index = points.indexOf(point)
            if (index != -1) {
                points.remove(point)
                updateRouteLength()
                invalidateMap()
            }
        }

        override fun undo() {
            if (index != -1) {
                points.add(index, point)
                updateRouteLength()
                invalidateMap()
            }
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.deletePoint)
        }
    }

    /**
     * Edit operation: drag/move a single point of the point array list.
     */
    private inner class MovePointAction(
        mapView: AtlasMapView,
        private val fromIndex: Int,
        private val endPoint: GeoPoint
    ) : MapEditAction(mapView) {

        private var previousPoint: GeoPoint? = null

        override fun redo() {
            // Inserting first shifts the old point to fromIndex + 1, where it is removed and kept
            // for undo; the list size is unchanged.
            points.add(fromIndex, endPoint)
            previousPoint = points.removeAt(fromIndex + 1)  // we inserted a point above...
            routeLength = GeoMath.pathLength(points)
            invalidateMap()
        }

        override fun undo() {
            // Without a prior redo there is nothing to restore, so undo returns early.
            val pp = previousPoint ?: return
            // Same insert-then-remove swap in reverse, which puts the original point back and
            // drops endPoint.
            points.add(fromIndex, pp)
            points.removeAt(fromIndex + 1)
            routeLength = GeoMath.pathLength(points)
            invalidateMap()
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.movePoint)
        }
    }

    /**
     * Edit operation: reverse the order of the route points.
     */
    private inner class OptimizeRouteAction(mapView: AtlasMapView) : MapEditAction(mapView) {

        override fun redo() {
            if (points.isNotEmpty()) {
                synchronized(points) {
                    // Reversing is its own inverse, so undo simply runs redo again; the route
                    // length is left unchanged.
                    points.reverse()
                }
                invalidateMap()
            }
        }

        override fun undo() {
            redo()
        }

        override fun getDescription(): String {
            return getContext().getString(R.string.reverseRoute)
        }
    }

}
