package layers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.os.Bundle
import android.view.MotionEvent
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import com.miberen.mapapp.MapIcons
import geo.ScreenPoint
import model.BoundingBox
import model.GeoPoint
import model.Track2
import overlays.OverlayPoint
import kotlin.math.hypot

/**
 * Stored tracks on the map: each one a line through its points (segment by segment) in its own
 * colour, with optional start and end icons. A touch near a line selects that track.
 */
class TrackOverlay(
    ctx: Context,
    private val startIcon: MapIcons.MapIconType,
    private val endIcon: MapIcons.MapIconType,
    private val color: Int,
    lineWidth: Float
) : Overlay() {

    private class Entry(val track: Track2, var color: Int) {
        /** Screen coordinates of each segment as drawn last, for [hitTest]. */
        var drawn: List<FloatArray> = emptyList()
    }

    private val icons = MapIcons(ctx)
    private val touchSlop = 12 * ctx.resources.displayMetrics.density
    private val entries = ArrayList<Entry>()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = lineWidth
    }
    private val path = Path()
    private val sp = ScreenPoint()

    var lineWidth: Float
        get() = paint.strokeWidth
        set(value) {
            paint.strokeWidth = value
        }

    var showStartIcon = true
    var showEndIcon = true

    /** Track ids kept by a restored state until the tracks are added again. */
    var trackIds: LongArray? = null
        private set

    /** Id of the track [hitTest] found last, -1 for none. */
    var trackId = -1L
        private set

    val trackIdList: List<Long>?
        get() = if (entries.isEmpty()) trackIds?.toList() else entries.map { it.track.id }

    val pointCount: Int
        get() = entries.sumOf { e -> e.track.segments.sumOf { it.points.size } }

    val segmentCount: Int
        get() = entries.sumOf { it.track.segments.size }

    /**
     * Shows [track] in [color]; a track with the same id already shown is replaced.
     */
    fun addWaypoint(track: Track2, color: Int) {
        entries.removeAll { it.track.id == track.id }
        entries.add(Entry(track, color))
    }

    /**
     * Shows only [track], in [color].
     */
    fun updateTrack(track: Track2, color: Int) {
        entries.clear()
        entries.add(Entry(track, color))
    }

    fun removeTracks(ids: LongArray) {
        entries.removeAll { it.track.id in ids }
    }

    fun setTrackColor(id: Long, color: Int) {
        entries.filter { it.track.id == id }.forEach { it.color = color }
    }

    /** The colour the track [id] is drawn in, null while it is not shown. */
    fun getTrackColor(id: Long): Int? = entries.firstOrNull { it.track.id == id }?.color

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        for (e in entries) {
            paint.color = e.color
            val drawn = ArrayList<FloatArray>()
            for (seg in e.track.segments) {
                val pts = seg.points
                if (pts.isEmpty()) continue
                val xy = FloatArray(pts.size * 2)
                path.reset()
                pts.forEachIndexed { i, p ->
                    mapView.projectToScreen(p, sp)
                    xy[i * 2] = sp.x
                    xy[i * 2 + 1] = sp.y
                    if (i == 0) path.moveTo(sp.x, sp.y) else path.lineTo(sp.x, sp.y)
                }
                canvas.drawPath(path, paint)
                drawn.add(xy)
            }
            e.drawn = drawn
            if (drawn.isEmpty()) continue
            if (showStartIcon) {
                val first = drawn.first()
                icons.iconFor(startIcon).draw(canvas, first[0], first[1])
            }
            if (showEndIcon) {
                val last = drawn.last()
                icons.iconFor(endIcon).draw(canvas, last[last.size - 2], last[last.size - 1])
            }
        }
        drawBox(canvas, mapView)
    }

    /**
     * @return true if the touch is within reach of a drawn track line; [trackId] names the track.
     */
    fun hitTest(event: MotionEvent): Boolean {
        trackId = -1L
        for (e in entries.asReversed()) {
            for (xy in e.drawn) {
                for (i in 0 until xy.size / 2) {
                    val j = if (i + 1 < xy.size / 2) i + 1 else i
                    if (distToSegment(event.x, event.y, xy[i * 2], xy[i * 2 + 1], xy[j * 2], xy[j * 2 + 1]) <= touchSlop) {
                        trackId = e.track.id
                        return true
                    }
                }
            }
        }
        return false
    }

    private fun distToSegment(px: Float, py: Float, ax: Float, ay: Float, bx: Float, by: Float): Float {
        val dx = bx - ax
        val dy = by - ay
        val len2 = dx * dx + dy * dy
        val t = if (len2 == 0f) 0f else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0f, 1f)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    override fun onSaveInstanceState(outState: Bundle, key: String) {
        outState.putLongArray(childKey(key, "ids"), entries.map { it.track.id }.toLongArray())
    }

    override fun onRestoreInstanceState(ctx: Context, savedInstanceState: Bundle, key: String) {
        trackIds = savedInstanceState.getLongArray(childKey(key, "ids"))
    }

    /** A box with a text (a stored download's area), shown within [zoomRange] only. */
    private var box: BoundingBox? = null
    private var boxText: String? = null
    private var zoomRange: OverlayPoint? = null
    private val gp = GeoPoint()
    private val boxPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * ctx.resources.displayMetrics.density
        color = this@TrackOverlay.color
    }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = 14 * ctx.resources.displayMetrics.density
        color = this@TrackOverlay.color
    }

    fun setZoomRange(range: OverlayPoint) {
        zoomRange = range
    }

    fun setBBox(bbox: BoundingBox) {
        box = bbox
    }

    fun setText(text: String) {
        boxText = text
    }

    private fun drawBox(canvas: Canvas, mapView: AtlasMapView) {
        val b = box ?: return
        val range = zoomRange
        if (range != null && (mapView.zoomLevel < range.fromZoom || mapView.zoomLevel > range.toZoom)) return
        mapView.projectToScreen(b.getTopLeft(gp), sp)
        val left = sp.x
        val top = sp.y
        mapView.projectToScreen(b.getBottomRight(gp), sp)
        canvas.drawRect(left, top, sp.x, sp.y, boxPaint)
        val lineHeight = textPaint.fontSpacing
        boxText?.split("\n")?.forEachIndexed { i, line ->
            canvas.drawText(line, left + lineHeight / 2, top + lineHeight * (i + 1), textPaint)
        }
    }

    /** The application context, for reading the stored tracks the overlay is asked to show. */
    val appContext: Context = ctx.applicationContext
}
