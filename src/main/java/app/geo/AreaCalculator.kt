/*
 * Measures geographic shapes in a flat projection: area converts the points to UTM coordinates and
 * applies the shoelace formula, and distanceToLine uses the same projection to get a perpendicular
 * distance. perimeter instead sums distanceCalc distances around the closed ring. toUtmPoints puts
 * all points in a single zone so they share one plane.
 */
package app.geo

import app.geo.DistanceCalculator.VincentyCalculator
import model.GeoPoint2
import model.PlanarPoint
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class AreaCalculator {

  private val distanceCalc = VincentyCalculator()

  private data class UTMZone(val longZone: Int, val latZone: String)

  fun area(points: List<GeoPoint2>): Double {
    if(points.isEmpty()) return 0.0
    // Fewer than three points form no polygon, and this check also keeps toUtmPoints from ever
    // receiving an empty list.
    if(points.size < 3) return 0.0
    val utmPoints = toUtmPoints(points)
    return polygonArea(utmPoints)
  }

  fun perimeter(points: List<GeoPoint2>): Double {
    var perim = 0.0
    val pointCount = points.size
    var pp = points.first()
    for(ix in 1 until pointCount) {
      val cp = points[ix]
      perim += distanceCalc.distance(pp, cp)
      pp = cp
    }
    // Closing leg from the last point back to the first, so [A, B, C] measures AB + BC + CA.
    perim += distanceCalc.distance(points.last(), points.first())
    return perim
  }

  fun distanceToLine(point: GeoPoint2,
                     lineP0: GeoPoint2, lineP1: GeoPoint2): Double {
    val utpPoints = toUtmPoints(listOf(point, lineP0, lineP1))
    // Cross product divided by the line length. For point (0,5) and the line (0,0)-(10,0) this
    // gives |10*(-5) - 0*0| / 10 = 5.
    return abs((utpPoints[2].x - utpPoints[1].x) *
               (utpPoints[1].y - utpPoints[0].y) -
               (utpPoints[1].x - utpPoints[0].x) *
               (utpPoints[2].y - utpPoints[1].y)) /
           sqrt(
             (utpPoints[2].x - utpPoints[1].x).pow(2.0) +
             (utpPoints[2].y - utpPoints[1].y).pow(2.0))
  }

  fun polygonArea(xy: ArrayList<PlanarPoint>): Double {
    // Shoelace formula; the last vertex is connected back to the first one.
    var area = 0.0
    val pointCount = xy.size
    for(ix in 0 until pointCount) {
      val cp = xy[ix]
      val np = if(ix < pointCount - 1) xy[ix + 1] else xy[0]
      area += cp.x * np.y - cp.y * np.x
    }
    // abs makes the result independent of winding direction. For the square
    // (0,0),(2,0),(2,2),(0,2) the terms are 0+4+4+0 = 8, and half of that is 4.
    return abs(0.5 * area)
  }

  fun toUtmPoints(geoPoints: List<GeoPoint2>): ArrayList<PlanarPoint> {
    val pointsUtm = arrayListOf<PlanarPoint>()
    val pcs = CoordTuple()
    val converter = CoordConverter()

    // First we have to determine the UTM zone which is most used.
    val utmZones = HashMap<UTMZone, Int>()
    var mostUsedCnt = Int.MIN_VALUE
    for(pp in geoPoints) {
      converter.toUtm(pp, pcs)
      val zone = UTMZone(pcs.longZone, pcs.latZone ?: "")
      var zoneCount = utmZones[zone] ?: 0
      zoneCount += 1
      utmZones[zone] = zoneCount
      mostUsedCnt = max(mostUsedCnt, zoneCount)
    }
    var mostUsedZone: UTMZone? = null
    for(entry in utmZones) {
      // On a tie, the last matching entry in HashMap iteration order wins.
      if(mostUsedCnt == entry.value) {
        mostUsedZone = entry.key
      }
    }
    Logger.global.i("most used zone: $mostUsedZone")

    // The !! needs non-empty input. The chosen zone is written into pcs, which toUtmInZone then
    // receives for every point.
    pcs.latZone = mostUsedZone!!.latZone
    pcs.longZone = mostUsedZone.longZone

    // Now calculate coordinates in the most used zone.
    for(pp in geoPoints) {
      converter.toUtmInZone(pp, pcs, true)
      pointsUtm.add(PlanarPoint(pcs.x, pcs.y))
    }
    return pointsUtm
  }
}
