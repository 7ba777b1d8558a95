package app.geocode

import model.GeoPoint2

/**
 * Formats the given point.
 *
 * @param gp The [GeoPoint2] to format.
 * @return The formatted geopoint as string.
 */
fun CoordinateFormatter.formatLocation(gp: GeoPoint2): String? {
    // Latitude is passed first, then longitude.
    return reverseGeocode(gp.latitude, gp.longitude)
}
