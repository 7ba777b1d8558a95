/*
 * For each zoom in a range, walks every consecutive pair of track points and reports each tile the
 * segment passes through to a TileVisitor, dropping immediate repeats of the same tile. When the
 * start and end tiles share a row or column, the run between them is stepped straight. Otherwise
 * walkSegment takes the current tile's box, finds which edge the path from the crossing point to
 * the segment end cuts, steps to that neighbour, and pushes the crossing point a little past the
 * border before recomputing its tile. All working buffers and the repeat filter are mutable fields
 * reused by every walk on an instance. walkZoomRange resets the filter and ends with onFinished;
 * countTiles wraps it with a counter.
 */
package com.miberen.mapapp

import app.geo.GeoMath
import geo.TileEnumerator
import model.BoundingBox
import model.GeoPoint
import model.GeoPoint2

/**
 * Calculates all the tiles which are touched by an array of GeoPoints (2 or more).
 *
 * @param points The way-points of the track or route.
 * @param tileSize The tile size.
 */
class TileLineTracer(private val points: ArrayList<GeoPoint2>?, private val tileSize: Int, maxAllowedElevation: Float) {

    private val tileMath = MercatorProjection()
    private val segEnds = SegmentEnds()
    /**
     * Each holds a tile [x, y] pair written by latLonToTileXY.
     */
    private val startTile = LongArray(2)
    private val endTile = LongArray(2)
    private val tmpDouble = DoubleArray(2)

    private val edgeHelper = BoundingBox()

    /* the end points of the edge to test */
    private val edgeStart = GeoPoint()
    private val edgeEnd = GeoPoint()

    /* the intersection pt */
    private val intersection = GeoPoint()

    /* the current border crossing position */
    private var crossing = GeoPoint()

    /* the current path: the crossing position and the segment's end point */
    private val pathPoints = java.util.ArrayList<GeoPoint2>()

    /**
     * The last emitted tile; lastX starts at Long.MAX_VALUE, which no tile column reaches, so the
     * first tile is always emitted.
     */
    private var lastX = Long.MAX_VALUE
    private var lastY = Long.MIN_VALUE
    private var lastZoom = -1

    private val pointCount: Int

    init {
        // Two points are required; seeding pathPoints gives it the two slots that later index
        // writes replace.
        if (points == null || points.size < 2) throw java.lang.IllegalArgumentException()
        pointCount = points.size
        pathPoints.add(points[0])
        pathPoints.add(points[1])
    }

    /**
     * Only consecutive duplicates are dropped, across segments and zooms alike; a tile revisited
     * later is emitted again.
     */
    private fun emitTile(tx: Long, ty: Long, zoom: Int, callback: TileEnumerator.TileVisitor) {
        if (lastX != tx || lastY != ty || lastZoom != zoom) {
            callback.onTile(tx, ty, zoom)
            lastX = tx
            lastY = ty
            lastZoom = zoom
        }
    }

    /**
     * Emits the inclusive run when exactly one coordinate differs, e.g. (5,3) to (5,6) emits
     * (5,3), (5,4), (5,5), (5,6); returns false for diagonal or identical tiles.
     */
    private fun walkAxisAligned(
        stx: Long,
        sty: Long,
        etx: Long,
        ety: Long,
        zoom: Int,
        callback: TileEnumerator.TileVisitor
    ): Boolean = when {
        (stx == etx && sty != ety) -> {
            val step = if (sty < ety) 1 else -1
            var tyWalker = sty
            while (step < 0 && tyWalker >= ety || step > 0 && tyWalker <= ety) {
                emitTile(stx, tyWalker, zoom, callback)
                tyWalker += step
            }
            true
        }

        (sty == ety && stx != etx) -> {
            val step = if (stx < etx) 1 else -1
            var txWalker = stx
            while (step < 0 && txWalker >= etx || step > 0 && txWalker <= etx) {
                emitTile(txWalker, sty, zoom, callback)
                txWalker += step
            }
            true
        }

        else -> false
    }

    private fun walkSegments(zoom: Int, callback: TileEnumerator.TileVisitor) {
        // Segment i joins points i-1 and i, so n points give n-1 segments.
        for (i in 1 until pointCount) {
            segEnds.setEnds(points!![i - 1], points[i])
            walkSegment(segEnds, zoom, callback)
        }
    }

