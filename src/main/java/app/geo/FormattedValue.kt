package app.geo

import android.content.Context
import app.geo.DistanceFormatter.UnitType

/**
 * The units a formatted value can be shown in, grouped for the option dialogs: group 1 lengths,
 * group 2 speeds and paces, group 3 angles. The basic choice leaves out the nautical units, the
 * paces and the angles; the extended choice offers them all.
 */
object FormattedValue {

    /** One unit to choose; CUSTOM keeps the units of the settings. */
    enum class GroupType(val unit: UnitType?, val group: Int, val extended: Boolean) {
        CUSTOM(null, 0, false),
        METER(UnitType.METER, 1, false),
        KILOMETER(UnitType.KILOMETER, 1, false),
        FOOT(UnitType.FOOT, 1, false),
        MILE(UnitType.MILE, 1, false),
        NAUTICAL_MILE(UnitType.NAUTICAL_MILE, 1, true),
        KMH(UnitType.KMH, 2, false),
        MPH(UnitType.MPH, 2, false),
        KNOT(UnitType.KNOT, 2, true),
        MIN_PER_KM(UnitType.MIN_PER_KM, 2, true),
        MIN_PER_MILE(UnitType.MIN_PER_MILE, 2, true),
        MIN_PER_NM(UnitType.MIN_PER_NM, 2, true),
        DEGREES(UnitType.DEGREES, 3, true),
        MILS(UnitType.MILS, 3, true)
    }

    /** The unit's symbol, e.g. "km/h"; empty for CUSTOM, which has no unit of its own. */
    fun getLabel(ctx: Context, type: GroupType): String = type.unit?.label ?: ""

    /** The units of [group] in the basic choice. */
    fun basicTypes(group: Int): List<GroupType> = GroupType.values().filter { it.group == group && !it.extended }

    /** All units of [group]. */
    fun extendedTypes(group: Int): List<GroupType> = GroupType.values().filter { it.group == group }
}
