/*
 * Computes distances and destination points through one abstract base with three interchangeable
 * strategies: Android's Location.distanceTo, a spherical haversine model and the iterative
 * Vincenty solution on an ellipsoid. Callers use distance and destination, which unpack GeoPoint2
 * coordinates into plain doubles and hand them to the subclass's distanceMeters or
 * computeDestination. The spherical and Vincenty versions of computeDestination write the result
 * into a caller-supplied GeoPoint and return that same object, so repeated calls can reuse one
 * instance. Ellipsoid carries axis and flattening values and is read only by the Vincenty direct
 * solution; the Vincenty inverse works from its own WGS84 literals.
 */
package app.geo

import android.location.Location
import model.GeoPoint
import model.GeoPoint2
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Base class for all distance algorithms.
 */
abstract class DistanceCalculator {

    /**
     * Normalized API: calculate distance in meters between two points.
     */
    fun distance(start: GeoPoint2, end: GeoPoint2): Double =
        distanceMeters(start.latitude, start.longitude, end.latitude, end.longitude)

    /**
     * Normalized API: compute a destination point from a starting point.
     */
    fun destination(
        start: GeoPoint2,
        distanceMeters: Double,
        bearingDegrees: Double,
        reuseResult: GeoPoint
    ): GeoPoint =
        computeDestination(
            lat = start.latitude,
            lon = start.longitude,
            distanceMeters = distanceMeters,
            bearingDegrees = bearingDegrees,
            reuseResult = reuseResult
        )

    /**
     * Implement these methods in concrete calculators.
     */
    abstract fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double

    /**
     * Contract for subclasses: put into reuseResult the point reached from (lat, lon) after
     * distanceMeters along bearingDegrees, and return it; in the spherical and Vincenty versions
     * bearing 0 points north and 90 east.
     */
    abstract fun computeDestination(
        lat: Double,
        lon: Double,
        distanceMeters: Double,
        bearingDegrees: Double,
        reuseResult: GeoPoint
    ): GeoPoint


    /**
     * Ellipsoidal model used by Vincenty.
     */
    class Ellipsoid(
        val semiMajorAxis: Double,
        val semiMinorAxis: Double,
        val flattening: Double,
        private val inverseFlattening: Double
    ) {
        /**
         * Holds the WGS84 instance, built once when the companion initialises and then shared by
         * every defaultEllipsoid caller.
         */
        companion object EllipsoidFactory {

            private val WGS84: Ellipsoid =
                fromInverseFlattening(6378137.0, 298.257223563)

            /**
             * Derives the remaining shape values from a and 1/f: f = 1 / inverseFlattening and b =
             * (1 − f)·a, so a = 6378137 with 1/f = 298.257223563 gives b ≈ 6356752.314 m.
             */
            fun fromInverseFlattening(
                semiMajorAxis: Double,
                inverseFlattening: Double
            ): Ellipsoid {

                // inverseFlattening must be non-zero; 0 would make the flattening infinite and the
                // semi-minor axis negative infinity.
                val flattening = 1.0 / inverseFlattening

                return Ellipsoid(
                    semiMajorAxis,
                    (1.0 - flattening) * semiMajorAxis,
                    flattening,
                    inverseFlattening
                )
            }

            /**
             * Returns the same shared instance on every call; its fields are read-only vals.
             */
            fun defaultEllipsoid(): Ellipsoid = WGS84
        }
    }


    /**
     * Basic Android Location-based distance.
     */
    class LocationCalculator : DistanceCalculator() {

        /**
         * Both Location objects live as long as the calculator and are overwritten on each call,
         * so one instance must not serve overlapping calls from several threads.
         */
        private val startLocation = Location("")
        private val endLocation = Location("")

        override fun distanceMeters(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double
        ): Double {

            startLocation.latitude = lat1
            startLocation.longitude = lon1
            endLocation.latitude = lat2
            endLocation.longitude = lon2

            // Location.distanceTo returns a Float, so the metre value has float precision before
            // it is widened to Double.
            return startLocation.distanceTo(endLocation).toDouble()
        }

