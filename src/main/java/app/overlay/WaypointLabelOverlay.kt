/*
 * Draws a list of waypoints on a map as icons with short text labels, and lets a touch select one
 * so it is drawn last, either with a multi-line bubble or as a focused icon. Each waypoint has a
 * LabelEntry kept in step with the waypoint list by setWaypoints, addWaypoint, removeAll and
 * updateWaypoint. Each draw pass projects the entries inside the visible area, stores their screen
 * points, and skips any label that would overlap one already drawn in that pass. Touch handling
 * and findWaypointAt hit-test against the points and visibility flags left by the last draw. The
 * waypoint ids, hidden ids and focused waypoint are saved to a Bundle and restored by a coroutine
 * that loads the waypoints on an IO thread and applies them on the main thread.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.text.Layout
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.CoordFormat
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.R
import com.miberen.mapapp.MapIcons
import com.miberen.mapapp.TextLabelPainter
import com.miberen.mapapp.ui.HorizontalAlign
import com.miberen.mapapp.ui.LabelUtils
import com.miberen.mapapp.ui.MultiLineTextLabel
import com.miberen.mapapp.ui.VerticalAlign
import waypoints.WaypointRepository
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.GeoDistance
import app.geo.LocationProvider
import app.geo.StringUtil
import model.BoundingBox
import model.DBItem
import geo.ScreenPoint
import model.Waypoint
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Overlay for [Waypoint]s and their labels.
 *
 * @param ctx The context
 * @param labelTextSize The text size of the labels
 *
 */
