package app.geo

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import com.miberen.mapapp.AtlasMapView
import geo.ScreenPoint
import model.GeoPoint2
import kotlin.math.sqrt

/**
 * Plane geometry on screen points: distances and the crossings of lines with view edges.
 */
class GeometryUtils {

    fun distance(a: ScreenPoint, b: ScreenPoint): Float {
        val dx = b.x - a.x
        val dy = b.y - a.y
        return sqrt(dx * dx + dy * dy)
    }

    /**
     * Intersects the segment [e0]-[e1] (an edge) with the segment [p0]-[p1]. With [infinite] the
     * second one is taken as a whole line. The crossing goes into [out].
     *
     * @return `false` if they do not cross.
     */
    fun intersectsEdge(
        e0: ScreenPoint, e1: ScreenPoint, p0: ScreenPoint, p1: ScreenPoint,
        infinite: Boolean, out: ScreenPoint
    ): Boolean {
        val rx = e1.x - e0.x
        val ry = e1.y - e0.y
        val sx = p1.x - p0.x
        val sy = p1.y - p0.y
        val denom = rx * sy - ry * sx
        if (denom == 0f) return false
        val qx = p0.x - e0.x
        val qy = p0.y - e0.y
        val t = (qx * sy - qy * sx) / denom
        val u = (qx * ry - qy * rx) / denom
        if (t < 0f || t > 1f) return false
        if (!infinite && (u < 0f || u > 1f)) return false
        out.set(e0.x + t * rx, e0.y + t * ry)
        return true
    }

    /** Whether the segment [a]-[b] passes through [rect] (an end inside counts). */
    fun crossesRect(a: ScreenPoint, b: ScreenPoint, rect: RectF): Boolean {
        if (rect.contains(a.x, a.y) || rect.contains(b.x, b.y)) return true
        val out = ScreenPoint()
        val tl = ScreenPoint(rect.left, rect.top)
        val tr = ScreenPoint(rect.right, rect.top)
        val bl = ScreenPoint(rect.left, rect.bottom)
        val br = ScreenPoint(rect.right, rect.bottom)
        return intersectsEdge(tl, tr, a, b, false, out) || intersectsEdge(bl, br, a, b, false, out) ||
            intersectsEdge(tl, bl, a, b, false, out) || intersectsEdge(tr, br, a, b, false, out)
    }

    /** The point at fraction [f] of the way from [a] to [b], written into [out]. */
    fun interpolate(a: ScreenPoint, b: ScreenPoint, f: Float, out: ScreenPoint): ScreenPoint =
        out.set(a.x + (b.x - a.x) * f, a.y + (b.y - a.y) * f)

    private val drawPosition = ScreenPoint()

    /** Draws [point] where the map view shows it, as a point of the paint's stroke width. */
    fun drawPoint(c: Canvas, mapView: AtlasMapView, point: GeoPoint2, paint: Paint) {
        mapView.projectToScreen(point, drawPosition)
        c.drawPoint(drawPosition.x, drawPosition.y, paint)
    }

    /**
     * A cross marker of [size] arm length at [p], turned by [angle] degrees.
     */
    fun draw(c: Canvas, p: ScreenPoint, size: Float, angle: Float, paint: Paint) {
        c.save()
        c.rotate(angle, p.x, p.y)
        c.drawLine(p.x - size, p.y, p.x + size, p.y, paint)
        c.drawLine(p.x, p.y - size, p.x, p.y + size, paint)
        c.restore()
    }

    /**
     * The clustered points inside [box] as dots: [outline] under [fill].
     */
    fun drawClusters(c: Canvas, mapView: AtlasMapView, box: model.BoundingBox, points: List<GeoPoint2>, fill: Paint, outline: Paint) {
        val sp = ScreenPoint()
        for (p in points) {
            if (!box.contains(p)) continue
            mapView.projectToScreen(p, sp)
            c.drawCircle(sp.x, sp.y, outline.strokeWidth, outline)
            c.drawCircle(sp.x, sp.y, fill.strokeWidth, fill)
        }
    }
}
