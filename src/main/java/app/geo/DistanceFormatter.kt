package app.geo

import android.content.Context
import java.util.Locale

/**
 * A value with its unit, ready for display. [DistanceUnits] fills it; callers keep one instance
 * and pass it in again, so a list or a panel reuses the same object for every update.
 */
class DistanceFormatter {

    /** The unit sets a user can choose; CUSTOM keeps the units of the settings. */
    enum class Format(val unitSystem: Int) {
        METRIC(DistanceUnits.METRIC),
        IMPERIAL(DistanceUnits.IMPERIAL),
        NAUTICAL(DistanceUnits.NAUTICAL),
        CUSTOM(0)
    }

    enum class Style { NORMAL }

    enum class Mode { NORMAL }

    enum class UnitType(val label: String) {
        METER("m"),
        KILOMETER("km"),
        FOOT("ft"),
        MILE("mi"),
        NAUTICAL_MILE("nm"),
        KMH("km/h"),
        MPH("mph"),
        KNOT("kn"),
        MIN_PER_KM("min/km"),
        MIN_PER_MILE("min/mi"),
        MIN_PER_NM("min/nm"),
        MPS2("m/s²"),
        FTPS2("ft/s²"),
        DEGREES("°"),
        MILS("mil"),
        BYTES(""),
        BYTES_PER_SECOND("/s"),
        DURATION(""),
        TIME("")
    }

    private var number = 0.0
    private var unit = UnitType.METER
    private var decimals = 0
    private var text: String? = null

    internal fun set(number: Double, unit: UnitType, decimals: Int): DistanceFormatter {
        this.number = number
        this.unit = unit
        this.decimals = decimals
        this.text = null
        return this
    }

    internal fun setText(text: String, unit: UnitType): DistanceFormatter {
        this.number = 0.0
        this.unit = unit
        this.decimals = 0
        this.text = text
        return this
    }

    fun unitType() = unit

    /** The number alone, e.g. "1.25" of "1.25 km". */
    fun getValue(): String = text ?: when (unit) {
        UnitType.BYTES, UnitType.BYTES_PER_SECOND -> DistanceUnits.bytesText(null, number.toLong())
        else -> String.format(Locale.getDefault(), "%.${decimals}f", number)
    }

    fun formatValue(ctx: Context?): String = when (unit) {
        UnitType.BYTES, UnitType.BYTES_PER_SECOND -> DistanceUnits.bytesText(ctx, number.toLong())
        else -> getValue()
    }

    fun unitLabel(ctx: Context?): String = unit.label

    /** Value and unit, e.g. "1.25 km", "123°" or "4.2 MB/s". */
    fun format(ctx: Context?): String {
        val value = formatValue(ctx)
        val label = unitLabel(ctx)
        return when {
            label.isEmpty() -> value
            unit == UnitType.DEGREES || unit == UnitType.BYTES_PER_SECOND -> value + label
            else -> "$value $label"
        }
    }

    fun format(ctx: Context?, mode: Mode) = format(ctx)

    fun formatWithStyle(ctx: Context?, style: Style) = format(ctx)

    fun formatStyled(ctx: Context?, style: Style) = format(ctx)

    fun toDisplayString(ctx: Context?) = format(ctx)

    override fun toString() = format(null)

    companion object {
        @JvmStatic
        fun format(value: DistanceFormatter, ctx: Context?) = value.format(ctx)
    }
}
