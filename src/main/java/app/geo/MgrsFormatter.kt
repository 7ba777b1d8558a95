/*
 * Converts latitude/longitude to MGRS text and back through the UTM values CoordConverter writes
 * into the shared utm tuple, which every call reuses. toMgrs splits easting and northing into 100
 * km square indices and the metres within them, then maps the indices to letters with COLUMNS,
 * ROWS and rowOffset. parse runs those tables backwards and uses the band to choose which 2000 km
 * repetition of the row letter is meant.
 */
package app.geo

import android.content.Context
import android.location.Location
import java.util.Locale
import kotlin.math.floor

/**
 * MGRS references with metre precision, e.g. "33UUU8991819699", or "33U UU 89918 19699" with a
 * " " separator, and their parsing (1 to 5 digits per axis). Built on the UTM of [CoordConverter].
 */
class MgrsFormatter {

    /**
     * Placed between zone and band, the square letters, the easting and the northing; "" gives the
     * compact form.
     */
    var separator = ""

    private val converter = CoordConverter()
    private val utm = CoordTuple()

    fun toMgrs(lat: Double, lon: Double): String {
        converter.toUtm(lat, lon, utm)
        val zone = utm.zoneNumber
        // Worked example for zone 33 with easting 389918 and northing 5819699: col 3 picks
        // "STUVWXYZ"[2] = U, row 58 gives ROWS[58 % 20] = U, and e and n are 89918 and 19699, so
        // the result is 33UUU8991819699.
        val col = floor(utm.easting / 100000.0).toInt()
        val row = floor(utm.northing / 100000.0).toInt()
        val e = floor(utm.easting).toLong() % 100000
        val n = floor(utm.northing).toLong() % 100000
        return String.format(Locale.US, "%d%c%s%c%c%s%05d%s%05d", zone, utm.bandLetter, separator,
            COLUMNS[(zone - 1) % 3][col - 1], ROWS[(row + rowOffset(zone)) % 20], separator, e, separator, n)
    }

    fun formatPoint(lat: Double, lon: Double) = toMgrs(lat, lon)

    fun format(loc: Location) = toMgrs(loc.latitude, loc.longitude)

    /** Fills [latLon] with the latitude and longitude of the square's south-west corner. */
    fun parse(text: String, latLon: DoubleArray) {
        val m = MGRS_PATTERN.matchEntire(text.trim().uppercase(Locale.US))
            ?: throw IllegalArgumentException("Not an MGRS reference: $text")
        val zone = m.groupValues[1].toInt()
        require(zone in 1..60) { "No UTM zone: $zone" }
        val band = m.groupValues[2][0]
        val col = COLUMNS[(zone - 1) % 3].indexOf(m.groupValues[3][0])
        val rowIdx = ROWS.indexOf(m.groupValues[4][0])
        require(col >= 0 && rowIdx >= 0) { "No 100 km square: ${m.groupValues[3]}${m.groupValues[4]}" }
        var digitsE = m.groupValues[5]
        var digitsN = m.groupValues[6]
        // With no gap between the axes, all digits land in the first group and are halved:
        // "8991819699" becomes 89918 and 19699.
        if (digitsN.isEmpty()) {
            require(digitsE.length % 2 == 0) { "Uneven digits: $digitsE" }
            digitsN = digitsE.substring(digitsE.length / 2)
            digitsE = digitsE.substring(0, digitsE.length / 2)
        }
        require(digitsE.length == digitsN.length && digitsE.length <= 5) { "Digits do not match: $text" }
        // Fewer digits scale up to metres: "123" reads as 12300, the south-west corner at 100 m
        // precision.
        val e = if (digitsE.isEmpty()) 0.0 else digitsE.padEnd(5, '0').toDouble()
        val n = if (digitsN.isEmpty()) 0.0 else digitsN.padEnd(5, '0').toDouble()

        // Row letters repeat every 2000 km; the band decides which repetition is meant.
        val row = (rowIdx - rowOffset(zone) + 20) % 20
        val bandSouth = -80.0 + 8.0 * CoordConverter.BANDS.indexOf(band)
        converter.toUtm(bandSouth, CoordConverter.centralMeridian(zone), utm)
        val bandMin = floor(utm.northing / 100000.0) * 100000.0
        // Adds 2000 km until the northing is at least bandMin, which is the band's south edge at
        // the zone's central meridian, floored to 100 km; with bandMin 5700000, 1819699 becomes
        // 5819699.
        var northing = row * 100000.0 + n
        while (northing < bandMin) northing += 2000000.0

        utm.zoneNumber = zone
        utm.bandLetter = band
        utm.easting = (col + 1) * 100000.0 + e
        utm.northing = northing
        converter.utmToLatLon(utm, latLon)
    }

    fun parseToLatLon(text: String, latLon: DoubleArray) = parse(text, latLon)

    fun isValid(text: String) = try {
        parse(text, DoubleArray(2))
        true
    } catch (e: IllegalArgumentException) {
        false
    }

    fun describe(ctx: Context?) = "MGRS, e.g. 33U UU 89918 19699"

    companion object {
        private val COLUMNS = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")
        private const val ROWS = "ABCDEFGHJKLMNPQRSTUV"
        private val MGRS_PATTERN = Regex("(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])\\s*([A-HJ-NP-V])\\s*(\\d*)\\s*(\\d*)")

        /** Even zones start their row letters at F. */
        private fun rowOffset(zone: Int) = if (zone % 2 == 0) 5 else 0
    }
}