        override fun computeDestination(
            lat: Double,
            lon: Double,
            distanceMeters: Double,
            bearingDegrees: Double,
            reuseResult: GeoPoint
        ): GeoPoint {
            TODO("not implemented")
        }
    }


    /**
     * Haversine spherical distance.
     */
    class SphericalCalculator : DistanceCalculator() {

        /**
         * Earth radius in meters used by the spherical model.
         */
        private val EARTH_RADIUS = 6.37814e6

        /**
         * Haversine: a = sin²(Δφ/2) + cos φ1·cos φ2·sin²(Δλ/2), c = 2·atan2(√a, √(1−a)), distance
         * = R·c. Example: two equator points one degree of longitude apart give a ≈ 7.615e-5, c ≈
         * 0.0174533 rad and about 111,319.5 m.
         */
        override fun distanceMeters(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double
        ): Double {

            // The absolute value does not change the result, because each difference only enters
            // through a squared sine.
            val dLonRad = Math.toRadians(Math.abs(lon2 - lon1))

            val lat1Rad = Math.toRadians(lat1)
            val lat2Rad = Math.toRadians(lat2)
            val dLat = Math.toRadians(Math.abs(lat2 - lat1))

            val sinDlat = sin(dLat / 2)
            val a = sinDlat * sinDlat +
                    cos(lat1Rad) * cos(lat2Rad) *
                    sin(dLonRad / 2) * sin(dLonRad / 2)

            // c is the central angle between the points in radians.
            val c = 2.0 * atan2(sqrt(a), sqrt(1.0 - a))

            return EARTH_RADIUS * c
        }

        /**
         * Spherical forward problem on the same radius: φ2 = asin(sin φ1·cos δ + cos φ1·sin δ·cos
         * θ), λ2 = λ1 + atan2(sin θ·sin δ·cos φ1, cos δ − sin φ1·sin φ2), with δ = distance / R.
         * Example: from (0, 0) on bearing 90 over 111,319.5 m, δ ≈ 0.0174533, so φ2 = 0 and λ2 ≈
         * 1°.
         */
        override fun computeDestination(
            lat: Double,
            lon: Double,
            distance: Double,
            bearingDegrees: Double,
            reuseResult: GeoPoint
        ): GeoPoint {

            val latRad = Math.toRadians(lat)
            val lonRad = Math.toRadians(lon)
            val bearingLatRad = Math.toRadians(bearingDegrees)
            // Angular distance δ in radians, using the same radius as distanceMeters so both
            // directions agree.
            val angularDistance = distance / EARTH_RADIUS

            val cosLat = Math.cos(latRad)
            val sinLat = Math.sin(latRad)
            val cosAngDist = Math.cos(angularDistance)
            val sinBearing = Math.sin(bearingLatRad)
            val cosBearing = Math.cos(bearingLatRad)
            val sinAngDist = Math.sin(angularDistance)

            val lat2 = asin(sinLat * cosAngDist + cosLat * sinAngDist * cosBearing)
            // Longitude is not wrapped, so moving east from near 180° can give a value above 180.
            val lon2 = lonRad + atan2(
                sinBearing * sinAngDist * cosLat,
                cosAngDist - sinLat * sin(lat2)
            )

            // Overwrites whatever reuseResult held and hands the same object back.
            reuseResult.set(Math.toDegrees(lat2), Math.toDegrees(lon2))
            return reuseResult
        }
    }


    /**
     * High accuracy Vincenty ellipsoidal solution.
     */
    class VincentyCalculator : DistanceCalculator() {

        /**
         * Calculate distance + bearings between two points.
         */
        fun inverse(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double
        ): VincentyResult {

            // WGS84 semi-minor axis and flattening
            val b = 6.356752314245E6
            // Together with b these equal the values Ellipsoid.defaultEllipsoid derives, but
            // inverse reads them as literals rather than from an Ellipsoid.
            val f = 0.0033528106647474805

            // L is the longitude difference on the ellipsoid and stays fixed, while lambda, its
            // counterpart on the auxiliary sphere, is refined in the loop.
            val L = Math.toRadians(lon2) - Math.toRadians(lon1)
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)

