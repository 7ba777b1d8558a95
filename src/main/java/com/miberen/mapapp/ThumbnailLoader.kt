package com.miberen.mapapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.miberen.mapapp.ui.OverlayPaints
import model.GeoPoint
import waypoints.RouteDatabase
import java.util.concurrent.Executors

/**
 * Loads list thumbnails (image files) off the main thread and keeps them in memory. A thumbnail
 * not yet loaded gives null at first; once it is ready, [onLoaded] hears (true, row position) on
 * the main thread so the row can be bound again.
 */
class ThumbnailLoader(ctx: Context, private val onLoaded: (hasNewThumbnails: Boolean, updatedPosition: Int) -> Unit) {

    private val density = ctx.resources.displayMetrics.density
    private val cache = LruCache<String, Bitmap>(64)
    private val loading = HashSet<String>()
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * @return the thumbnail of [path] drawn with [style] if it is loaded, else null (and the load
     * starts); null also for no path or a file that cannot be read.
     */
    fun loadThumbnail(ctx: Context, path: String?, imageView: ImageView, position: Int,
                      style: TileImageRenderer.StyleConfig): Bitmap? {
        if (path == null) return null
        cache.get(path)?.let { return it }
        if (!loading.add(path)) return null
        // A view not laid out yet gets a 64 dp square.
        val w = if (imageView.width > 0) imageView.width else (64 * density).toInt()
        val h = if (imageView.height > 0) imageView.height else (64 * density).toInt()
        executor.execute {
            val bm = BitmapFactory.decodeFile(path)?.let { render(it, w, h, style) }
            mainHandler.post {
                loading.remove(path)
                if (bm != null) {
                    cache.put(path, bm)
                    onLoaded(true, position)
                }
            }
        }
        return null
    }

    /** The image scaled into w x h on the style's background, outlined when the style says so. */
    private fun render(src: Bitmap, w: Int, h: Int, style: TileImageRenderer.StyleConfig): Bitmap {
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        if (style.enabled) canvas.drawColor(style.color)
        canvas.drawBitmap(src, Rect(0, 0, src.width, src.height), Rect(0, 0, w, h), null)
        if (style.drawOutline) {
            val p = style.secondaryPaint ?: style.paint
            val inset = p.strokeWidth / 2f
            canvas.drawRect(RectF(inset, inset, w - inset, h - inset), p)
        }
        return result
    }

    /**
     * @return the line of the stored route [routeId] drawn into the view's size if it is drawn,
     * else null (and the drawing starts); null also for a route of less than two points.
     */
    fun loadThumbnail(ctx: Context, routeId: Long, imageView: ImageView, position: Int): Bitmap? {
        val key = "route:$routeId"
        cache.get(key)?.let { return it }
        if (!loading.add(key)) return null
        val w = if (imageView.width > 0) imageView.width else (64 * density).toInt()
        val h = if (imageView.height > 0) imageView.height else (64 * density).toInt()
        val appCtx = ctx.applicationContext
        executor.execute {
            val points = RouteDatabase.getInstance(appCtx).getRoutePoints(routeId)
            val bm = if (points != null && points.size > 1) drawLine(appCtx, points, w, h) else null
            mainHandler.post {
                loading.remove(key)
                if (bm != null) {
                    cache.put(key, bm)
                    onLoaded(true, position)
                }
            }
        }
        return null
    }

    /** The route's thumbnail for a row of a list that is redrawn as a whole (position -1). */
    fun loadIcon(ctx: Context, routeId: Long, imageView: ImageView): Bitmap? =
        loadThumbnail(ctx, routeId, imageView, -1)

    /** The points as a line (north up) fitted into w x h, over a dark outline. */
    private fun drawLine(ctx: Context, points: List<GeoPoint>, w: Int, h: Int): Bitmap {
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val minLon = points.minOf { it.longitude }
        val maxLon = points.maxOf { it.longitude }
        val pad = 4 * density
        val scale = minOf((w - 2 * pad) / maxOf(maxLon - minLon, 1e-9), (h - 2 * pad) / maxOf(maxLat - minLat, 1e-9))
        val path = Path()
        points.forEachIndexed { i, p ->
            val x = (pad + (p.longitude - minLon) * scale).toFloat()
            val y = (h - pad - (p.latitude - minLat) * scale).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        canvas.drawPath(path, OverlayPaints.outlinePaint(ctx))
        canvas.drawPath(path, OverlayPaints.linePaint(ctx))
        return result
    }
}
