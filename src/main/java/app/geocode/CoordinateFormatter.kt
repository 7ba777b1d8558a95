package app.geocode

/** Turns a position into a place text (an address, a name) through a geocoding service. */
interface CoordinateFormatter {

    /** The text for the position, or null when the service has none or cannot be reached. */
    fun reverseGeocode(lat: Double, lon: Double): String?
}
