package app.geo;

/**
 * Formatter to convert a location's Lat./Lon. value to a String representation.
 *
 */
public interface CoordinateFormatter {
    /**
     * Formats the given Lat/Lon value to a String.
     */
    String format(double lat, double lon);

}
