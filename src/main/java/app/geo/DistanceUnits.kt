/*
 * Converts metric measurements into the units picked by two shared settings and writes each result
 * into a DistanceFormatter. The settings are stored by setDistanceUnit and setCompassUnit and read
 * at call time, so set them before formatting and expect a change to affect every later call.
 * Public entry points, many of them plain aliases, hand their number to a private helper. That
 * helper picks the unit and the decimal count, then fills the caller's formatter or a new one from
 * out(). Durations and clock times are filled as text, and byte sizes are built as text by
 * bytesText.
 */
package app.geo

import android.content.Context
import android.text.format.Formatter
import app.geo.DistanceFormatter.UnitType
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Converts metric values (metres, metres per second, degrees, milliseconds, bytes) into the units
 * the user chose ("cb_units_list": 1 metric, 2 imperial, 3 nautical; "cb_units_compass_list":
 * 10 degrees, 11 mils) and fills a [DistanceFormatter] with the result. A null formatter argument
 * gets a new one.
 */
object DistanceUnits {

    /**
     * Distance system values; setDistanceUnit keeps only these three.
     */
    const val METRIC = 1
    const val IMPERIAL = 2
    const val NAUTICAL = 3

    const val COMPASS_DEGREES = 10
    const val COMPASS_MILS = 11

    /**
     * Exact definitions of the foot, the statute mile and the nautical mile in metres.
     */
    private const val METERS_PER_FOOT = 0.3048
    private const val METERS_PER_MILE = 1609.344
    private const val METERS_PER_NM = 1852.0
    /**
     * 6400 mils per full turn, so one degree is about 17.78 mils.
     */
    private const val MILS_PER_DEGREE = 6400.0 / 360.0

    /**
     * Shared by every conversion below; gaugeSpeed, formatSpeed, fillHeight and the convert
     * overloads without a preset all read it.
     */
    private var distanceUnit = METRIC
    private var compassUnit = COMPASS_DEGREES

    /** A unit set chosen for one display instead of the one from the settings. */
    class Preset(val format: DistanceFormatter.Format) {
        /**
         * Read by convert, where 0 means the preset leaves the unit system to the settings.
         */
        val unitSystem get() = format.unitSystem
    }

    @JvmStatic
    fun setDistanceUnit(unit: Int) {
        // Out-of-range input such as 0 or 4 falls back to METRIC rather than keeping the previous
        // choice.
        distanceUnit = if (unit in METRIC..NAUTICAL) unit else METRIC
    }

    @JvmStatic
    fun setCompassUnit(unit: Int) {
        // Any value other than COMPASS_MILS selects degrees.
        compassUnit = if (unit == COMPASS_MILS) COMPASS_MILS else COMPASS_DEGREES
    }

    @JvmStatic
    fun unitSystem() = distanceUnit

    @JvmStatic
    fun compassUnit() = compassUnit

    /**
     * Lets callers reuse one formatter across calls; null allocates a fresh one.
     */
    private fun out(fmt: DistanceFormatter?) = fmt ?: DistanceFormatter()

    // ---- distances (metres) ----

    /**
     * The large unit (km, mi, nm) from 1 km, 0.1 mi or 0.1 nm on, below that m or ft. Large units
     * get 2 decimals below 10, 1 below 100, none above; rounded output drops one decimal.
     */
    private fun fillDistance(meters: Double, rounded: Boolean, system: Int, fmt: DistanceFormatter?): DistanceFormatter {
        val res = out(fmt)
        // The destructuring order follows the Units constructor: large unit, metres per large
        // unit, metres per small unit, small unit, threshold in large units.
        val (large, factor, smallFactor, smallUnit, threshold) = when (system) {
            IMPERIAL -> Units(UnitType.MILE, METERS_PER_MILE, METERS_PER_FOOT, UnitType.FOOT, 0.1)
            NAUTICAL -> Units(UnitType.NAUTICAL_MILE, METERS_PER_NM, 1.0, UnitType.METER, 0.1)
            else -> Units(UnitType.KILOMETER, 1000.0, 1.0, UnitType.METER, 1.0)
        }
        // The sign is kept, and the threshold and decimals use the absolute value, so -850 m
        // formats like 850 m.
        val v = meters / factor
        // Metric 850 m gives v = 0.85, below 1.0, so the result is 850 m with 0 decimals. Imperial
        // 100 m gives v ≈ 0.062 mi, below 0.1, so the result is 100 / 0.3048 ≈ 328 ft.
        return if (abs(v) < threshold) {
            res.set(meters / smallFactor, smallUnit, 0)
        } else {
            val a = abs(v)
            // 12 345 m metric gives a = 12.345, so dec is 1, or 0 when rounded. At 150 km, rounded
            // gives 0 - 1 = -1.
            val dec = (if (a < 10) 2 else if (a < 100) 1 else 0) - if (rounded) 1 else 0
            // The clamp turns the -1 from rounded large values into 0 decimals.
            res.set(v, large, dec.coerceAtLeast(0))
        }
    }

