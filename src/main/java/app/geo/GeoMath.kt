/*
 * Collects geometry helpers for map code: outcode tests of points and segments against a
 * BoundingBox, path lengths and interpolation along a polyline, bearings and offsets, zoom
 * selection for a box on screen, line intersection, dateline and angle wrapping, and number
 * formatting. Nearly everything sits in the Helper companion, reached directly on GeoMath or
 * through GeoMath.helper; lineIntersectsBox needs a GeoMath instance and calls the companion's
 * outcode functions. Path lengths and interpolation measure segments through one shared
 * GeoDistance object. Several helpers write into a caller-supplied GeoPoint instead of returning a
 * new one.
 */
package app.geo

import model.BoundingBox
import model.GeoPoint
import model.GeoPoint2
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Static helpers for geographic/mathematical calculations.
 */
class GeoMath {

    /**
     * Outcode-based test whether the segment from [lineStart] to [lineEnd] reaches into [bbox].
     * Gives up after three clipping steps and then reports true.
     */
    fun lineIntersectsBox(lineStart: GeoPoint2, lineEnd: GeoPoint2, bbox: BoundingBox): Boolean {

        // Outcode bits: 8 above north, 4 below south, 2 east of the east edge, 1 west of the west
        // edge; 0 means inside the box.
        var startCode = pointOutcode(lineStart, bbox)
        var endCode = pointOutcode(lineEnd, bbox)

        val north = bbox.north()
        val south = bbox.south()
        val east = bbox.east()
        val west = bbox.west()

        var iteration = 0

        do {
            // Both ends inside (both codes 0): the segment reaches the box.
            if ((startCode or endCode) == 0) return true
            // A shared bit puts both ends beyond the same edge, so the segment cannot reach the
            // box; for example two points both north of it share bit 8.
            if ((startCode and endCode) != 0) return false

            // Clips the start end while it is outside, otherwise the end point.
            val code = if (startCode > 0) startCode else endCode

            val startLon = lineStart.longitude
            val endLon = lineEnd.longitude
            val startLat = lineStart.latitude
            val endLat = lineEnd.latitude

            val lon: Double
            val lat: Double

            // North and south are tried before east and west; each branch intersects the line
            // through the two original points with that edge.
            if ((code and 8) > 0) {
                lon = startLon + (endLon - startLon) * (north - startLat) / (endLat - startLat)
                lat = north
            } else if ((code and 4) > 0) {
                lon = startLon + (endLon - startLon) * (south - startLat) / (endLat - startLat)
                lat = south
            } else if ((code and 2) > 0) {
                lat = startLat + (endLat - startLat) * (east - startLon) / (endLon - startLon)
                lon = east
            } else {
                lat = startLat + (endLat - startLat) * (west - startLon) / (endLon - startLon)
                lon = west
            }

            // Only the outcode of the clipped end is replaced; lineStart and lineEnd themselves
            // are not modified.
            if (code == startCode) {
                startCode = outcodeOf(lon, lat, bbox)
            } else {
                endCode = outcodeOf(lon, lat, bbox)
            }
        } while (iteration++ < 2)

        // After three passes (iteration 0, 1 and 2) without a decision the segment is counted as
        // intersecting.
        return true
    }

