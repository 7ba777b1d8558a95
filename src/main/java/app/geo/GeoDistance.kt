package app.geo

import android.location.Location
import model.GeoPoint2
import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * One instance should serve one thread at a time, because distance overwrites the shared scratch
 * locations.
 */
class GeoDistance {
  /**
   * Scratch locations reused by [distance].
   */
  private val startPoint = Location("")
  private val endPoint = Location("")

  /**
   * @param lat0 latitude of the first point in degrees
   * @param lng0 longitude of the first point in degrees
   * @param lat1 latitude of the second point in degrees
   * @param lng1 longitude of the second point in degrees
   * @return Returns the bearing in degrees from the first point to the second,
   *         in the range -180..180, where 0° is north and 90° east.
   * @see [Location.bearingTo]
   */
  fun bearing(lat0: Double, lng0: Double, lat1: Double, lng1: Double): Double {
    // @see: Location.bearingTo
    val y1 = lat0 * (PI / 180.0)
    val y2 = lat1 * (PI / 180.0)
    // Longitude difference in radians. From (0, 0) to (0, 1) it is positive and y2 = 0, so x = 0
    // and the result is 90 (east).
    val dl = lng1 * (PI / 180.0) - lng0 * (PI / 180.0)
    val y = sin(dl) * cos(y2)
    val x = cos(y1) * sin(y2) - sin(y1) * cos(y2) * cos(dl)
    // atan2 yields -π..π, so westward bearings come out negative, e.g. -90 rather than 270.
    return atan2(y, x) * (180.0 / PI)
  }

  fun bearingBetweenPoints(gp0: GeoPoint2, gp1: GeoPoint2): Double {
    return bearing(gp0.latitude, gp0.longitude, gp1.latitude, gp1.longitude)
  }

  fun bearingFromLocation(loc0: Location, gp1: GeoPoint2): Double {
    return bearing(loc0.latitude, loc0.longitude, gp1.latitude, gp1.longitude)
  }

  fun bearingBetweenLocations(loc0: Location, loc1: Location): Double {
    return bearing(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)
  }

  fun distance(lat0: Double, lng0: Double, lat1: Double, lng1: Double): Double {
    startPoint.latitude = lat0
    startPoint.longitude = lng0
    endPoint.latitude = lat1
    endPoint.longitude = lng1
    // distanceTo gives meters as a Float, so the result keeps only Float precision.
    return startPoint.distanceTo(endPoint).toDouble()
  }

  fun distanceToCoords(p0: GeoPoint2, lat1: Double, lng1: Double): Double {
    return distance(p0.latitude, p0.longitude, lat1, lng1)
  }

  fun distanceBetweenPoints(p0: GeoPoint2, p1: GeoPoint2): Double {
    return distance(p0.latitude, p0.longitude, p1.latitude, p1.longitude)
  }

  fun distanceToLocation(gp0: GeoPoint2, loc1: Location): Double {
    return distance(gp0.latitude, gp0.longitude, loc1.latitude, loc1.longitude)
  }

  fun distanceFromLocation(loc0: Location, p1: GeoPoint2): Double {
    return distance(loc0.latitude, loc0.longitude, p1.latitude, p1.longitude)
  }

  fun distanceBetweenLocations(loc0: Location, loc1: Location): Double {
    return distance(loc0.latitude, loc0.longitude, loc1.latitude, loc1.longitude)
  }

  /**
   * Sums the segments of an open path, and the last point is not joined back to the first. Points
   * A, B, C give AB + BC.
   */
  fun routeLength(gPoints: List<GeoPoint2>): Double {
    if (gPoints.size < 2) {
      return 0.0
    } else {
      var distance = 0.0
      var pp = gPoints[0]
      for (ix in 1 until gPoints.size) {
        val cp = gPoints[ix]
        distance += distanceBetweenPoints(pp, cp)
        pp = cp
      }
      return distance
    }
  }

  /**
   * The distance from the location to the nearest of the points (e.g. a route's points);
   * Double.MAX_VALUE when there are none.
   */
  fun distanceToLocation(points: List<GeoPoint2>, loc1: Location): Double =
    points.minOfOrNull { distanceToLocation(it, loc1) } ?: Double.MAX_VALUE
}