    /**
     * Holds one unit system's parameters so the when above can return them together.
     */
    private data class Units(val large: UnitType, val factor: Double, val smallFactor: Double, val small: UnitType, val threshold: Double)

    @JvmStatic
    fun convert(meters: Number, fmt: DistanceFormatter?) = fillDistance(meters.toDouble(), false, distanceUnit, fmt)

    @JvmStatic
    fun convert(meters: Number, rounded: Boolean, fmt: DistanceFormatter?) =
        fillDistance(meters.toDouble(), rounded, distanceUnit, fmt)

    /** Distance in the units of [preset], or of the settings without one. */
    @JvmStatic
    fun convert(meters: Number, preset: Preset?, fmt: DistanceFormatter?): DistanceFormatter {
        /**
         * A null preset, or one whose unit system is 0, uses the setting.
         */
        val system = preset?.unitSystem?.takeIf { it != 0 } ?: distanceUnit
        return fillDistance(meters.toDouble(), false, system, fmt)
    }

    /**
     * This and the following aliases up to formatRouteDistance all land in fillDistance with the
     * current setting.
     */
    @JvmStatic
    fun convertDistance(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    @JvmStatic
    fun distance(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    @JvmStatic
    fun distance(meters: Number, rounded: Boolean, fmt: DistanceFormatter?) = convert(meters, rounded, fmt)

    @JvmStatic
    @JvmOverloads
    fun toDistance(meters: Number, fmt: DistanceFormatter? = null) = convert(meters, fmt)

    @JvmStatic
    fun toDistanceValue(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    @JvmStatic
    fun toUnits(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    @JvmStatic
    fun fromLength(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    @JvmStatic
    fun fromDistance(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    @JvmStatic
    @JvmOverloads
    fun formatDistance(meters: Number, fmt: DistanceFormatter? = null) = convert(meters, fmt)

    @JvmStatic
    fun formatLength(meters: Number, fmt: DistanceFormatter?) = convert(meters, fmt)

    /**
     * Same as distance(meters, rounded, fmt).
     */
    @JvmStatic
    fun formatRouteDistance(meters: Number, rounded: Boolean, fmt: DistanceFormatter?) = convert(meters, rounded, fmt)

    // ---- altitudes (metres): m, or ft in imperial units ----

    private fun fillHeight(meters: Double, decimals: Int, fmt: DistanceFormatter?) =
        if (distanceUnit == IMPERIAL) out(fmt).set(meters / METERS_PER_FOOT, UnitType.FOOT, decimals)
        else out(fmt).set(meters, UnitType.METER, decimals)

    /**
     * Heights stay in m or ft and never switch to km or mi, whatever the size.
     */
    @JvmStatic
    fun altitude(meters: Number, fmt: DistanceFormatter?) = fillHeight(meters.toDouble(), 0, fmt)

    @JvmStatic
    fun convertAltitude(meters: Number, fmt: DistanceFormatter?) = altitude(meters, fmt)

    @JvmStatic
    @JvmOverloads
    fun formatAltitude(meters: Number, fmt: DistanceFormatter? = null) = altitude(meters, fmt)

    /**
     * Accuracy is shown as a height: whole metres, or feet in imperial.
     */
    @JvmStatic
    fun formatAccuracy(meters: Number, fmt: DistanceFormatter?) = altitude(meters, fmt)

    /**
     * One decimal, always in a newly allocated formatter.
     */
    @JvmStatic
    fun formatElevation(meters: Number) = fillHeight(meters.toDouble(), 1, null)

    @JvmStatic
    fun formatElevationShort(meters: Number) = fillHeight(meters.toDouble(), 0, null)

    // ---- speeds (metres per second) ----

    /** The speed in km/h, mph or kn. */
    @JvmStatic
    fun gaugeSpeed(mps: Float): Double = when (distanceUnit) {
        // Example: 10 m/s × 3600 / 1609.344 ≈ 22.37 mph.
        IMPERIAL -> mps * 3600.0 / METERS_PER_MILE
        // Example: 10 m/s × 3600 / 1852 ≈ 19.44 kn.
        NAUTICAL -> mps * 3600.0 / METERS_PER_NM
        else -> mps * 3.6
    }

    /**
     * Speed in km/h, mph or kn, or as pace (minutes per km, mi or nm). Rounded speeds have no
     * decimals, others one.
     */
    @JvmStatic
    @JvmOverloads
    fun formatSpeed(mps: Float, pace: Boolean = false, rounded: Boolean = false, fmt: DistanceFormatter? = null): DistanceFormatter {
        val res = out(fmt)
        if (pace) {
            val perUnit = when (distanceUnit) {
                IMPERIAL -> UnitType.MIN_PER_MILE to METERS_PER_MILE
                NAUTICAL -> UnitType.MIN_PER_NM to METERS_PER_NM
                else -> UnitType.MIN_PER_KM to 1000.0
            }
            // Zero or negative speed has no finite pace, so a placeholder is shown with the pace
            // unit.
            if (mps <= 0f) return res.setText("--", perUnit.first)
            // Seconds per unit of distance. At 3 m/s metric, 1000 / 3 ≈ 333 s, which prints as
            // "5:33".
            val seconds = (perUnit.second / mps).roundToLong()
            // Locale.US keeps ASCII digits whatever the device locale.
            return res.setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60), perUnit.first)
        }
        val unit = when (distanceUnit) {
            IMPERIAL -> UnitType.MPH
            NAUTICAL -> UnitType.KNOT
            else -> UnitType.KMH
        }
        // The number comes from gaugeSpeed, so gauge and text agree on the unit.
        return res.set(gaugeSpeed(mps), unit, if (rounded) 0 else 1)
    }

    /** A transfer rate in bytes per second. */
    @JvmStatic
    fun formatSpeed(bytesPerSecond: Number, fmt: DistanceFormatter?) =
        out(fmt).set(bytesPerSecond.toDouble(), UnitType.BYTES_PER_SECOND, 0)

    /**
     * Only IMPERIAL switches to ft/s²; NAUTICAL keeps m/s².
     */
    @JvmStatic
    fun formatAcceleration(mps2: Number, fmt: DistanceFormatter?) =
        if (distanceUnit == IMPERIAL) out(fmt).set(mps2.toDouble() / METERS_PER_FOOT, UnitType.FTPS2, 1)
        else out(fmt).set(mps2.toDouble(), UnitType.MPS2, 1)

    // ---- bearings (degrees) ----

    /** 0..360 degrees, or 0..6400 mils when the compass unit says so. */
    @JvmStatic
    fun bearing(degrees: Number, fmt: DistanceFormatter?): DistanceFormatter {
        // Kotlin's % keeps the sign of the dividend: 450 becomes 90, and -90 stays -90 until the
        // next line.
        var d = degrees.toDouble() % 360.0
        // -90 + 360 = 270, so the result is always in [0, 360).
        if (d < 0) d += 360.0
        // 270° × 6400 / 360 = 4800 mils.
        return if (compassUnit == COMPASS_MILS) out(fmt).set(d * MILS_PER_DEGREE, UnitType.MILS, 0)
        else out(fmt).set(d, UnitType.DEGREES, 0)
    }

    /**
     * These four aliases honour the compass setting, unlike formatDegrees.
     */
    @JvmStatic
    fun bearingValue(degrees: Number, fmt: DistanceFormatter?) = bearing(degrees, fmt)

    @JvmStatic
    fun convertBearing(degrees: Number, fmt: DistanceFormatter?) = bearing(degrees, fmt)

    @JvmStatic
    fun formatBearing(degrees: Number, fmt: DistanceFormatter?) = bearing(degrees, fmt)

    @JvmStatic
    fun formatAngle(degrees: Number, fmt: DistanceFormatter?) = bearing(degrees, fmt)

    /** Always in degrees, whatever the compass unit. */
    @JvmStatic
    fun formatDegrees(degrees: Number, fmt: DistanceFormatter?) = out(fmt).set(degrees.toDouble(), UnitType.DEGREES, 0)

    // ---- durations and times (milliseconds) ----

    /** "h:mm:ss", or "m:ss" below one hour. */
    @JvmStatic
    fun formatDuration(millis: Long): String {
        // Integer division drops the milliseconds. 3 725 000 ms gives 3725 s, which prints as
        // "1:02:05". 59 999 ms gives "0:59".
        val s = abs(millis) / 1000
        // The sign is applied once in front, so -65 s prints as "-1:05" rather than with negative
        // fields.
        val sign = if (millis < 0) "-" else ""
        return if (s >= 3600) String.format(Locale.US, "%s%d:%02d:%02d", sign, s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%s%d:%02d", sign, s / 60, s % 60)
    }

    /**
     * Filled as text, so the formatter shows the string rather than a number.
     */
    @JvmStatic
    fun formatDuration(millis: Long, fmt: DistanceFormatter?) = out(fmt).setText(formatDuration(millis), UnitType.DURATION)

    @JvmStatic
    fun duration(millis: Long, fmt: DistanceFormatter?) = formatDuration(millis, fmt)

    @JvmStatic
    fun toDuration(millis: Long, fmt: DistanceFormatter?) = formatDuration(millis, fmt)

    /** The clock time of the given instant. */
    @JvmStatic
    fun formatTime(millis: Long, fmt: DistanceFormatter?) =
        out(fmt).setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(millis)), UnitType.TIME)

    // ---- sizes (bytes) ----

    internal fun bytesText(ctx: Context?, bytes: Long): String {
        // With a Context, the platform formatter chooses the units and the localized text.
        if (ctx != null) return Formatter.formatFileSize(ctx, bytes)
        // Without a Context: the same 1000-based steps the platform uses.
        val units = arrayOf("B", "kB", "MB", "GB", "TB")
        var v = bytes.toDouble()
        var i = 0
        // Steps up a unit from 900 on. For 950 000 bytes, v becomes 950 with i = 1, then 0.95 with
        // i = 2, giving "0.95 MB". The loop stops at TB.
        while (abs(v) >= 900 && i < units.size - 1) {
            v /= 1000
            i++
        }
        // Below 900 the exact count is printed, e.g. "512 B".
        return if (i == 0) "$bytes B" else String.format(Locale.getDefault(), "%.2f %s", v, units[i])
    }

    /**
     * This and the other Context aliases share bytesText; a non-null Context always takes the
     * platform path.
     */
    @JvmStatic
    fun format(ctx: Context, bytes: Long) = bytesText(ctx, bytes)

    @JvmStatic
    fun formatBytes(ctx: Context, bytes: Long) = bytesText(ctx, bytes)

    /**
     * Keeps the raw byte count as a number and leaves its display to the formatter.
     */
    @JvmStatic
    fun formatBytes(bytes: Long, fmt: DistanceFormatter?) = out(fmt).set(bytes.toDouble(), UnitType.BYTES, 0)

    @JvmStatic
    fun formatSize(ctx: Context, bytes: Long) = bytesText(ctx, bytes)

    @JvmStatic
    fun formatByteSize(ctx: Context, bytes: Long) = bytesText(ctx, bytes)

    @JvmStatic
    fun formatFileSize(ctx: Context, bytes: Long) = bytesText(ctx, bytes)

    /**
     * File.length() is 0 for a missing file, so a missing file shows as zero bytes.
     */
    @JvmStatic
    fun formatFileSize(ctx: Context, file: File) = bytesText(ctx, file.length())
}
