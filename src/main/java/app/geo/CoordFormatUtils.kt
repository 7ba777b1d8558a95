package app.geo

import android.content.Context
import androidx.preference.PreferenceManager
import com.miberen.mapapp.CoordFormatProvider
import com.miberen.mapapp.ProjectionManager
import com.miberen.mapapp.R

/**
 * The coordinate formats the app offers (for typed input and for shared text), labelled as in the
 * coordinate-format preference, and formatting of a point in one of them.
 *
 * The formats keep the order of the preference values, so an option's index is its format code.
 */
class CoordFormatUtils(ctx: Context) {

    private val labels = ctx.resources.getStringArray(R.array.pref_def_coord_format_entries)
    private val prefValues = ctx.resources.getStringArray(R.array.pref_def_coord_format_values)

    /** Decimal degrees, degrees/minutes, degrees/minutes/seconds and UTM. */
    val primaryFormats: List<CoordinateOption> = listOf(
        CoordinateOption(CoordinateOption.CoordinateFormat.LatLon, labels[0], true),
        CoordinateOption(CoordinateOption.CoordinateFormat.LatLonDegMin, labels[1], true),
        CoordinateOption(CoordinateOption.CoordinateFormat.LatLonDegMinSec, labels[2], true),
        CoordinateOption(CoordinateOption.CoordinateFormat.UTM, labels[3], true)
    )

    /** MGRS. */
    val secondaryFormats: List<CoordinateOption> = listOf(
        CoordinateOption(CoordinateOption.CoordinateFormat.MGRS, labels[4], true)
    )

    fun getTypes(): List<CoordinateOption> = primaryFormats + secondaryFormats

    fun getType(format: CoordinateOption.CoordinateFormat): CoordinateOption? = getTypes().firstOrNull { it.type == format }

    fun getEpsgLabel(ctx: Context, epsgCode: Int): String = ProjectionManager.getInstance().getLabel(ctx, epsgCode)

    /** The format chosen in the preference "pref_def_coord_format"; decimal degrees when unset. */
    fun getDefaultFormat(ctx: Context): CoordinateOption {
        val pref = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_def_coord_format", prefValues[0])
        val index = prefValues.indexOf(pref)
        return getTypes()[if (index < 0) 0 else index]
    }

    /**
     * Formats the point in the given format. The lat/lon formats use the reference system of the
     * preference "pref_def_coord_ref"; a projected option carries its EPSG code as position.
     */
    fun formatCoordinates(ctx: Context, option: CoordinateOption, lat: Double, lon: Double): String {
        val formatter = if (option.type == CoordinateOption.CoordinateFormat.Proj4) {
            CoordFormatProvider.DecimalFormatter(ctx, option.position)
        } else {
            val refSystem = PreferenceManager.getDefaultSharedPreferences(ctx).getString("pref_def_coord_ref", "epsg:4326") ?: "epsg:4326"
            CoordFormatProvider.createFormatter(ctx, prefValues[getTypes().indexOf(option).coerceAtLeast(0)], refSystem)
        }
        return formatter.formatCoords(lat, lon)
    }
}
