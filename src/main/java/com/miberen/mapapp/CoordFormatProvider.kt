package com.miberen.mapapp

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.geo.CoordConverter
import app.geo.Coordinate
import app.geo.GeoMath
import app.geo.MgrsFormatter as GeoMgrsFormatter
import app.geo.toErrorMessage
import model.BoundingBox
import com.miberen.mapapp.R
import java.text.DecimalFormat
import kotlin.math.abs

object CoordFormatProvider {

    /**
     * Create a `CoordFormat` based on the settings in the default `SharedPreferences`.
     *
     * @param ctx An Android Context.
     * @return A `CoordFormat` instance; will never be `null`.
     */
    fun createFromDefaultPrefs(ctx: Context): CoordFormat {
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        return createFromPrefs(ctx, prefs)
    }

    /**
     * Create a `CoordFormat` based on the settings in the given `SharedPreferences`.
     *
     * @param ctx An Android Context.
     * @param prefs The shared prefs.
     * @return A `CoordFormat` instance; will never be `null`.
     */
    fun createFromPrefs(ctx: Context, prefs: SharedPreferences): CoordFormat {
        // Missing prefs fall back to lat/lon format in EPSG:4326.
        return createFormatter(
            ctx,
            prefs.getString("pref_def_coord_format", "pref_def_coords_latlon")
                ?: "pref_def_coords_latlon",
            prefs.getString("pref_def_coord_ref", "epsg:4326")
                ?: "epsg:4326",
        )
    }

    fun createFormatter(
        ctx: Context,
        prefValFormat: String,
        prefRefSystem: String,
    ): CoordFormat {

        // MGRS, UTM and NZTM ignore the reference system, so they are checked before the EPSG code
        // is parsed.
        if (prefValFormat == "pref_def_coords_mgrs") {
            return MgrsFormatter()
        } else if (prefValFormat == "pref_def_coords_utm") {
            return UtmFormatter()
        } else if (prefValFormat == "pref_def_coords_nztm") {
            return NzTmFormatter(ctx)
        }
        val refSystemCode = UnitConverter.parseEpsgCode(prefRefSystem)
        val coordSystem = ProjectionManager.getInstance()
        // Only geographic systems can use the lat/lon variants. Unknown format values fall back to
        // decimal. Projected systems are always decimal, even when the pref asks for DMS.
        return if (coordSystem.isGeographic(refSystemCode)) {
            when (prefValFormat) {
                "pref_def_coords_latlon.dms" -> DegMinSecFormatter(ctx, prefRefSystem)
                "pref_def_coords_latlon.dm" -> DegMinFormatter(ctx, prefRefSystem)
                "pref_def_coords_latlon" -> LatLonFormatter(ctx, prefRefSystem)
                else -> DecimalFormatter(ctx, prefRefSystem)
            }
        } else DecimalFormatter(ctx, prefRefSystem)
    }

    abstract class BaseFormatter : AbstractCoordinateFormatter {

        /** The application's Context. */
        val appContext: Context
        val refSystemCode: Int
        /** Do the coordinates have to be transformed from WGS84 lat/lon? */
        private val projected: Boolean
        val coordSystem: ProjectionManager?
        protected var latitude = 0.0
            private set
        protected var longitude = 0.0
            private set
        /** The name of the CRS system. */
        var refName = ""

        private var coordBuffer = DoubleArray(2)

        protected constructor(ctx: Context, prefRefSystem: String) : this(
            ctx,
            UnitConverter.parseEpsgCode(prefRefSystem)
        )

        constructor(ctx: Context, refSystemCode: Int) {
            appContext = ctx.applicationContext
            this.refSystemCode = refSystemCode
            // Both -1 and 4326 are treated as plain WGS84, so no transform and no projection
            // manager are needed.
            projected = refSystemCode != -1 && refSystemCode != 4326
            if (projected) {
                coordBuffer = DoubleArray(2)
                coordSystem = ServiceLocator.getInstance(ctx).getRenderer(ctx)
                val sb = StringBuilder()
                // refName is built as "units/datum (code)". The parentheses appear only when units
                // or datum come before the code, and any missing part is skipped.
                coordSystem?.also { pm ->
                    // units
                    pm.getUnitsFor(refSystemCode)?.also {
                        sb.append(it)
                    }
                    // datum
                    pm.getDatumNameForCode(refSystemCode)?.also {
                        if (sb.isNotEmpty()) sb.append('/')
                        sb.append(it)
                    }
                    // epsg
                    pm.toCodeString(refSystemCode)?.also {
                        val hasPrevParts = sb.isNotEmpty()
                        if (hasPrevParts) sb.append(" (")
                        sb.append(it)
                        if (hasPrevParts) sb.append(')')
                    }
                }
                // Stays empty if the projection manager is null or returns no parts.
                refName = sb.toString()
            } else {
                coordSystem = null
                refName = "WGS84"
            }
        }