            // Reduced latitudes: tan U = (1 − f)·tan φ, with cos U and sin U obtained from tan U
            // without further trig calls.
            val tanU1 = (1.0 - f) * Math.tan(phi1)
            val cosU1 = 1.0 / Math.sqrt(1.0 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1

            val tanU2 = (1.0 - f) * Math.tan(phi2)
            val cosU2 = 1.0 / Math.sqrt(1.0 + tanU2 * tanU2)
            val sinU2 = tanU2 * cosU2

            var lambda = L
            var lambdaNext: Double
            var sinLambda: Double
            var cosLambda: Double
            var cos2SqAlpha: Double
            var sinAlpha: Double
            var sinSigma: Double
            var cosSigma: Double
            var sigma: Double
            var cos2SigmaM: Double
            var cosU: Double
            var sinU: Double
            var C: Double
            // Iteration budget held as a Double, counted down once per step that has not converged
            // yet.
            var j = 100.0

            // Refines lambda until two successive values differ by at most 1e-12 radians or the
            // budget runs out.
            while (true) {

                sinLambda = Math.sin(lambda)
                cosLambda = Math.cos(lambda)

                // Despite their names, sinU and cosU hold the two components of sin σ (cos U2·sin
                // λ and cos U1·sin U2 − sin U1·cos U2·cos λ); after the loop they also give the
                // initial bearing.
                sinU = cosU2 * sinLambda
                cosU = cosU1 * sinU2 - sinU1 * cosU2 * cosLambda

                sinSigma = Math.sqrt(sinU * sinU + cosU * cosU)

                // A sin σ of exactly 0 ends the calculation with distance and both bearings 0;
                // coincident points take this path.
                if (sinSigma == 0.0) {
                    return VincentyResult(0.0, 0.0, 0.0)
                }

                cosSigma = sinU1 * sinU2 + cosU1 * cosU2 * cosLambda
                sigma = Math.atan2(sinSigma, cosSigma)

                // sin α is the geodesic's azimuth where it crosses the equator; cos²α is 0 for a
                // line running along the equator.
                sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma
                cos2SqAlpha = 1.0 - sinAlpha * sinAlpha

                cos2SigmaM = cosSigma - sinU1 * 2.0 * sinU2 / cos2SqAlpha

                // For a line along the equator sin U1 = sin U2 = 0 and cos²α = 0, the division
                // above gives 0/0 = NaN, and cos 2σm is then taken as 0.
                if (cos2SigmaM.isNaN()) cos2SigmaM = 0.0

                // C weights the correction that turns the sphere's longitude into the ellipsoid's;
                // it is 0 when cos²α is 0.
                C = f / 16 * cos2SqAlpha * (4 + f * (4 - 3 * cos2SqAlpha))

                lambdaNext = L + (1 - C) * f * sinAlpha * (
                        sigma + C * sinSigma *
                                (cos2SigmaM + C * cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM))
                        )

                // A converged step breaks before j is decremented, so j only reaches 0 after 100
                // steps that all failed the 1e-12 test.
                if (Math.abs(lambdaNext - lambda) > 1.0e-12) {
                    lambda = lambdaNext
                    j--
                } else {
                    break
                }

                if (j <= 0.0) break
            }

            // Only a spent budget reaches this throw; nearly antipodal points are the usual case
            // where Vincenty's iteration does not settle.
            if (j == 0.0) {
                throw IllegalStateException("Formula failed to converge")
            }

            // (a² - b²) / b² for WGS84
            val uSq = cos2SqAlpha * 2.7233160610984375E11 / 4.040829998465916E13