class WaypointLabelOverlay(
    ctx: Context,
    labelTextSize: Float,
) : Overlay() {

    /**
     * Per-waypoint drawing state: the last projected screen point, the label text, the label's
     * offset below the icon, its screen bounds, and two flags set while drawing. The visible flag
     * decides whether hit tests consider the entry, and the highlighted flag marks that its label
     * was actually drawn in the current pass.
     */
    private class LabelEntry(wp: Waypoint, mapIcon: MapIcons.MapIcon) {

        /**
         * Holds the screen position from the most recent draw; bindPoint copies into it because
         * the overlay's tmpPoint is reused for every entry.
         */
        val point: ScreenPoint by lazy { ScreenPoint() }
        private var icon = mapIcon
        private var visible = false
        private var text: String? = null
        private var textOffset: Float = 0f
        @get:JvmName("boundsRect")
        private val bounds: Rect by lazy { Rect() }
        private var highlighted: Boolean = false
        var waypoint = wp
            private set

        init {
            updateLabel()
        }

        /**
         * A blank name gives null text, so drawLabel draws nothing for this entry. The offset is
         * the distance from the anchor to the icon's bottom edge plus offsetY: with height 40,
         * anchorY 0.5 and offsetY 2 it is 40 * 0.5 + 2 = 22 pixels.
         */
        private fun updateLabel() {
            val wpName = waypoint.name
            text = if (!wpName.isBlank()) {
                StringUtil.truncate(wpName, 16, true)
            } else null

            textOffset = icon.height() * (1 - icon.anchorY()) + icon.offsetY()
        }

        fun isVisible(): Boolean {
            return visible
        }

        fun getIcon(): MapIcons.MapIcon {
            return icon
        }

        fun getBounds(): Rect {
            return bounds
        }

        fun getText(): String? {
            return text
        }

        fun getTextOffset(): Float {
            return textOffset
        }

        fun setVisible(b: Boolean) {
            visible = b
        }

        fun isHighlighted(): Boolean {
            return highlighted
        }

        fun setHighlighted(b: Boolean) {
            highlighted = b
        }

        /**
         * Waypoint and icon are replaced together and the label is recomputed, because both the
         * text and the offset depend on them.
         */
        fun updateWaypointIcon(wp: Waypoint, mapIcon: MapIcons.MapIcon) {
            waypoint = wp
            icon = mapIcon
            updateLabel()
        }
    }

    /**
     * Whether the labels of the waypoints are drawn
     */
    @get:JvmName("getLabelsEnabled") @set:JvmName("setLabelsEnabled")
    var enabled = true

    private val appContext = ctx.applicationContext
    private val iconProvider = MapIcons(ctx)
    private val unitFormatter = DistanceFormatter()

    /**
     * Used for the bubble's padding and, halved, for its corner radius.
     */
    private val iconSize = ctx.resources.getDimension(R.dimen.iconSize)

    /**
     * Kept in the same order and content as entries. Mutations lock on the overlay itself, while
     * draw, touch handling and findEntry lock on the entries list.
     */
    private val waypoints = ArrayList<Waypoint>()

    private val entries = ArrayList<LabelEntry>()

    /**
     * If true, labels overlapping an already drawn label are skipped
     */
    var showLabels = true
    private val tmpPoint = ScreenPoint()
    private val visibleArea = BoundingBox()
    /**
     * Entries drawn in the current pass; draw clears it first, and overlapsAny only compares
     * against members whose label was drawn.
     */
    private val drawnEntries = HashSet<LabelEntry>()
    /**
     * Ids skipped by draw. setHidden keeps it free of duplicates, and a restore replaces the whole
     * list.
     */
    private var hiddenIds: MutableList<Long> = ArrayList()

    /**
     * Set when ACTION_DOWN lands on an icon, so that the following MOVE and UP events are consumed
     * as well.
     */
    private var touchDown = false
    private var paused = false

    enum class LabelStyle {
        Bubble, //shows the label in a bubble
        Focused //draws the icon in its selected state
    }

    /**
     * The label's style
     */
    var style = LabelStyle.Bubble

    /**
     * Border paint handed to the bubble.
     */
    private val strokePaint: Paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        color = ContextCompat.getColor(ctx, R.color.bubbleBorder)
        strokeWidth = ctx.resources.getDimension(R.dimen.strokeWidth)
    }

    /**
     * Created on first use, which is the first focus in Bubble style or the first draw of a
     * selected waypoint. Its alignment is reset on every draw from computeLabelPlacement.
     */
    private val bubble by lazy {
        MultiLineTextLabel(
            appContext,
            null,
            labelTextSize,
            ContextCompat.getColor(ctx, R.color.bubbleText),
            ContextCompat.getColor(ctx, R.color.bubbleBackground),
            Layout.Alignment.ALIGN_CENTER,
            HorizontalAlign.CENTER,
            VerticalAlign.BOTTOM,
        ).apply {
            backgroundShape = LabelUtils.BackgroundShape.RectWithArrow
            setBorderPaint(this@WaypointLabelOverlay.strokePaint)
            setHorizontalPadding(iconSize)
            setVerticalPadding(iconSize)
            setCornerRadius(iconSize / 2f)
            setBorderEnabled(true)
        }
    }

    /**
     * Changed only through setFocused, which also keeps selectedEntry and the bubble text in step.
     */
    var selectedWaypoint: Waypoint? = null
        private set
    /**
     * Found by id through findEntry; it is null when the selected waypoint has no entry, and then
     * draw shows nothing extra for the selection.
     */
    private var selectedEntry: LabelEntry? = null

    private val textPaint: Paint by lazy {
        Paint().apply {
            isAntiAlias = true
            textSize = ctx.resources.getDimension(R.dimen.labelTextSize)
        }
    }

    /**
     * Subtracted from the requested size for plain labels, so they are smaller than the bubble
     * text: a size of 14 with a difference of 2 gives 12.
     */
    private val textPadding: Float
    private val textLabel: TextLabelPainter

    /**
     * Computes the distance and bearing lines of the bubble text.
     */
    private val unitsFormatter: GeoDistance by lazy {
        GeoDistance()
    }

    private val tmpRect = RectF()
    /**
     * Replaced by setLabelConfig only when the new value is not equal to the current one.
     */
    private var labelConfig = LabelConfig()

    /**
     * Built lazily from the default preferences on the first bubble that needs a coordinate line.
     */
    private val coordFormatter: CoordFormat by lazy {
        CoordFormatProvider.createFromDefaultPrefs(appContext)
    }

    val labelConfigValue: LabelConfig
        get() = labelConfig

    /**
     * Reused on every draw so the bubble placement allocates nothing.
     */
    private val placement = LabelPlacement()

    private var scale = 1f

    private val viewHeight: Int

    /**
     * Minimum width of the touch rectangle in hitTest.
     */
    private val minBubbleWidth: Float

    /**
     * Captured on each draw so a finished restore can ask the map to refresh; it stays null until
     * the first draw.
     */
    private var mapView: AtlasMapView? = null

    init {
        // The label painter's size uses the same subtraction as setBubbleOffset, so both paths
        // give the same label size.
        textPadding = ctx.resources.getDimension(R.dimen.labelTextSizeDiff)
        val label = TextLabelPainter(ctx).apply {
            setTextColor(Color.parseColor("#ff333333"))
            setOutlineColor(Color.parseColor("#cceeeeee"))
            setTextSize(labelTextSize - textPadding)
            setScriptIndex(42)
        }
        this.textLabel = label

        ctx.resources.also {
            viewHeight = it.getDimensionPixelSize(R.dimen.viewHeight)
            minBubbleWidth = it.getDimension(R.dimen.minBubbleWidth)
        }
    }

    /**
     * Draw the appearance of the waypoint.
     *
     * @param canvas   The canvas to draw on.
     * @param wp       The corresponding waypoint.
     * @param point    The coordinates where to draw the waypoint onto the canvas.
     * @param selected Flag whether this waypoint is currently selected or not.
     */
    private fun drawIcon(
        canvas: Canvas,
        wp: Waypoint,
        point: ScreenPoint,
        selected: Boolean,
    ) {
        // The icon is looked up by id on each draw; an unknown id draws nothing. The selected flag
        // picks the icon's selected state.
        iconProvider.getIcon(wp.iconId)?.draw(canvas, point.x, point.y, scale, selected)
    }

    /**
     * Draw the waypoint's label.
     *
     * @param canvas The canvas to draw on.
     * @param entry  The [LabelEntry] to draw.
     * @param point     The coordinates where to draw the waypoint onto the canvas.
     * @param selected  Flag whether this waypoint is currently selected or not.
     */
    private fun drawLabel(
        canvas: Canvas,
        entry: LabelEntry,
        point: ScreenPoint,
        selected: Boolean,
    ) {
        // With no text nothing is drawn and the entry stays unhighlighted, so it never blocks
        // later labels.
        val text = entry.getText() ?: return
        val x = point.x
        // The text sits below the icon by the entry's offset plus 1.1 times the text size: point y
        // 300, offset 22 and size 12 give 300 + 22 + 13.2 = 335.2.
        val y = point.y + entry.getTextOffset() + (textLabel.getTextSize() * 1.1f)

        var doDraw = true
        if (showLabels) {
            textLabel.measureText(text, entry.getBounds())
            // The two moves put the rectangle's bottom centre at (x, y): for width 60, height 14
            // and (200, 335) the rectangle becomes left 170, top 321, right 230, bottom 335.
            entry.getBounds().offsetTo(x.toInt(), y.toInt())
            entry.getBounds().offset(-entry.getBounds().width() / 2, -entry.getBounds().height())
            // Only labels drawn earlier in this pass are compared, so list order decides which of
            // two overlapping labels wins.
            doDraw = !overlapsAny(entry)
        }

        if (doDraw) {
            canvas.save()
            canvas.translate(x, y)
            textLabel.drawText(canvas, text, 0f, 0f)
            canvas.restore()
            // Marks the label as drawn so later labels that overlap it are skipped; with
            // showLabels off every label with text is marked.
            entry.setHighlighted(true)
        }
    }

    /**
     * Points below 75 percent of the view height get TOP alignment with the offset at the icon's
     * top edge, and all others get BOTTOM at the icon's bottom edge. With a view height of 800 the
     * threshold is 600; a point at y 650 with icon height 40 and anchorY 1 gives TOP and offsetY
     * 650 - 40 = 610.
     */
    private fun computeLabelPlacement(
        mapView: AtlasMapView,
        wp: Waypoint,
        point: ScreenPoint,
        target: LabelPlacement,
    ): LabelPlacement {
        // Throws if the waypoint's icon id has no icon.
        val icon = iconProvider.getIcon(wp.iconId)!!
        val halfH = (mapView as View).height * 0.75

        target.alignment = if (point.y > halfH) VerticalAlign.TOP else VerticalAlign.BOTTOM
        val adj = when (target.alignment) {
            VerticalAlign.BOTTOM -> {
                icon.offsetY() + icon.height() * (1 - icon.anchorY())
            }
            VerticalAlign.TOP -> {
                -icon.height() * icon.anchorY()
            }
            else -> 0f
        }
        target.offsetX = point.x
        target.offsetY = point.y + adj

        return target
    }

    /**
     * Builds newline-separated lines: the name (an ellipsis if blank), the description if not
     * blank, the altitude if enabled and known, the distance and bearing lines, and the formatted
     * coordinates.
     */
    private fun buildLabelText(wp: Waypoint): String {
        val name = wp.name
        val sb = StringBuilder(if (name.isBlank()) "…" else name)
        val desc = wp.description
        if (desc != null && !desc.isBlank()) {
            sb.append("\n").append(desc)
        }
        if (labelConfig.isAlt() && wp.hasAltitude()) {
            sb.append("\n")
                .append(appContext.getString(R.string.altitude))
                .append(": ")
                .append(DistanceUnits.convertAltitude(wp.altitude, unitFormatter).formatValue(appContext))
        }
        // Both lines in this block need the last known device location; when none is known, both
        // are left out.
        if (labelConfig.isCoords() || labelConfig.isBearing()) {
            val myPos = LocationProvider.getLastKnownLocation(appContext)
            if (myPos != null) {
                if (labelConfig.isCoords()) {
                    sb.append("\n").append(appContext.getString(R.string.distance)).append(": ")
                    val d = unitsFormatter.distanceBetweenLocations(wp.location, myPos)
                    val uc = DistanceUnits.convertDistance(d, unitFormatter)
                    sb.append(uc.formatValue(appContext))
                }
                if (labelConfig.isBearing()) {
                    sb.append("\n").append(appContext.getString(R.string.bearing)).append(": ")
                    // The bearing runs from the device position to the waypoint, the reverse order
                    // of the distance call's arguments.
                    val b = unitsFormatter.bearingBetweenLocations(myPos, wp.location).toFloat()
                    val ub = DistanceUnits.convertBearing(b, unitFormatter)
                    sb.append(ub.format(appContext, DistanceFormatter.Mode.NORMAL))
                }
            }
        }
        if (labelConfig.isDistance()) {
            sb.append("\n")
            sb.append(coordFormatter.formatLocation(wp.location))
        }
        return sb.toString()
    }

    /**
     * Matches by id rather than object equality, so an entry is still found after its waypoint
     * object was replaced; the first match wins.
     */
    private fun findEntry(wp: Waypoint): LabelEntry? {
        synchronized(entries) {
            for (e in entries) {
                if (e.waypoint.id == wp.id) {
                    return e
                }
            }
            return null
        }
    }

    /**
     * Convenience method to convert a list of [Waypoint] to a [LongArray].
     *
     * @return a [LongArray] containing the ids of the given [Waypoint]s
     */
    private fun toLongArray(list: List<Waypoint>): LongArray = DBItem.toIdArray(list)

    /**
     * Utility method for label placement.
     *
     * @return true if any of the already drawn labels overlap the bounds of the given label entry. False otherwise
     */
    private fun overlapsAny(entry: LabelEntry): Boolean {
        // The entry being checked is added to drawnEntries only after its label, so it is never
        // compared with itself.
        if (drawnEntries.isEmpty()) return false
        for (e in drawnEntries) {
            if (e.isHighlighted()) {
                val bounds = entry.getBounds()
                // Rect.intersects needs real overlap, so labels that only share an edge are both
                // drawn.
                if (e.getBounds().intersects(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Check if the given screen coords are in the given [MapIcons.MapIcon]'s touch bounds.
     *
     * @param icon The [MapIcons.MapIcon] to test
     * @param point The [ScreenPoint] that describes the icon's screen coords.
     * @param x The x coord of the touch event on screen
     * @param y The y coord of the touch event on screen
     *
     * @return true if the given touch (screen) coords are in the icon's touch bounds.
     */
    private fun hitTest(icon: MapIcons.MapIcon, point: ScreenPoint, x: Float, y: Float): Boolean {
        // The icon rectangle is placed around its anchor: width 32, height 40, anchorX 0.5,
        // anchorY 1 at (100, 200) gives x 84 to 116 and y 160 to 200.
        tmpRect.set(
            point.x,
            point.y,
            point.x + icon.width(),
            point.y + icon.height()
        )
        tmpRect.offset(
            -icon.width() * icon.anchorX(),
            -icon.height() * icon.anchorY()
        )
        // Narrow icons are widened evenly on both sides: with a minimum width of 48 the 32-wide
        // rectangle grows by 8 each way to 76 to 124.
        if (tmpRect.width() < minBubbleWidth) {
            val addX = (minBubbleWidth - tmpRect.width()) / 2f
            tmpRect.inset(-addX, 0f)
        }

        return tmpRect.contains(x, y)
    }

    /**
     * Returns true, if the waypoint belongs to this overlay and is not in the hidden ids.
     */
    fun isEmptyHidden(wp: Waypoint?): Boolean {
        // False for null, for a waypoint not in the list by equals, or for a hidden id.
        if (wp == null) {
            return false
        }
        if (!waypoints.contains(wp)) {
            return false
        }
        return !hiddenIds.contains(wp.id)
    }

    fun getWaypointCount(): Int {
        return waypoints.size
    }

    fun getWaypoints(): List<Waypoint> {
        // A read-only view of the live list, so it reflects later changes.
        return Collections.unmodifiableList(waypoints)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Paused stops touch handling only; drawing goes on.
        if (paused) {
            return false
        }
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (waypoints.isEmpty()) {
                    return false
                }
                // Each press starts unclaimed; the first visible entry hit in list order is
                // focused and claims the gesture.
                touchDown = false
                synchronized(entries) {
                    for (entry in entries) {
                        if (entry.isVisible() && hitTest(entry.getIcon(), entry.point, event.x, event.y)) {
                            touchDown = true
                            setFocused(entry.waypoint)
                            // Returns from the synchronized block, which yields the result of the
                            // ACTION_DOWN branch.
                            return@synchronized true
                        }
                    }
                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (touchDown) {
                    touchDown = false
                    true
                } else false
            }
            MotionEvent.ACTION_MOVE -> touchDown
            else -> false
        }
    }

    /**
     * Does not change the selection or the hidden ids.
     */
    @Synchronized
    fun clear() {
        waypoints.clear()
        entries.clear()
    }

    /**
     * Remove a single waypoint identified by the given id.
     */
    fun remove(id: Long) {
        val list = ArrayList<Long>()
        list.add(id)
        removeAll(list)
    }

    /**
     * Remove all waypoints identified by the list of given ids.
     */
    fun removeAll(toRemove: List<Long>) {
        // Returns early without locking when there is nothing to match.
        if (waypoints.isEmpty() || toRemove.isEmpty()) return

        synchronized(this) {
            val list = ArrayList<Waypoint>()
            for (wp in waypoints) {
                // Waypoints with id -1 are never removed, even when -1 is in the list.
                if (wp.id != -1L && toRemove.contains(wp.id)) {
                    list.add(wp)
                }
            }
            if (list.isNotEmpty()) {
                waypoints.removeAll(list)
            }

            val delEntries = ArrayList<LabelEntry>()
            for (e in entries) {
                if (e.waypoint.id != -1L && toRemove.contains(e.waypoint.id)) {
                    delEntries.add(e)
                }
            }
            if (delEntries.isNotEmpty()) {
                entries.removeAll(delEntries.toList())
            }
        }
    }

    /**
     * Passing the same instance again after changing it compares equal to itself, so nothing is
     * rebuilt. When a waypoint is selected, its bubble text and entry are refreshed at once.
     */
    fun setLabelConfig(labelConfig: LabelConfig) {
        if (this.labelConfig == labelConfig) return
        this.labelConfig = labelConfig
        selectedWaypoint?.also {
            bubble.setText(buildLabelText(it))
            selectedEntry = findEntry(it)
        }
    }

    /**
     * Set an indicator to mark the waypoint for a different from all others in the list of
     * waypoints.
     *
     * @param s The waypoint to mark. If set to null, nothing will be marked.
     */
    fun setFocused(s: Waypoint?) {
        if (s != null) {
            // Bubble text is built only in Bubble style; in Focused style only the entry is
            // needed.
            if (style == LabelStyle.Bubble) {
                bubble.setText(buildLabelText(s))
            }
            selectedEntry = findEntry(s)
        } else {
            selectedEntry = null
        }
        selectedWaypoint = s
    }

    fun setScale(f: Float) {
        scale = f
    }

    override fun cleanup() {
        // Cancels this overlay's restore job. Setting restoring to true also makes a load that is
        // still running discard its result instead of applying it.
        job?.let {
            it.cancel()
            restoring = true
            job = null
        }
    }

    /**
     * Checked by the restore coroutine before it uses its result; while it is true, a running load
     * discards what it loaded.
     */
    private var restoring = false

    /**
     * This overlay's restore job. A new restore replaces the reference, and cleanup() cancels it.
     */
    private var job: Job? = null

    /**
     * Set the text size of the labels
     */
    fun setBubbleOffset(f: Float) {
        // Plain labels stay smaller than bubble text by textPadding.
        textLabel.setTextSize(f - textPadding)
        bubble.setTextSize(f)
    }

    fun setPaused(value: Boolean) {
        paused = value
    }

    /**
     * Toggle the wp's hidden state.
     *
     * @param c The waypoint
     * @param isVisible If true, the waypoint is visible
     */
    fun setHidden(c: Waypoint?, isVisible: Boolean) {
        if (c == null)
            return
        // A hidden id is added at most once; making a waypoint visible removes its id.
        synchronized(hiddenIds) {
            if (!isVisible) {
                if (!hiddenIds.contains(c.id)) hiddenIds.add(c.id)
            } else {
                hiddenIds.remove(c.id)
            }
        }
    }

    /**
     * Entries are rebuilt from scratch, so all highlight and visibility state is reset until the
     * next draw.
     */
    @Synchronized
    fun setWaypoints(waypoints: List<Waypoint>) {
        this.waypoints.clear()
        this.waypoints.addAll(waypoints)

        entries.clear()
        for (wp in waypoints) {
            // Throws if any waypoint's icon id has no icon.
            val icon = iconProvider.getIcon(wp.iconId)!!
            entries.add(LabelEntry(wp, icon))
        }
    }

    /**
     * Finds the waypoint by id, replaces it in the list, and gives its entry the new icon when one
     * exists. The focus is cleared whenever the updated id is the selected one, even if no list
     * entry matched.
     */
    fun updateWaypoint(waypoint: Waypoint) {
        if (waypoints.isEmpty()) return
        synchronized(this) {
            var idx = -1
            for (wp in waypoints) {
                if (wp.id == waypoint.id) {
                    idx = waypoints.indexOf(wp)
                    break
                }
            }
            if (idx != -1) {
                waypoints[idx] = waypoint
                val entry = findEntry(waypoint)
                if (entry != null) {
                    val icon = iconProvider.getIcon(waypoint.iconId)
                    if (icon != null) {
                        entry.updateWaypointIcon(waypoint, icon)
                    }
                }
            }
        }
        selectedWaypoint?.also {
            if (it.id == waypoint.id) {
                clearFocus()
            }
        }
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: Overlay.DrawTarget, matrix: Matrix?) {
        // Stored before the empty check, so a later restore can refresh a map that was drawn while
        // the list was empty.
        this.mapView = mapView

        if (waypoints.isEmpty()) {
            return
        }

        visibleArea.reset()
        mapView.fillVisibleBoundingBox(visibleArea)

        drawnEntries.clear()

        val selected = selectedWaypoint
        synchronized(entries) {
            for (e in entries) {
                // Highlights from the last pass are reset so overlap checks see only labels drawn
                // in this pass.
                e.setHighlighted(false)
                val wpID = e.waypoint.id
                // A hidden entry is marked invisible so taps cannot hit its old screen point.
                if (hiddenIds.contains(wpID)) {
                    e.setVisible(false)
                    continue
                }
                // The selected waypoint is skipped here and drawn after the loop, so it appears on
                // top of all others.
                if (selected != null && selected.id == wpID) {
                    continue
                }

                drawEntry(canvas, mapView, e, visibleArea, enabled)
            }
        }

        // The selected entry is drawn without the area check and without its plain label; Bubble
        // style adds the bubble at the computed placement, and Focused style draws the icon in its
        // selected state.
        selected?.also {
            if (!hiddenIds.contains(it.id)) {
                selectedEntry?.also { ent ->
                    if (style == LabelStyle.Bubble) {
                        drawEntry(canvas, mapView, ent, visibleArea, false, checkBounds = false)
                        val bubblePlacement = computeLabelPlacement(mapView, it, ent.point, placement)
                        bubble.setAlignment(bubblePlacement.alignment)
                        bubble.draw(canvas, bubblePlacement.offsetX, bubblePlacement.offsetY)
                    } else if (style == LabelStyle.Focused) {
                        drawEntry(canvas, mapView, ent, visibleArea, false, checkBounds = false, selected = true)
                    }
                }
            }
        }
    }

    /**
     * When bounds are checked and the point lies outside the area, the entry is only marked
     * invisible. Otherwise it is projected, its point stored for hit tests, its icon and optional
     * label drawn, and it joins drawnEntries.
     */
    private fun drawEntry(
        canvas: Canvas,
        mapView: AtlasMapView,
        e: LabelEntry,
        area: BoundingBox,
        showLabel: Boolean,
        checkBounds: Boolean = true,
        selected: Boolean = false,
    ) {
        val geoPoint = e.waypoint.geoPoint
        if (!checkBounds || area.contains(geoPoint)) {
            mapView.projectToScreen(geoPoint, tmpPoint)
            bindPoint(e, tmpPoint)

            drawIcon(canvas, e.waypoint, tmpPoint, selected)
            if (showLabel) {
                drawLabel(canvas, e, tmpPoint, selected)
            }
            drawnEntries.add(e)

            e.setVisible(true)
        } else e.setVisible(false)
    }

    private fun bindPoint(entry: LabelEntry, point: ScreenPoint) {
        entry.point.set(point)
    }

    @Synchronized
    override fun onSaveInstanceState(outState: Bundle, key: String) {
        // Nothing is saved for an empty list. The ids go under the key itself; the focused
        // waypoint and the hidden ids go under child keys.
        if (waypoints.isEmpty()) return
        outState.putLongArray(key, toLongArray(waypoints))
        if (selectedWaypoint != null) {
            outState.putParcelable(childKey(key, "focused"), selectedWaypoint)
        }
        if (!hiddenIds.isEmpty()) {
            outState.putLongArray(childKey(key, "hidden"), hiddenIds.toLongArray())
        }
    }

    @Synchronized
    fun addWaypoint(waypoint: Waypoint) {
        // A waypoint at the same location as an existing one is dropped.
        for (wp in waypoints) {
            if (wp.isSameLocation(waypoint)) {
                return
            }
        }

        waypoints.add(waypoint)
        // Throws if the icon id has no icon.
        val icon = iconProvider.getIcon(waypoint.iconId)!!
        entries.add(LabelEntry(waypoint, icon))
    }

    override fun onRestoreInstanceState(ctx: Context, savedInstanceState: Bundle, key: String) {
        // The restore reads the same keys onSaveInstanceState writes.
        restoring = true
        restoreState(appContext, savedInstanceState, key, this)
    }

    /**
     * Loads the saved waypoints in the background and applies them, together with the hidden
     * and focused state, to the given overlay.
     */
    private fun restoreState(context: Context, savedInstanceState: Bundle, key: String, overlay: WaypointLabelOverlay) {
        // Cleared before the launch so the new job's checks pass until cleanup sets the flag
        // again.
        restoring = false
        job = CoroutineScope(Dispatchers.Main).launch {
            val wpManager = WaypointRepository.getInstance(context)
            // The overlay is taken from this reference, and checked for null, before each use in
            // the coroutine.
            val overlayRef = WeakReference(overlay)
            // The database read runs on the IO dispatcher; the hidden ids are also assigned there.
            val restored = withContext(Dispatchers.IO) {
                val list = ArrayList<Waypoint>()
                val ids = savedInstanceState.getLongArray(key)
                // Missing or empty ids, no waypoints found, or a set restoring flag all give an
                // empty list, and nothing is applied.
                if (ids != null && ids.isNotEmpty()) {
                    val wps = wpManager.getWaypointsByIds(ids)
                    if (wps != null && !wps.isEmpty()) {
                        val ov = overlayRef.get()
                        if (ov != null && !restoring) {
                            val hidden = savedInstanceState.getLongArray(ov.childKey(key, "hidden"))
                            if (hidden != null && hidden.isNotEmpty()) {
                                // Saved hidden ids replace the current list only when at least one
                                // was saved.
                                ov.hiddenIds = hidden.toMutableList()
                            }
                            list.addAll(wps)
                        }
                    }
                }
                list
            }
            if (restored.isNotEmpty() && !restoring) {
                val ov = overlayRef.get()
                if (ov != null && !restoring) {
                    // Runs on the main dispatcher. setWaypoints must come before setFocused,
                    // because setFocused looks up the entry among the newly built entries.
                    ov.setWaypoints(restored)
                    val focused = savedInstanceState.getParcelable<Waypoint>(ov.childKey(key, "focused"))
                    if (focused != null) {
                        ov.setFocused(focused)
                    }
                    ov.mapView?.refresh()
                }
            }
        }
    }

    /**
     * Clear the [selectedWaypoint] and its visual state.
     */
    fun clearFocus() {
        if (selectedWaypoint != null) {
            setFocused(null)
        }
    }

    /**
     * Returns the waypoint found at the given screen position.
     *
     * @param x The (touch) x-position.
     * @param y The (touch) y-position.
     */
    fun findWaypointAt(x: Float, y: Float): Waypoint? {
        // Uses the same hit test as touch handling, but takes no lock and does not change the
        // focus; the first match in list order is returned.
        for (entry in entries) {
            if (entry.isVisible() && hitTest(entry.getIcon(), entry.point, x, y)) {
                return entry.waypoint
            }
        }
        return null
    }

    companion object {

    }

    /**
     * Settings for the bubble lines; by default only the altitude line is on. equals and hashCode
     * both cover all four flags.
     */
    class LabelConfig {
        private var alt: Boolean = true
        private var distance: Boolean = false
        private var bearing: Boolean = false
        private var coords: Boolean = false

        fun isAlt(): Boolean {
            return alt
        }

        fun isBearing(): Boolean {
            return bearing
        }

        fun isDistance(): Boolean {
            return coords
        }

        fun isCoords(): Boolean {
            return distance
        }

        fun setAlt(a: Boolean) {
            alt = a
        }

        fun setBearing(b: Boolean) {
            bearing = b
        }

        fun setCoords(d: Boolean) {
            coords = d
        }

        fun setDistance(c: Boolean) {
            distance = c
        }

        /**
         * Compares all four flags.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) return false
            if (other !is LabelConfig) {
                return false
            }
            return (alt == other.alt && coords == other.coords && bearing == other.bearing
                    && distance == other.distance)
        }

        /**
         * Combines the same four flags as equals, so equal configs hash alike.
         */
        override fun hashCode(): Int {
            var result = coords.hashCode()
            result = 31 * result + alt.hashCode()
            result = 31 * result + bearing.hashCode()
            result = 31 * result + distance.hashCode()
            return result
        }

        override fun toString(): String {
            return "alt: $alt, coords: $coords, bearing: $bearing, distance: $distance"
        }
    }

    /**
     * Result holder that computeLabelPlacement fills in place.
     */
    private class LabelPlacement {
        var alignment = VerticalAlign.BOTTOM
        var offsetX = 0f
        var offsetY = 0f
    }

    /** The number of waypoints on the overlay. */
    fun size(): Int = entries.size

    /**
     * Same value as selectedWaypoint.
     */
    fun getSelected(): Waypoint? = selectedWaypoint
}