        override fun describe(ctx: Context): String {
            return refName
        }

        /**
         * @param latitude Latitude in WGS84 (EPSG:4326)
         * @param longitude Longitude in WGS84 (EPSG:4326)
         */
        protected fun setLatLon(latitude: Double, longitude: Double) {
            // Latitude is clamped and longitude wrapped before any transform, so out-of-range
            // input is never projected.
            val lat = GeoMath.Helper.clampLatitude(latitude)
            val lon = GeoMath.Helper.wrapLongitude(longitude)
            if (projected) {
                // Non-null whenever projected is true, because both are set together in the
                // constructor.
                coordSystem!!.transform(
                    refSystemCode,
                    lon,
                    lat,
                    coordBuffer
                )
                // The transform writes x (easting) to index 0 and y (northing) to index 1. For
                // projected systems these fields therefore hold northing and easting, not degrees.
                this.latitude = coordBuffer[1]
                this.longitude = coordBuffer[0]
            } else {
                // coords are already in WGS84
                this.latitude = lat
                this.longitude = lon
            }
        }
    }

    /** Formats the coordinates as latitude/longitude. */
    class LatLonFormatter constructor(ctx: Context, prefRefSystem: String) :
        BaseFormatter(ctx, prefRefSystem) {

        /**
         * Prints 4 to 6 fraction digits: -12.5 latitude gives "12.5000° S".
         */
        private val decimalFormat = DecimalFormat("##0.0000##")

        /**
         * @param latitude The latitude coordinate in WGS
         * @param longitude The longitude coordinate in WGS
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            setLatLon(latitude, longitude)
            return formatCoords(appContext, this.latitude, this.longitude, separator)
        }

        private fun formatCoords(
            ctx: Context,
            latitude: Double,
            longitude: Double,
            separator: String,
        ): String {
            return formatLatitude(latitude) + separator + formatLongitude(longitude)
        }

        private fun formatLatitude(latitude: Double): String {
            // The sign goes into the hemisphere letter, so the number is printed as an absolute
            // value.
            return "${decimalFormat.format(abs(latitude))}\u00b0 ${if (latitude >= 0) "N" else "S"}"
        }

        private fun formatLongitude(longitude: Double): String {
            return "${decimalFormat.format(abs(longitude))}\u00b0 ${if (longitude >= 0) "E" else "W"}"
        }

        companion object
    }

    /** Formats the coordinate as degrees and minutes lat/long. */
    class DegMinFormatter constructor(ctx: Context, prefRefSystem: String) :
        BaseFormatter(ctx, prefRefSystem) {

        private val coordFormat = Coordinate(0.0)

        /**
         * @param latitude The latitude coordinate in WGS
         * @param longitude The longitude coordinate in WGS
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            setLatLon(latitude, longitude)
            return formatDegMin(this.latitude, this.longitude, separator)
        }

        private fun formatDegMin(latitude: Double, longitude: Double, separator: String): String {
            // One Coordinate instance is reused for both axes, so decimalDegrees must be set
            // before each format call.
            coordFormat.setDecimalDegrees(latitude)
            var result = coordFormat.formatLatitude(
                Coordinate.CoordinateFormat.DEGMIN
            )
            coordFormat.setDecimalDegrees(longitude)
            result += separator + coordFormat.formatLongitude(
                Coordinate.CoordinateFormat.DEGMIN
            )
            return result
        }
    }

    /**
     * Formats the coordinates as degrees, minutes and seconds lat/long.
     */
    class DegMinSecFormatter(ctx: Context, prefRefSystem: String) :
        BaseFormatter(ctx, prefRefSystem) {
        private val coordFormat = Coordinate(0.0)

        /**
         * @param latitude The latitude coordinate in WGS
         * @param longitude The longitude coordinate in WGS
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            setLatLon(latitude, longitude)
            return formatDegMinSec(this.latitude, this.longitude, separator)
        }

        private fun formatDegMinSec(latitude: Double, longitude: Double, separator: String): String {
            // Same reuse rule as DegMinFormatter: set decimalDegrees before each axis.
            coordFormat.setDecimalDegrees(latitude)
            var result = coordFormat.formatLatitude(
                Coordinate.CoordinateFormat.DEGMINSEC_STEADY_LENGTH
            )
            coordFormat.setDecimalDegrees(longitude)
            result += separator + coordFormat.formatLongitude(
                Coordinate.CoordinateFormat.DEGMINSEC_STEADY_LENGTH
            )
            return result
        }
    }

    /**
     * Formats the coordinates in the UTM format/reference system.
     */
    class UtmFormatter constructor() : AbstractCoordinateFormatter() {
        private val utmConverter = CoordConverter()

        override fun describe(ctx: Context): String {
            return "UTM"
        }

        /**
         * @param latitude The latitude coordinate in WGS
         * @param longitude The longitude coordinate in WGS
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            // Exceptions do not propagate. Out-of-range input gives a fixed text and other
            // failures give their error message. The separator is not used.
            return try {
                utmConverter.toUtm(latitude, longitude)
            } catch (iae: IllegalArgumentException) {
                "UTM: Out of bounds"
            } catch (e: Exception) {
                e.toErrorMessage()
            }
        }
    }

    /**
     * Formats the coordinates in the MGRS format/reference system.
     */
    class MgrsFormatter constructor() : AbstractCoordinateFormatter() {
        private val mgrs = GeoMgrsFormatter()

        override fun describe(ctx: Context): String {
            return "MGRS"
        }

        /**
         * @param latitude The latitude coordinate in WGS
         * @param longitude The longitude coordinate in WGS
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            // Same error mapping as UtmFormatter; the separator is ignored.
            return try {
                mgrs.toMgrs(latitude, longitude)
            } catch (iae: IllegalArgumentException) {
                "MGRS: Out of range"
            } catch (e: Exception) {
                e.toErrorMessage()
            }
        }
    }

    /**
     * Coordinates are displayed in a simple 2-digit format without any units or other details.
     */
    class DecimalFormatter constructor(ctx: Context, refSystem: Int) : BaseFormatter(ctx, refSystem) {

        constructor(ctx: Context, prefRefSystem: String) : this(
            ctx,
            UnitConverter.parseEpsgCode(prefRefSystem)
        )

        init {
            // Runs after the BaseFormatter constructor and replaces its refName. Without a
            // projection manager (WGS84) the localized decimal title is used.
            refName = coordSystem?.getLabel(ctx, refSystemCode) ?: ctx.getString(R.string.pref_def_coords_decimal_title)
        }

        /**
         * At most two fraction digits: 8.456 gives "8.46".
         */
        private val decimalFormat = DecimalFormat("##0.##")

        override fun describe(ctx: Context): String {
            return refName
        }

        /**
         * @param latitude latitude in WGS84 (EPSG:4326)
         * @param longitude longitude in WGS84 (EPSG:4326)
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            val result = try {
                setLatLon(latitude, longitude)
                // x comes first (longitude or easting), then y.
                StringBuilder()
                    .append(decimalFormat.format(this.longitude))
                    .append(separator)
                    .append(decimalFormat.format(this.latitude)).toString()
            } catch (e: Exception) {
                e.toErrorMessage()
            }
            // Both branches yield a string.
            return result!!
        }
    }

    /**
     * Formats the coordinates as NZTM2000. If the coordinates are neither within NZ itself nor
     * Chatham Island, it will return an error message.
     */
    private class NzTmFormatter constructor(ctx: Context) : AbstractCoordinateFormatter() {
        private val decimalFormat = DecimalFormat("##0.##")
        private val outCoords = DoubleArray(2)
        private val coordSystem = ServiceLocator.getInstance(ctx).getRenderer(ctx)

        private fun isInBounds(
            latitude: Double,
            longitude: Double,
        ): Boolean {
            // The test uses the raw WGS84 input. A point in either the main box or the Chatham box
            // is accepted.
            return nzBounds.contains(latitude, longitude) || chathamBounds.contains(latitude, longitude)
        }

        override fun describe(ctx: Context): String {
            return "NZTM2000"
        }

        /**
         * @param latitude The latitude coordinate in WGS
         * @param longitude The longitude coordinate in WGS
         */
        override fun formatCoords(latitude: Double, longitude: Double, separator: String): String {
            return if (isInBounds(latitude, longitude)) {
                // 2193 is the EPSG code for NZTM2000. outCoords is shared, so each call overwrites
                // the last result.
                coordSystem
                    .transform(2193, longitude, latitude, outCoords, false, true)
                // Easting first, then northing, each with at most two decimals.
                StringBuilder()
                    .append(decimalFormat.format(outCoords[0])).append(separator)
                    .append(decimalFormat.format(outCoords[1])).toString()
            } else {
                "NZTM: Out of bounds"
            }
        }

        companion object {
            private val nzBounds = BoundingBox(-8.0, 180.0, -53.0, 165.0)
            private val chathamBounds = BoundingBox(-8.0, -156.0, -53.0, -180.0)
        }
    }
}