    private fun walkSegment(segEnds: SegmentEnds, zoom: Int, callback: TileEnumerator.TileVisitor) {
        val start = segEnds.start
        val end = segEnds.end

        toTileXY(start, zoom, startTile)
        toTileXY(end, zoom, endTile)

        var stx = startTile[0]
        var sty = startTile[1]
        val etx = endTile[0]
        val ety = endTile[1]


        // Identical start and end tiles emit just that one tile.
        if (stx != etx || sty != ety) {

            if (walkAxisAligned(stx, sty, etx, ety, zoom, callback)) return

            /**
             * Start tile is different from the end tile.
             * Emit/callback the current ("starting") tile.
             */
            emitTile(stx, sty, zoom, callback)

            // offset by which the crossing position is moved on past a tile border
            val thres = tileMath.getGroundResolution(start.latitude, zoom, tileSize) * 4.0

            // initialize to crossing=start and the segment's end point
            pathPoints[1] = end
            crossing.set(start)

            // 'crossing' will be updated during the following lines.
            do {
                tileMath.tileXYToLatLon(stx, sty, zoom, tileSize, tmpDouble)
                val ax0 = tmpDouble[0]
                val ay0 = tmpDouble[1]
                tileMath.tileXYToLatLon(stx + 1, sty + 1, zoom, tileSize, tmpDouble)
                val ax1 = tmpDouble[0]
                val ay1 = tmpDouble[1]
                // The box spans from this tile's corner to the next diagonal tile's corner,
                // covering exactly tile (stx, sty).
                edgeHelper.set(ax0, ay1, ax1, ay0)

                // Edges are tested top, right, bottom, left and the first hit decides the step; a
                // top hit lowers the row. With no hit the tile stays and intersection keeps its
                // previous value.
                if (GeoMath.intersectLines(
                        edgeHelper.getTopLeft(edgeStart),
                        edgeHelper.getTopRight(edgeEnd),
                        crossing,
                        end,
                        false,
                        intersection
                    )
                ) {
                    sty--
                } else if (GeoMath.intersectLines(
                        edgeHelper.getTopRight(edgeStart),
                        edgeHelper.getBottomRight(edgeEnd),
                        crossing,
                        end,
                        false,
                        intersection
                    )
                ) {
                    stx++
                } else if (GeoMath.intersectLines(
                        edgeHelper.getBottomLeft(edgeStart),
                        edgeHelper.getBottomRight(edgeEnd),
                        crossing,
                        end,
                        false,
                        intersection
                    )
                ) {
                    sty++
                } else if (GeoMath.intersectLines(
                        edgeHelper.getBottomLeft(edgeStart),
                        edgeHelper.getTopLeft(edgeEnd),
                        crossing,
                        end,
                        false,
                        intersection
                    )
                ) {
                    stx--
                }

                emitTile(stx, sty, zoom, callback)
                val prevTx = stx

                // Once the new tile shares a row or column with the end tile, the straight run
                // finishes the segment.
                if (walkAxisAligned(stx, sty, etx, ety, zoom, callback)) return

                // Moves the crossing past the border by four ground resolutions at the start
                // latitude, so the next lookup lands inside the new tile, not on its edge.
                updatePath(intersection, thres)

                toTileXY(crossing, zoom, startTile)

                stx = startTile[0]
                val ty = startTile[1]

                // If the pushed crossing falls in another tile than the edge step chose, e.g. near
                // a corner, that tile is emitted too and becomes current.
                if (stx != prevTx || ty != sty) {
                    emitTile(stx, ty, zoom, callback)
                    sty = ty
                }
            } while (stx != etx || sty != ety)
        } else {
            emitTile(stx, sty, zoom, callback)
        }
    }

    private fun toTileXY(p: GeoPoint2, zoom: Int, target: LongArray) {
        tileMath.latLonToTileXY(p.latitude, p.longitude, zoom, tileSize, target)
    }

    /**
     * crossing now refers to the intersection object, and the path runs from it to the segment
     * end; offsetAlongPath gets the bearing to that end and the threshold, with crossing as its
     * output point.
     */
    private fun updatePath(p: GeoPoint, threshold: Double) {
        crossing = p
        pathPoints[0] = crossing
        GeoMath.let { helper ->
            var bearing = helper.getBearing(crossing, pathPoints[1])
            helper.offsetAlongPath(pathPoints, bearing, threshold, crossing)
        }
    }

    /**
     * Counts emissions over all zooms, so a tile revisited non-consecutively is counted again.
     */
    fun countTiles(startZoom: Int, endZoom: Int): Long {
        val counter = TileEnumerator.TileCounter()
        walkZoomRange(startZoom, endZoom, counter)
        return counter.count
    }

    /**
     * The zoom range is inclusive; a startZoom above endZoom walks nothing but still calls
     * onFinished.
     */
    fun walkZoomRange(startZoom: Int, endZoom: Int, callback: TileEnumerator.TileVisitor) {
        var zoom = startZoom
        lastX = Long.MAX_VALUE
        lastY = Long.MIN_VALUE
        lastZoom = -1

        while (zoom <= endZoom) {
            walkSegments(zoom, callback)
            zoom++
        }
        callback.onFinished()
    }

    /**
     * Holds the current segment's end points by reference, not copies.
     */
    private class SegmentEnds {
        lateinit var start: GeoPoint2
        lateinit var end: GeoPoint2

        fun setEnds(start: GeoPoint2, end: GeoPoint2) {
            this.start = start
            this.end = end
        }
    }
}