            // A scales σ onto the ellipsoid and B feeds Δσ below; for uSq = 0 (a line along the
            // equator) A = 1 and B = 0, so the distance reduces to b·σ.
            val A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))

            val B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))

            val deltaSigma = B * sinSigma *
                    (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM * cos2SigmaM) -
                            B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) *
                            (-3 + 4 * cos2SigmaM * cos2SigmaM)))

            val distance = b * A * (sigma - deltaSigma)

            // Forward azimuth from the sin σ components kept in sinU and cosU; atan2 returns it in
            // −π..π.
            val initialBearing = Math.atan2(sinU, cosU)

            val finalBearing = Math.atan2(cosU1 * sinLambda, -sinU1 * cosU2 + cosU1 * sinU2 * cosLambda)

            // Adding 2π and taking % 2π moves atan2's range into [0, 2π): −π/2 becomes 3π/2,
            // reported as 270°.
            val finalCorrectedBearing = (finalBearing + 2 * Math.PI) % (2 * Math.PI)

            val initialCorrectedBearing = (initialBearing + 2 * Math.PI) % (2 * Math.PI)

            // Distance in metres; both bearings in degrees within 0..360.
            return VincentyResult(
                distance,
                Math.toDegrees(initialCorrectedBearing),
                Math.toDegrees(finalCorrectedBearing)
            )
        }

        /**
         * Same as inverse, for callers holding GeoPoint2 values.
         */
        fun inverseLocations(start: GeoPoint2, end: GeoPoint2): VincentyResult =
            inverse(
                start.latitude, start.longitude,
                end.latitude, end.longitude
            )

        /**
         * inverse's IllegalStateException on non-convergence passes through, so distance on this
         * calculator can throw as well.
         */
        override fun distanceMeters(
            lat1: Double,
            lon1: Double,
            lat2: Double,
            lon2: Double
        ): Double = inverse(lat1, lon1, lat2, lon2).distance

        override fun computeDestination(
            lat: Double,
            lon: Double,
            distanceMeters: Double,
            bearingDegrees: Double,
            reuseResult: GeoPoint
        ): GeoPoint {

            // The shared WGS84 instance is read on each call; no other Ellipsoid can be passed in
            // through this method.
            val ellipsoid = Ellipsoid.defaultEllipsoid()

            applyDirect(
                ellipsoid = ellipsoid,
                lat1 = lat,
                lon1 = lon,
                bearing = bearingDegrees,
                distance = distanceMeters,
                reuseResult = reuseResult
            )

            // applyDirect has already filled reuseResult, which is returned as the destination.
            return reuseResult
        }

        /**
         * Vincenty's direct problem: from start point, azimuth and distance it iterates the arc
         * length σ on the auxiliary sphere, then converts back to ellipsoid latitude and
         * longitude. The outcome is written into reuseResult rather than returned.
         */
        private fun applyDirect(
            ellipsoid: Ellipsoid,
            lat1: Double,
            lon1: Double,
            bearing: Double,
            distance: Double,
            reuseResult: GeoPoint
        ) {

            val a = ellipsoid.semiMajorAxis
            val b = ellipsoid.semiMinorAxis
            val f = ellipsoid.flattening

            val a2 = a * a
            val b2 = b * b
            val alpha1 = Math.toRadians(bearing)
            val sinAlpha1 = Math.sin(alpha1)
            val cosAlpha1 = Math.cos(alpha1)

            val phi1 = Math.toRadians(lat1)

            val tanU1 = (1 - f) * Math.tan(phi1)
            val cosU1 = 1 / Math.sqrt(1 + tanU1 * tanU1)
            val sinU1 = tanU1 * cosU1

            // σ1 is the angular distance on the auxiliary sphere from the equator to the start
            // point along the geodesic.
            val sigma1 = Math.atan2(tanU1, cosAlpha1)

            // sin α is the geodesic's azimuth at the equator; it fixes uSq, A and B for the whole
            // loop.
            val sinAlpha = cosU1 * sinAlpha1
            val sin2Alpha = sinAlpha * sinAlpha
            val cos2Alpha = 1.0 - sin2Alpha

            // Same (a² − b²)/b² factor as in inverse, here taken from the ellipsoid's own axes.
            val uSq = cos2Alpha * (a2 - b2) / b2

            val A = 1 + uSq / 16384 * (4096 + uSq * (-768 + uSq * (320 - 175 * uSq)))

            val B = uSq / 1024 * (256 + uSq * (-128 + uSq * (74 - 47 * uSq)))

            // First guess treats the ellipsoid as a sphere of radius b·A; each pass then adds the
            // Δσ correction.
            var sigma = distance / (b * A)
            var sigmaPrev: Double
            var sigmaPPrev: Double
            var cos2SigmaM: Double
            var cos2SigmaM2: Double
            var sinSigma: Double
            var cosSigma: Double

            // Repeats until σ moves by less than 1e-13 radians between passes; sigmaPPrev holds
            // the old value and sigmaPrev the new one.
            while (true) {

                // 2σm, the arc from the equator to the line's midpoint, depends on the current σ,
                // so it is recomputed each pass.
                cos2SigmaM = Math.cos(2.0 * sigma1 + sigma)

                cos2SigmaM2 = cos2SigmaM * cos2SigmaM

                sinSigma = Math.sin(sigma)

                cosSigma = Math.cos(sigma)

                sigmaPPrev = sigma

                sigma = distance / (b * A) + B * sinSigma * (cos2SigmaM + B / 4 * (cosSigma * (-1 + 2 * cos2SigmaM2) - B / 6 * cos2SigmaM * (-3 + 4 * sinSigma * sinSigma) * (-3 + 4 * cos2SigmaM2)))

                sigmaPrev = sigma

                if (Math.abs(sigmaPrev - sigmaPPrev) < 1.0e-13) break
            }

            // Trig values are refreshed for the converged σ; the ones left over from the loop
            // belong to the previous estimate.
            cos2SigmaM = Math.cos(2 * sigma1 + sigma)
            cosSigma = Math.cos(sigma)
            sinSigma = Math.sin(sigma)

            // Latitude returns from the auxiliary sphere through the (1 − f) factor; the
            // denominator is non-negative, so atan2 keeps it within ±90°.
            val phi2 = Math.atan2(sinU1 * cosSigma + cosU1 * sinSigma * cosAlpha1, (1 - f) * Math.sqrt(sin2Alpha + Math.pow(sinU1 * sinSigma - cosU1 * cosSigma * cosAlpha1, 2.0)))
            // lambda is the longitude change on the auxiliary sphere; L below subtracts the
            // C-weighted correction to get the change on the ellipsoid.
            val lambda = Math.atan2(sinSigma * sinAlpha1, cosU1 * cosSigma - sinU1 * sinSigma * cosAlpha1)
            val C = f / 16 * cos2Alpha * (4 + f * (4 - 3 * cos2Alpha))
            val L = lambda - (1 - C) * f * sinAlpha * (sigma + C * sinSigma * (cos2SigmaM + C * cosSigma * (-1 + 2 * (cos2SigmaM * cos2SigmaM))))

            // Azimuth at the end point, left in atan2's −180..180 range rather than shifted to
            // 0..360 as inverse does.
            val endBearing = Math.atan2(sinAlpha, -sinU1 * sinSigma + cosU1 * cosSigma * cosAlpha1)
            // Longitude is added in degrees and not wrapped, so it can leave the −180..180 range.
            val lon2 = lon1 + Math.toDegrees(L)

            // The end bearing goes with the point as a string extra under the key "endBearing",
            // written before the coordinates are set.
            reuseResult.setExtra("endBearing", Math.toDegrees(endBearing).toString())
            reuseResult.set(Math.toDegrees(phi2), lon2)

        }

        /**
         * Plain value holder returned by inverse; (0, 0, 0) is what inverse returns when sin σ is
         * 0.
         */
        class VincentyResult(

            /**
             * Distance along the geodesic which is the shortest path
             * in meters between two geographic points.
             */
            val distance: Double,

            /**
             * Bearing or azimuth in degrees at the starting point of the path.
             */
            val initialBearing: Double,

            /**
             * Bearing or azimuth in degrees at the ending point of the path.
             */
            val finalBearing: Double
        )
    }
}
