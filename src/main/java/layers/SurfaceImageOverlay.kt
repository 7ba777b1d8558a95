package layers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import app.overlay.Overlay
import com.miberen.mapapp.AtlasMapView
import geo.ScreenPoint
import model.BoundingBox
import model.GeoPoint

/**
 * An image laid onto the map surface, stretched over the area it covers.
 */
class SurfaceImageOverlay(ctx: Context) : Overlay() {

    private var image: Bitmap? = null
    private val area = BoundingBox()
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val rect = RectF()
    private val sp = ScreenPoint()
    private val gp = GeoPoint()

    fun setImage(bitmap: Bitmap, bounds: BoundingBox) {
        image?.recycle()
        image = bitmap
        area.set(bounds)
    }

    override fun draw(canvas: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val bmp = image ?: return
        mapView.projectToScreen(area.getTopLeft(gp), sp)
        val l = sp.x
        val t = sp.y
        mapView.projectToScreen(area.getBottomRight(gp), sp)
        rect.set(l, t, sp.x, sp.y)
        canvas.drawBitmap(bmp, null, rect, paint)
    }

    override fun cleanup() {
        image?.recycle()
        image = null
    }
}
