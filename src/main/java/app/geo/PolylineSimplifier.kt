/*
 * Reduces a point sequence in two stages: simplify first drops each point closer than epsilon to
 * the last kept point, then simplifySegment runs Ramer–Douglas–Peucker recursion over the points
 * that remain. All geometry goes through a DistanceProvider, so the same code serves each point
 * type that has a nested provider. simplify and the recursion share two arrays: the compacted
 * point list and an IntArray of flags, where 1 means keep. simplify reads the flags only after the
 * top-level recursive call returns.
 */
package app.geo

import model.GeoPoint
import model.GeoPoint2
import app.model.TrackPoint

/**
 * Simplifies a list of points using the Ramer–Douglas–Peucker algorithm.
 */
class PolylineSimplifier<T>(
    private val dProvider: DistanceProvider<T>,
    private val zeroPoint: T
) {

    /**
     * Builds a list of exactly cap copies of zeroPoint so that simplify can assign by index; only
     * the first nv slots are read afterwards.
     */
    private fun newFilledList(cap: Int): MutableList<T> {
        val l = ArrayList<T>(cap)
        for (i in 0 until cap) l += zeroPoint
        return l
    }

    /**
     * Recursive part of the algorithm, the real magic
     * happens here
     */
    private fun simplifySegment(
        epsilon: Float,
        veryList: List<T>,
        a: Int,
        b: Int,
        marked: IntArray
    ) {
        // A segment with no interior point has nothing to test, and this is also where the
        // recursion stops.
        if (b <= a + 1) {
            return
        }
        val first = a
        val last = b
        val v = dProvider.subtract(veryList[last], veryList[first])
        val vv: Double = dProvider.dot(v, v)
        var maxi = 0
        var maxd = 0.0

        // Each interior point is measured against the segment, not the infinite line: a
        // non-positive wv means the point lies before a, wv at or past vv means it lies past b,
        // and otherwise the distance is to its perpendicular foot.
        for (i in a + 1 until b) {
            val w = dProvider.subtract(veryList[i], veryList[a])
            val wv: Double = dProvider.dot(w, v)
            val d: Double =
                when {
                    (wv <= 0.0) -> dProvider.squaredDistance(veryList[i], veryList[a])
                    (vv <= wv) -> dProvider.squaredDistance(veryList[i], veryList[b])
                    else -> {
                        // h works out to a + v·(wv/vv), the foot of the perpendicular. Example:
                        // a=(0,0), b=(10,0) and point (4,3) give v=(10,0), vv=100, wv=40, f=-0.4
                        // and h=(4,0).
                        val f = -(wv / vv)
                        val h = dProvider.subtract(veryList[a], dProvider.scale(v, f))
                        dProvider.squaredDistance(veryList[i], h)
                    }
                }
            if (d <= maxd)
                continue
            maxi = i
            maxd = d
        }
        // Distances are compared squared, so epsilon is in the unit whose square squaredDistance
        // returns. The farthest point is kept and splits the segment in two.
        if (maxd > epsilon * epsilon) {
            marked[maxi] = 1
            simplifySegment(epsilon, veryList, first, maxi, marked)
            simplifySegment(epsilon, veryList, maxi, last, marked)
        }
    }

    /**
     * Simplify all points using [simplifySegment]
     */
    fun simplify(epsilon: Float, poly: List<T>?): ArrayList<T> {
        // A null input yields a new empty list. A list with fewer than two points comes back as
        // the same instance when it is already an ArrayList.
        if (poly == null) {
            return ArrayList()
        } else if (poly.size < 2) {
            return poly as? ArrayList<T> ?: ArrayList(poly)
        }

        val n = poly.size
        val epsilonSquared = epsilon * epsilon
        val veryList: MutableList<T> = newFilledList(n)
        val marked = IntArray(n)
        val res = ArrayList<T>()

        for (i in 0 until n) {
            marked[i] = 0
        }
        veryList[0] = poly[0]
        var previousIndex = 0
        var currentIndex = 1
        var nv = 1
        // Each point is compared with the last kept point, not with its direct neighbour. Example
        // with epsilon 5 on a line at positions 0, 3, 6, 8: 3 is dropped, 6 is kept, and 8 is
        // dropped because it is 2 from 6.
        while (currentIndex < n) {
            if (dProvider.squaredDistance(poly[currentIndex], poly[previousIndex]) < epsilonSquared) {
                currentIndex++
                continue
            }
            veryList[nv] = poly[currentIndex]
            nv++
            previousIndex = currentIndex
            currentIndex++
        }

        // If the last input point was filtered out, it is appended anyway. This means nv is always
        // at least 2, so the index nv - 1 below is valid.
        if (previousIndex < n - 1) {
            veryList[nv] = poly[n - 1]
            nv++
        }
        // Both endpoints are flagged here because the recursion only ever flags interior points.
        marked[nv - 1] = 1
        marked[0] = marked[nv - 1]
        simplifySegment(epsilon, veryList, 0, nv - 1, marked)
        for (i in 0 until nv) {
            if (marked[i] == 1) {
                res.add(veryList[i])
            }
        }

        return res
    }

    /**
     * simplifySegment passes the results of subtract and scale back into dot and squaredDistance,
     * so every provider must accept its own outputs there.
     */
    interface DistanceProvider<T> {

        fun scale(v: T, d: Double): T

        fun subtract(o1: T, o2: T): T

        fun squaredDistance(o1: T, o2: T): Double

        fun dot(o1: T, o2: T): Double

        /**
         * A distance provider for `GeoPoint`s.
         */
        class GeoDistanceProvider : DistanceProvider<GeoPoint> {
            private val geoDistance = GeoDistance()

            override fun scale(v: GeoPoint, d: Double): GeoPoint {
                return v.scale(d)
            }

            override fun subtract(o1: GeoPoint, o2: GeoPoint): GeoPoint {
                return o1.subtract(o2)
            }

            override fun squaredDistance(o1: GeoPoint, o2: GeoPoint): Double {
                val d = geoDistance.distanceBetweenPoints(o1, o2)
                return d * d
            }

            override fun dot(o1: GeoPoint, o2: GeoPoint): Double {
                return o1.dot(o2)
            }
        }

        /**
         * A distance provider for [TrackPoint]s.
         */
        class SpatialDistanceProvider : DistanceProvider<TrackPoint> {
            private val geoDistance = GeoDistance()

            override fun scale(v: TrackPoint, d: Double): TrackPoint {
                return v.scale(d)
            }

            override fun subtract(o1: TrackPoint, o2: TrackPoint): TrackPoint {
                return o1.subtract(o2)
            }

            override fun squaredDistance(o1: TrackPoint, o2: TrackPoint): Double {
                val d = geoDistance.distanceBetweenPoints(o1, o2)
                return d * d
            }

            override fun dot(o1: TrackPoint, o2: TrackPoint): Double {
                return o1.dot(o2)
            }
        }

        /**
         * A distance provider for [GeoPoint2]s.
         */
        class PlanarDistanceProvider : DistanceProvider<GeoPoint2> {
            private val geoDistance = GeoDistance()

            /**
             * Scaling and subtraction here treat raw latitude and longitude as plane coordinates,
             * while squaredDistance delegates to GeoDistance.
             */
            override fun scale(v: GeoPoint2, d: Double): GeoPoint {
                return GeoPoint(v.latitude * d, v.longitude * d)
            }

            override fun subtract(o1: GeoPoint2, o2: GeoPoint2): GeoPoint {
                return GeoPoint(o1.latitude - o2.latitude, o1.longitude - o2.longitude)
            }

            override fun squaredDistance(o1: GeoPoint2, o2: GeoPoint2): Double {
                val d = geoDistance.distanceBetweenPoints(o1, o2)
                return d * d
            }

            override fun dot(o1: GeoPoint2, o2: GeoPoint2): Double {
                return o1.latitude * o2.latitude + o1.longitude * o2.longitude
            }
        }
    }
}