    /**
     * Objects here are created once with the class and shared by every caller, including the two
     * DecimalFormat instances.
     */
    companion object Helper {

        /** Callers reach these helpers as `GeoMath.helper`. */
        val helper: Helper get() = this

        /** Default distance calculator used by all helpers */
        private val calculator = GeoDistance()

        private val calculatorLazy: Lazy<DistanceCalculator> = lazy { DistanceCalculator.SphericalCalculator() }

        /**
         * At most nine fraction digits with trailing zeros dropped, and Locale.US symbols so the
         * decimal separator is a dot whatever the device locale; 1.23456789012 formats as
         * "1.23456789".
         */
        private val preciseFormat = DecimalFormat(
            "##.#########",
            DecimalFormatSymbols(Locale.US)
        )

        /**
         * At most one fraction digit, rounded half-even by DecimalFormat's default: 12.34 gives
         * "12.3" and 12.0 gives "12".
         */
        private val roughFormat = DecimalFormat(
            "#####.#",
            DecimalFormatSymbols(Locale.US)
        )

        // ---------------------------------------------------------------------
        //  Coordinate helpers
        // ---------------------------------------------------------------------

        fun outcodeOf(
            longitude: Double,
            latitude: Double,
            bbox: BoundingBox
        ): Int {

            var code = 0

            // A point that bbox.contains reports as inside returns 0 at once, whatever the edge
            // comparisons would give.
            if (bbox.contains(latitude, longitude)) {
                return code
            }

            when {
                // Latitude and longitude bits are set independently, so a corner region gets two
                // bits: north-east is 0b1010 = 10.
                latitude > bbox.north() -> code = code or 0b1000
                latitude < bbox.south() -> code = code or 0b0100
            }

            when {
                longitude > bbox.east() -> code = code or 0b0010
                longitude < bbox.west() -> code = code or 0b0001
            }

            return code
        }

        fun pointOutcode(point: GeoPoint2, bbox: BoundingBox): Int {
            return outcodeOf(point.longitude, point.latitude, bbox)
        }

        // ---------------------------------------------------------------------
        //  Distances
        // ---------------------------------------------------------------------

        fun distanceBetween(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
            // Delegates to the shared GeoDistance instance; pointDistance, the path-length helpers
            // and interpolateAlongPath all measure through this object.
            return calculator.distance(lat1, lon1, lat2, lon2)
        }

        fun pointDistance(first: GeoPoint2, second: GeoPoint2): Double {
            return distanceBetween(
                first.latitude,
                first.longitude,
                second.latitude,
                second.longitude
            )
        }

        // ---------------------------------------------------------------------
        //  Formatting
        // ---------------------------------------------------------------------

        fun formatRounded(value: Double): String {
            // formatRounded and formatRoundedValue both use roughFormat and give the same text.
            return roughFormat.format(value)
        }

        fun formatPrecise(value: Double): String {
            return preciseFormat.format(value)
        }

        fun formatRoundedValue(value: Double): String {
            return roughFormat.format(value)
        }

        /** Path length for a list starting at [startIndex] */
        fun pathLengthFrom(list: ArrayList<GeoPoint>?, startIndex: Int): Double {

            // Null, empty or single-point lists have no segments and give 0.
            if (list == null || list.size < 2) return 0.0

            val size = list.size

            // A start index at or past the end gives 0; with three points and startIndex 1 only
            // the segment from point 1 to point 2 is summed.
            if (startIndex >= size) return 0.0

            var prev = list[startIndex]
            var total = 0.0

            for (i in startIndex + 1 until size) {
                val next = list[i]
                // Segment lengths are added in list order; the path is not closed back to its
                // first point.
                total += calculator.distanceBetweenPoints(prev, next)
                prev = next
            }

            return total
        }

        fun pathLength(points: List<GeoPoint2>?): Double {

            // Null or fewer than two points give 0.0.
            if (points == null || points.size < 2) return 0.0

            var prev = points[0]
            var total = 0.0
            val size = points.size

            for (i in 1 until size) {
                val next = points[i]
                total += calculator.distanceBetweenPoints(prev, next)
                prev = next
            }

            return total
        }

        /**
         * vararg form of pathLength for a fixed set of GeoPoint values.
         */
        fun pathLengthOf(vararg points: GeoPoint): Double {

            if (points.size < 2) return 0.0

            var prev = points[0]
            var total = 0.0

            for (i in 1 until points.size) {
                total += calculator.distanceBetweenPoints(prev, points[i])
                prev = points[i]
            }

            return total
        }

        // ---------------------------------------------------------------------
        //  Zoom calculation
        // ---------------------------------------------------------------------

        fun computeZoomLevel(
            bbox: BoundingBox,
            screenWidth: Int,
            screenHeight: Int,
            densityFactor: Float = 1f,
            startZoom: Int = 19,
            tileSize: Int = 256
        ): Int {

            // Box width and height in metres are compared with the ground span the screen covers
            // at each zoom.
            val boundsWidthMetric = bbox.widthMeters()
            val boundsHeightMetric = bbox.heightMeters()
            val latitude = bbox.center().latitude

            // Searches downward from startZoom, so the first match is the most detailed zoom at
            // which the whole box fits in both directions.
            var zoom = startZoom

            // Zoom 0 is never tested; if no level from startZoom down to 1 fits, the result is -1.
            while (zoom > 0) {

                val resolution = groundResolution(
                    latitude = latitude,
                    zoomLevel = zoom,
                    densityFactor = densityFactor,
                    tileSize = tileSize.toLong()
                )

                // Both comparisons are strict, so a box exactly as wide as the screen's span does
                // not fit at that zoom.
                if (screenWidth * resolution > boundsWidthMetric &&
                    screenHeight * resolution > boundsHeightMetric
                ) {
                    return zoom
                }

                zoom--
            }

            return -1
        }

        /**
         * Metres per pixel at a latitude: circumference · cos(latitude) / (tileSize · 2^zoom ·
         * density). Example: latitude 0, tileSize 256 and density 1 give about 156,543 m at zoom 0
         * and about 0.299 m at zoom 19.
         */
        private fun groundResolution(
            latitude: Double,
            zoomLevel: Int,
            densityFactor: Float,
            tileSize: Long
        ): Double {

            // Earth's equatorial circumference in metres, 2π · 6378137.
            val EARTH_CIRC = 4.007501668557849E7

            // 0.017453292519943295 is π/180, converting degrees to radians; tileSize shl zoomLevel
            // is tileSize · 2^zoom held in a Long.
            return EARTH_CIRC * Math.cos(latitude * 0.017453292519943295) /
                    ((tileSize shl zoomLevel) * densityFactor)
        }

        /**
         * Initial great-circle bearing in degrees (0 = north, clockwise) from [from] to [to].
         */
        fun getBearing(from: GeoPoint2, to: GeoPoint2): Double {
            // Forward azimuth: θ = atan2(sin Δλ·cos φ2, cos φ1·sin φ2 − sin φ1·cos φ2·cos Δλ).
            // Example: from (0, 0) to (0, 1) gives y = sin 1° and x = 0, so 90°, due east.
            val lat1 = Math.toRadians(from.latitude)
            val lat2 = Math.toRadians(to.latitude)
            val dLon = Math.toRadians(to.longitude - from.longitude)
            val y = Math.sin(dLon) * Math.cos(lat2)
            val x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)
            // Adding 360 before % 360 turns atan2's −180..180 output into 0..360, so −90 becomes
            // 270.
            return (Math.toDegrees(Math.atan2(y, x)) + 360.0) % 360.0
        }

