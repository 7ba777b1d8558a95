package app.geo

import android.location.Location
import model.BoundingBox
import model.GeoPoint2
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransform
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * WGS84 latitude/longitude to UTM and back (transverse Mercator series, accurate to well below a
 * metre within a zone). UTM covers 80°S to 84°N; other latitudes throw IllegalArgumentException.
 */
class CoordConverter {

    /** "33U 389918 5819699" */
    fun toUtm(lat: Double, lon: Double): String {
        val t = CoordTuple()
        toUtm(lat, lon, t)
        return String.format(Locale.US, "%d%c %d %d", t.zoneNumber, t.bandLetter,
            t.easting.roundToLong(), t.northing.roundToLong())
    }

    fun toUtm(loc: Location, result: CoordTuple) = toUtm(loc.latitude, loc.longitude, result)

    fun toUtm(lat: Double, lon: Double, result: CoordTuple) {
        require(lat in -80.0..84.0 && lon in -180.0..180.0) { "Outside the UTM area: $lat, $lon" }
        val zone = zoneOf(lat, lon)
        val phi = Math.toRadians(lat)
        val n = A / sqrt(1 - E2 * sin(phi).pow(2))
        val t = tan(phi).pow(2)
        val c = EP2 * cos(phi).pow(2)
        val a = cos(phi) * Math.toRadians(lon - centralMeridian(zone))
        val easting = K0 * n * (a + (1 - t + c) * a.pow(3) / 6 +
                (5 - 18 * t + t * t + 72 * c - 58 * EP2) * a.pow(5) / 120) + 500000.0
        var northing = K0 * (meridianArc(phi) + n * tan(phi) * (a * a / 2 +
                (5 - t + 9 * c + 4 * c * c) * a.pow(4) / 24 +
                (61 - 58 * t + t * t + 600 * c - 330 * EP2) * a.pow(6) / 720))
        if (lat < 0) northing += 10000000.0
        result.zoneNumber = zone
        result.bandLetter = bandOf(lat)
        result.easting = easting
        result.northing = northing
    }

    /** Fills [latLon] with latitude and longitude of the UTM position. */
    fun utmToLatLon(utm: CoordTuple, latLon: DoubleArray) {
        val x = utm.easting - 500000.0
        val y = if (utm.isNorthern()) utm.northing else utm.northing - 10000000.0
        val mu = y / K0 / (A * (1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256))
        val e1 = (1 - sqrt(1 - E2)) / (1 + sqrt(1 - E2))
        val phi1 = mu + (3 * e1 / 2 - 27 * e1.pow(3) / 32) * sin(2 * mu) +
                (21 * e1 * e1 / 16 - 55 * e1.pow(4) / 32) * sin(4 * mu) +
                (151 * e1.pow(3) / 96) * sin(6 * mu) + (1097 * e1.pow(4) / 512) * sin(8 * mu)
        val n1 = A / sqrt(1 - E2 * sin(phi1).pow(2))
        val t1 = tan(phi1).pow(2)
        val c1 = EP2 * cos(phi1).pow(2)
        val r1 = A * (1 - E2) / (1 - E2 * sin(phi1).pow(2)).pow(1.5)
        val d = x / (n1 * K0)
        val lat = phi1 - (n1 * tan(phi1) / r1) * (d * d / 2 -
                (5 + 3 * t1 + 10 * c1 - 4 * c1 * c1 - 9 * EP2) * d.pow(4) / 24 +
                (61 + 90 * t1 + 298 * c1 + 45 * t1 * t1 - 252 * EP2 - 3 * c1 * c1) * d.pow(6) / 720)
        val lon = (d - (1 + 2 * t1 + c1) * d.pow(3) / 6 +
                (5 - 2 * c1 + 28 * t1 - 3 * c1 * c1 + 8 * EP2 + 24 * t1 * t1) * d.pow(5) / 120) / cos(phi1)
        latLon[0] = Math.toDegrees(lat)
        latLon[1] = centralMeridian(utm.zoneNumber) + Math.toDegrees(lon)
    }

    /** Reads "33 U 389918 5819699" (or "33U 389918 5819699") into latitude and longitude. */
    fun parse(text: String, latLon: DoubleArray) {
        val m = UTM_PATTERN.matchEntire(text.trim().uppercase(Locale.US))
            ?: throw IllegalArgumentException("Not a UTM coordinate: $text")
        val t = CoordTuple()
        t.zoneNumber = m.groupValues[1].toInt()
        require(t.zoneNumber in 1..60) { "No UTM zone: ${t.zoneNumber}" }
        t.bandLetter = m.groupValues[2][0]
        t.easting = m.groupValues[3].toDouble()
        t.northing = m.groupValues[4].toDouble()
        utmToLatLon(t, latLon)
    }

    fun toUtm(p: GeoPoint2, result: CoordTuple) = toUtm(p.latitude, p.longitude, result)

