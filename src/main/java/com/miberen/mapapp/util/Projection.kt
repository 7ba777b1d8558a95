package com.miberen.mapapp.util

import kotlin.math.PI
import kotlin.math.ln
import kotlin.math.tan

/**
 * Helpers for geographic coordinates in decimal degrees: bringing values into range and the
 * spherical Mercator projection used for drawing.
 */
class Projection {

    companion object {

        /**
         * Clamps a latitude to -90..90.
         */
        fun normalizeLatitude(lat: Double): Double = lat.coerceIn(-90.0, 90.0)

        /**
         * Wraps a longitude into -180..180 (e.g. 190 gives -170).
         */
        fun normalizeLongitude(lon: Double): Double {
            if (lon >= -180.0 && lon <= 180.0) return lon
            val wrapped = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0
            return wrapped
        }

        /**
         * The spherical Mercator y of a latitude, in degrees (0 at the equator, growing without
         * limit towards the poles).
         */
        fun projectLat(lat: Double): Double =
            Math.toDegrees(ln(tan(PI / 4.0 + Math.toRadians(lat) / 2.0)))

        /**
         * The spherical Mercator x of a longitude, in degrees: the longitude itself.
         */
        fun projectLon(lon: Double): Double = lon
    }
}