        /**
         * Moves [distance] metres from the first point of [path] on [bearing] into [result], but
         * not past the path's end point.
         */
        fun offsetAlongPath(path: List<GeoPoint2>, bearing: Double, distance: Double, result: GeoPoint) {
            // path must hold at least one point; the position uses only its first and last points,
            // while the others count only through pathLength.
            val start = path[0]
            val end = path[path.size - 1]
            // A distance that reaches the total path length snaps to the last point; a
            // single-point path has length 0 and so returns that point for any non-negative
            // distance.
            if (distance >= pathLength(path)) {
                result.set(end.latitude, end.longitude)
                return
            }
            // Mean Earth radius in metres, not the radius SphericalCalculator uses.
            val r = 6371008.8
            val d = distance / r
            val b = Math.toRadians(bearing)
            val lat1 = Math.toRadians(start.latitude)
            val lon1 = Math.toRadians(start.longitude)
            // The offset follows a great circle from the first point on the given bearing, not the
            // path's own segments, using the same formula as
            // SphericalCalculator.computeDestination.
            val lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b))
            val lon2 = lon1 + Math.atan2(
                Math.sin(b) * Math.sin(d) * Math.cos(lat1),
                Math.cos(d) - Math.sin(lat1) * Math.sin(lat2)
            )
            result.set(Math.toDegrees(lat2), Math.toDegrees(lon2))
        }

        /**
         * Degrees as label text: whole degrees without decimals, e.g. "45°", "-0.5°", "12.25°".
         */
        fun formatDegrees(value: Double): String {
            // Rounding to six decimals first removes float noise, so 45.0000001 becomes 45.0 and
            // prints as "45°".
            val rounded = Math.round(value * 1E6) / 1E6
            // Whole values print through Long with no decimal point; others go through BigDecimal
            // with trailing zeros stripped and plain notation, so 12.25 prints "12.25°" and never
            // in exponent form.
            return if (rounded == Math.rint(rounded)) rounded.toLong().toString() + "°"
            else java.math.BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString() + "°"
        }

        // ---------------------------------------------------------------------
        //  Line intersection
        // ---------------------------------------------------------------------

        fun intersectLines(
            lineStartA: GeoPoint2,
            lineEndA: GeoPoint2,
            lineStartB: GeoPoint2,
            lineEndB: GeoPoint2,
            extendToInfinity: Boolean,
            result: GeoPoint
        ): Boolean {

            // Lines are treated as straight in the latitude/longitude plane; the denominator is
            // the cross product of the two direction vectors.
            val denominator = (lineEndB.latitude - lineStartB.latitude) *
                    (lineEndA.longitude - lineStartA.longitude) -
                    (lineEndB.longitude - lineStartB.longitude) *
                    (lineEndA.latitude - lineStartA.latitude)

            // Parallel or collinear lines, and zero-length segments, give 0 and are reported as
            // not intersecting, leaving result untouched.
            if (denominator == 0.0) return false

            val ti = (lineEndB.longitude - lineStartB.longitude) *
                    (lineStartA.latitude - lineStartB.latitude) -
                    (lineEndB.latitude - lineStartB.latitude) *
                    (lineStartA.longitude - lineStartB.longitude)

            val tj = (lineEndA.longitude - lineStartA.longitude) *
                    (lineStartA.latitude - lineStartB.latitude) -
                    (lineEndA.latitude - lineStartA.latitude) *
                    (lineStartA.longitude - lineStartB.longitude)

            // tAlpha is the position along A and tBeta along B, as fractions of each segment.
            // Example: A from (lat 0, lon 0) to (0, 2) and B from (−1, 1) to (1, 1) give
            // denominator 4, ti = tj = 2, both fractions 0.5 and the point (0, 1).
            val tAlpha = ti / denominator
            val tBeta = tj / denominator

            // With extendToInfinity the range test is skipped, so any non-parallel pair yields the
            // crossing of the infinite lines; otherwise both fractions must lie within 0..1, ends
            // included.
            val intersects = extendToInfinity ||
                    (tAlpha in 0.0..1.0 && tBeta >= 0.0 && tBeta <= 1.0)

            if (intersects) {
                val lng = lineStartA.longitude +
                        tAlpha * (lineEndA.longitude - lineStartA.longitude)
                val lat = lineStartA.latitude +
                        tAlpha * (lineEndA.latitude - lineStartA.latitude)

                // result is written only when the method returns true.
                result.set(lat, lng)
            }

            return intersects
        }

        // ---------------------------------------------------------------------
        //  Destination + interpolation
        // ---------------------------------------------------------------------

        fun destinationPoint(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double,
            fraction: Double,
            result: GeoPoint
        ) {

            // Works as a flat interpolation in degrees: the start moves toward the second point by
            // fraction of their straight-line degree distance, which equals lat1 + fraction·(lat2
            // − lat1) and likewise for longitude. Example: fraction 0.5 from (0, 0) to (2, 4)
            // gives (1, 2); fractions outside 0..1 land before the start or past the second point.
            val dLon = lon1 - lon2
            val dLat = lat1 - lat2
            val distance = Math.sqrt(Math.pow(dLat, 2.0) + Math.pow(dLon, 2.0))

            // atan2(Δlon, Δlat) measures the angle from the latitude axis, which is why cos goes
            // with latitude and sin with longitude below; identical points give distance 0, so
            // result is the start point.
            val angle = Math.atan2(lon2 - lon1, lat2 - lat1)
            val distAngle = distance * fraction

            val lat = lat1 + Math.cos(angle) * distAngle
            val lng = lon1 + Math.sin(angle) * distAngle

            result.set(lat, lng)
        }

        fun interpolateAlongPath(
            path: List<GeoPoint2>,
            totalDistance: Double,
            targetDistance: Double,
            result: GeoPoint
        ) {

            // totalDistance comes from the caller and is used only for the end shortcut; segment
            // lengths are measured again through pointDistance.
            var currentSegment = 0.0
            var accumulated = 0.0

            // A target of exactly 0 returns the first point, or leaves result unchanged for an
            // empty path.
            if (targetDistance == 0.0) {
                if (path.size > 0) result.set(path[0])
                return
            }

            val size = path.size

            // Targets at or past totalDistance snap to the last point.
            if (targetDistance >= totalDistance) {
                result.set(path[size - 1])
                return
            }

            var i = 1

            // Adds segment lengths until the running sum reaches the target; i then indexes the
            // segment's end point and currentSegment holds its length. A zero-length segment
            // cannot stop the loop, since it leaves the sum below the target.
            while (i < size) {

                val prev = path[i - 1]
                val curr = path[i]

                currentSegment = pointDistance(prev, curr)
                accumulated += currentSegment

                if (accumulated >= targetDistance) break

                i++
            }

            // If the loop runs out, i equals size; this keeps it on the last segment.
            i = i.coerceAtMost(size - 1)

            // Example: segments of 100 m and 50 m with a target of 120 m stop at i = 2 with
            // accumulated 150; that segment starts at 100, so 20 m in gives fraction 20 / 50 =
            // 0.4.
            val segmentStart = accumulated - currentSegment
            val distIntoSegment = targetDistance - segmentStart

            val from = path[i - 1]
            val to = path[i]

            // The fraction is applied in degree space by destinationPoint, so the point lies on
            // the straight line between the two vertices.
            destinationPoint(
                from.latitude, from.longitude,
                to.latitude, to.longitude,
                distIntoSegment / currentSegment,
                result
            )
        }

        // ---------------------------------------------------------------------
        //  Dateline and angle utilities
        // ---------------------------------------------------------------------

        fun crossesDateline(p0: GeoPoint2, p1: GeoPoint2): Boolean {

            val lon1 = p0.longitude
            val lon2 = p1.longitude

            // If MathUtils.hasOppositeSigns reports false for the two longitudes, the segment is
            // not treated as crossing the ±180 line.
            if (!MathUtils.hasOppositeSigns(lon1, lon2)) return false

            val deltaBetween = Math.abs(lon1 - lon2)

            // Gap measured the other way round, through ±180; the dateline counts as crossed when
            // that gap is shorter. Example: 170 and −170 are 340 apart directly but 20 across, so
            // true; 10 and −10 give 20 against 340, so false.
            val deltaOver180Sum =
                Math.abs(Math.min(lon1, lon2) + 360 - Math.max(lon1, lon2))

            return deltaOver180Sum < deltaBetween
        }

        fun normalizeAngle(angle: Float): Float =
            MathUtils.floatMod(angle, 360)

        fun normalizeAngleInt(angle: Int): Int =
            MathUtils.intMod(angle, 360)

        fun wrapValue(
            value: Double,
            minValue: Double,
            maxValue: Double
        ): Double {

            // Shifts out-of-range values by whole multiples of range. Example with −180..180
            // (range 360): 190 gives steps 370, one range, so −170; −190 gives 170; 540 gives
            // steps 720, two ranges, so −180.
            val range = maxValue - minValue

            return if (value < minValue) {
                // Math.rint rounds |value| to the nearest whole number before maxValue is added,
                // and toInt truncates the quotient toward zero; values from minValue to maxValue,
                // bounds included, are returned unchanged.
                val steps = Math.rint(Math.abs(value)) + maxValue
                value + (steps / range).toInt() * range
            } else if (value > maxValue) {
                val steps = Math.rint(Math.abs(value)) + maxValue
                value - (steps / range).toInt() * range
            } else {
                value
            }
        }

        /**
         * Applied to latitude this wraps instead of clamping: 100 gives steps 190, one range of
         * 180, so −80.
         */
        fun clampLatitude(value: Double): Double =
            wrapValue(value, -90.0, 90.0)

        fun wrapLongitude(value: Double): Double =
            wrapValue(value, -180.0, 180.0)
    }
}