    /** proj4j transforms from WGS84 into UTM, by zone (negative for the southern hemisphere). */
    private val utmTransforms = HashMap<Int, CoordinateTransform>()

    /**
     * UTM of the point in the zone and hemisphere already held by [result] rather than the
     * point's own zone, so a grid keeps one metric frame beyond the zone border (proj4j). With
     * [keepBand] false the band letter becomes the point's band.
     */
    fun toUtmInZone(p: GeoPoint2, result: CoordTuple, keepBand: Boolean) {
        val zone = result.zoneNumber
        val south = !result.isNorthern()
        val t = utmTransforms.getOrPut(if (south) -zone else zone) {
            val crs = CRSFactory()
            val wgs84 = crs.createFromParameters("WGS84", "+proj=longlat +ellps=WGS84 +datum=WGS84")
            val utm = crs.createFromParameters(
                "UTM$zone", "+proj=utm +zone=$zone" + (if (south) " +south" else "") + " +ellps=WGS84 +datum=WGS84 +units=m"
            )
            CoordinateTransformFactory().createTransform(wgs84, utm)
        }
        val out = ProjCoordinate()
        t.transform(ProjCoordinate(p.longitude, p.latitude), out)
        result.easting = out.x
        result.northing = out.y
        if (!keepBand) result.bandLetter = bandOf(p.latitude)
    }

    /**
     * The latitudes of the band: south edge into out[0], north edge into out[1] (the UTM grid
     * draws the southern edges and the exceptions of bands V and X in this order).
     */
    fun getZoneRange(band: String, out: DoubleArray) {
        val i = BANDS.indexOf(band[0])
        require(i >= 0) { "No UTM band $band" }
        out[0] = -80.0 + 8.0 * i
        out[1] = if (band[0] == 'X') 84.0 else out[0] + 8.0
    }

    /**
     * The sector in which a grid keeps the position's zone frame, into [out]: its zone column and
     * the columns beside it, over the UTM latitudes of its hemisphere.
     */
    fun boundsAround(lat: Double, lon: Double, out: BoundingBox): BoundingBox {
        val zoneWest = (floor((lon + 180.0) / 6.0)) * 6.0 - 180.0
        return if (lat >= 0) out.set(84.0, zoneWest + 12.0, 0.0, zoneWest - 6.0)
        else out.set(0.0, zoneWest + 12.0, -80.0, zoneWest - 6.0)
    }

    companion object {
        private const val A = 6378137.0
        private const val F = 1 / 298.257223563
        private const val E2 = F * (2 - F)
        private const val EP2 = E2 / (1 - E2)
        private const val K0 = 0.9996

        const val BANDS = "CDEFGHJKLMNPQRSTUVWX"

        private val UTM_PATTERN = Regex("(\\d{1,2})\\s*([C-HJ-NP-X])\\s+(\\d+(?:\\.\\d+)?)\\s+(\\d+(?:\\.\\d+)?)")

        /** The band letters from south (C) to north (X). */
        fun zoneNames(): List<String> = BANDS.map { it.toString() }

        /** The band edge latitudes from south (-80) to north (84). */
        fun lonEdges(): DoubleArray = DoubleArray(BANDS.length + 1) { i ->
            if (i == BANDS.length) 84.0 else -80.0 + 8.0 * i
        }

        fun centralMeridian(zone: Int) = (zone - 1) * 6.0 - 180.0 + 3.0

        /** The zone number, with the exceptions for south-west Norway and Svalbard. */
        fun zoneOf(lat: Double, lon: Double): Int {
            if (lat >= 56.0 && lat < 64.0 && lon >= 3.0 && lon < 12.0) return 32
            if (lat >= 72.0) {
                when {
                    lon >= 0.0 && lon < 9.0 -> return 31
                    lon >= 9.0 && lon < 21.0 -> return 33
                    lon >= 21.0 && lon < 33.0 -> return 35
                    lon >= 33.0 && lon < 42.0 -> return 37
                }
            }
            return (floor((lon + 180.0) / 6.0).toInt() % 60) + 1
        }

        /** 8° bands from C at 80°S; X reaches up to 84°N. */
        fun bandOf(lat: Double) = BANDS[floor((lat + 80.0) / 8.0).toInt().coerceIn(0, BANDS.length - 1)]

        private fun meridianArc(phi: Double) = A * ((1 - E2 / 4 - 3 * E2 * E2 / 64 - 5 * E2.pow(3) / 256) * phi -
                (3 * E2 / 8 + 3 * E2 * E2 / 32 + 45 * E2.pow(3) / 1024) * sin(2 * phi) +
                (15 * E2 * E2 / 256 + 45 * E2.pow(3) / 1024) * sin(4 * phi) -
                (35 * E2.pow(3) / 3072) * sin(6 * phi))
    }
}
