/*
 * Formats an Android Location from its latitude and longitude alone.
 */
package app.geo

import android.location.Location

abstract class LocationLabeler : CoordinateFormatBase(), CoordinateFormatter {
    open fun formatLocation(loc: Location) = format(loc.latitude, loc.longitude)
}
