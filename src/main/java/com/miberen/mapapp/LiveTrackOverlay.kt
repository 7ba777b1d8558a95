/*
 * Draws a live track from two sources. One is an in-memory list of GeoPoints fed by location
 * fixes. The other is a ZoomClusters loader filled from TrackDatabase on a background thread.
 * loadTrackAsync clears active while it loads, and updateLocation drops fixes until active is set
 * again. Loaders report through onReady, which swaps in the new loader and cuts the point list
 * down to one joining point. draw clips both polylines to the visible box, marks lastPoint with
 * the track icon and, once updateForTrackPaused has run, also draws the TrackOverlay renderer.
 */
package com.miberen.mapapp

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.location.Location
import com.miberen.mapapp.MapIcons.MapIcon
import com.miberen.mapapp.MapIcons.MapIconType
import model.BoundingBox
import model.GeoPoint
import model.LocationUpdate
import geo.ScreenPoint
import app.overlay.Overlay.DrawTarget
import layers.TrackOverlay
import util.CoordinateHolder
import app.geo.Logger
import app.geo.ZoomClusters
import waypoints.TrackDatabase

class LiveTrackOverlay(
    ctx: Context,
    color: Int,
    width: Float,
    trackIconStart: MapIconType,
) : BaseLocationListener(ctx), ZoomClusters.ClusterCallback {

    /**
     * The TrackOverlay is built on first use, which happens in updateTrack or in draw while
     * paused. Until then it does not exist.
     */
    private val lazyLineRenderer: Lazy<TrackOverlay> = lazy {
        TrackOverlay(appContext, MapIconType.TrackSegmentStart, MapIconType.TrackSegmentEnd, color, width)
    }

    private val renderer: TrackOverlay
        get() = lazyLineRenderer.value

    /**
     * A single paint is used by both polylines and by drawPreview. overlayColor, lineWidth and
     * onScaleChanged all write into it.
     */
    private val paint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        this.color = color
        strokeWidth = width
        strokeCap = Paint.Cap.ROUND
    }

    /**
     * Holds the live points. drawPoints, onReady and updateLocation take this list's monitor
     * before touching it.
     */
    private val points = ArrayList<GeoPoint>()

    /**
     * Marks where the track icon is drawn. It is set by the first fix, by the first loaded point
     * or by setTrackPoints, and cleared on pause.
     */
    private var lastPoint: GeoPoint? = null

    private var trackLoader: ZoomClusters? = null

    private val lineFilter = CoordinateHolder()
    private var trackIcon: MapIcon? = MapIcons(ctx).iconFor(trackIconStart)

    companion object

    /**
     * Scratch screen points that are reused for every segment instead of being allocated per line.
     */
    private val screenStart = ScreenPoint()
    private val visibleBB = BoundingBox()

    private var paused: Boolean = false

    private fun drawLiveTrack(c: Canvas, mapView: AtlasMapView, bb: BoundingBox, curZoomlevel: Int) {
        val tl = trackLoader
        if (tl != null && tl.ready && tl.bounds != null) {
            val igbb = tl.bounds!!
            if (bb.overlaps(igbb)) {
                // Locks are taken in a fixed order, first the loader and then its zoom list.
                // onReady waits on the same loader lock before replacing it.
                synchronized(tl) {
                    val items = tl.listForZoom(curZoomlevel, mapView.baseScale)
                    synchronized(items) {
                        drawPolyline(c, mapView, bb, items)
                    }
                }
            }
        }
    }

    private val screenEnd = ScreenPoint()
    private fun drawPoints(c: Canvas, mapView: AtlasMapView, bb: BoundingBox) {
        synchronized(points) {
            drawPolyline(c, mapView, bb, points)
        }
    }

    private fun drawPolyline(c: Canvas, mapView: AtlasMapView, bb: BoundingBox, geoPoints: List<GeoPoint>) {
        synchronized(geoPoints) {
            val startPos: Int
            val lastPosInOrigList: Int
            startPos = 0
            lastPosInOrigList = geoPoints.size

            // we need at least 2 points
            if (lastPosInOrigList < 2) return

            // screenEnd always holds the screen position of the previous point. Once a segment is
            // skipped, the flag stays false, so every later visible segment projects its start
            // again. Example: with points A, B, C, D and B–C off screen, A–B is drawn, B–C is
            // skipped, then C is re-projected before C–D is drawn.
            var prevWasVisible = true
            // take the first one
            var prev = geoPoints[startPos]
            mapView.projectToScreen(prev, screenEnd)
            for (i in startPos + 1 until lastPosInOrigList) {
                val current = geoPoints[i]
                val visible = lineFilter.clipLine(prev, current, bb)
                if (visible) {
                    // re-project the previous point once a segment was skipped
                    if (!prevWasVisible) mapView.projectToScreen(prev, screenEnd)
                    mapView.projectToScreen(current, screenStart)
                    c.drawLine(screenEnd.x, screenEnd.y, screenStart.x, screenStart.y, paint)
                    screenEnd.set(screenStart)
                } else {
                    prevWasVisible = false
                }
                prev = current
            }
        }
    }

    /**
     * Start fetching the track data in a background thread.
     */
    fun loadTrackAsync() {
        Logger.info("LiveTrackOverlay2#fetchTrackdataAsynchron")

        // Fixes are ignored while loading. The finally block turns them back on even if the query
        // throws.
        active = false
        val t: Thread = object : Thread() {
            override fun run() {
                try {
                    val db = TrackDatabase.getInstance(appContext)
                    val trk = db.currentTrack()
                    // With a current track, the renderer is updated and only points whose _id is
                    // above the maximum segment id are queried. Without one, all points are
                    // queried.
                    val tp = if (trk != null) {
                        renderer.updateTrack(trk, paint.color)
                        val maxSegId = db.maxSegmentId(64558L)
                        Logger.info("tp seg max id: $maxSegId")
                        db.queryPoints("track_id=? AND _id>?", arrayOf("64558", maxSegId.toString()), null)
                    } else db.queryAllPoints(64558L)

                    if (tp != null) {
                        val tpdg = ZoomClusters()
                        // Passing this as the callback makes the loader call onReady when it is
                        // ready.
                        tpdg.loadPoints(tp, this@LiveTrackOverlay)

                        if (tp.size > 1) {
                            lastPoint = tp.first()
                        }
                    }
                } finally {
                    active = true
                }
            }
        }
        t.start()
    }

    fun setTrackPoints(trackPoints: List<GeoPoint>) {
        points.clear()
        points.addAll(trackPoints)
        lastPoint = trackPoints.first()
    }

    /**
     * The list is reduced to the last point of the zoom-0 list, so lines drawn from new fixes
     * start at the end of the loaded track.
     */
    override fun onReady(pdg: ZoomClusters) {
        synchronized(points) {
            points.clear()
            val list = pdg.listForZoom(0, 1f)
            if (list.isNotEmpty()) {
                points.add(0, list.last())
            }
        }
        val loader = trackLoader
        if (loader != null) {
            synchronized(loader) {
                trackLoader = pdg
            }
        } else {
            trackLoader = pdg
        }
    }

    fun updateForTrackPaused() {
        Logger.info("LiveTRackOverlay2#updateForTrackPaused")
        val db = TrackDatabase.getInstance(appContext)
        val track = db.currentTrack()
        // Runs only for a paused current track. It switches draw to the renderer and drops the
        // live points, the icon position and the loader.
        if (track != null && track.isPaused) {
            renderer.updateTrack(track, paint.color)
            paused = true
            // cleanup
            points.clear()
            lastPoint = null
            trackLoader = null
        }
    }

    override fun draw(c: Canvas, mapView: AtlasMapView, drawTarget: DrawTarget, matrix: Matrix?) {
        val now = System.currentTimeMillis()

        // One bounding box is filled per frame and shared by both polylines and the icon check.
        mapView.fillVisibleBoundingBox(visibleBB)

        drawPoints(c, mapView, visibleBB)
        drawLiveTrack(c, mapView, visibleBB, mapView.zoomLevelAdjustedToESPGS3857)

        if (isVisible()) {
            val lp = lastPoint
            if (lp != null && visibleBB.contains(lp)) {
                mapView.projectToScreen(lp, screenStart)
                trackIcon?.draw(c, screenStart)
            }
        }

        if (paused) renderer.draw(c, mapView, drawTarget, matrix)
    }

    /**
     * Draws a three-segment zigzag sized from the canvas. For a 200×100 canvas, dem is 50/8 = 6.25
     * and halfMyDem is 100/4 = 25. The lines then run (6.25, 93.75) → (75, 25) → (125, 75) →
     * (193.75, 6.25).
     */
    override fun drawPreview(c: Canvas) {
        val w = c.width
        val h = c.height
        val demX = w / 2f
        val demY = h / 2f
        var dem = demX
        if (demY < demX) dem = demY
        dem /= 8f
        var halfMyDem = w.toFloat()
        if (h < w) halfMyDem = h.toFloat()
        halfMyDem /= 4f
        val sX = demX - halfMyDem
        val sY = demY - halfMyDem
        val eX = demX + halfMyDem
        val eY = demY + halfMyDem
        c.drawLine(dem, h - dem, sX, sY, paint)
        c.drawLine(sX, sY, eX, eY, paint)
        c.drawLine(eX, eY, w - dem, dem, paint)
    }

    override fun updateLocation(loc: Location, lu: LocationUpdate?, hasValidLocation: Boolean) {
        if (!active) return

        if (hasValidLocation) {
            val trackPoint = GeoPoint(loc.latitude, loc.longitude)
            if (lastPoint == null) lastPoint = trackPoint
            synchronized(points) {
                points.add(trackPoint)
                // The 101st point is the first to trigger persistPoints, and that call runs while
                // the points lock is held.
                if (points.size > 100) {
                    persistPoints()
                }
            }
        }
    }

    /**
     * Hands the collected points to a new [ZoomClusters] built on the current loader.
     */
    private fun persistPoints() {
        // The new ZoomClusters is built on the current loader, which may be null. Its result
        // returns through onReady.
        val tpdg = ZoomClusters(trackLoader, true)
        tpdg.loadPoints(points, this)
    }

    override fun onZoomChanged(zoom: Int) {
        // the line color does not depend on the zoom level
    }

    /**
     * The scale value becomes the stroke width directly and replaces any width set through
     * lineWidth.
     */
    override fun onScaleChanged(scale: Float) {
        paint.strokeWidth = scale
    }

    /**
     * Color and width have no fields of their own; both read and write the shared paint.
     */
    override var overlayColor: Int
        get() = paint.color
        set(value) {
            paint.color = value
        }

    override var lineWidth: Float
        get() = paint.strokeWidth
        set(value) {
            paint.strokeWidth = value
        }
}
