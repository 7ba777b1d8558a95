package app.geo;

/**
 * Formats the duration between two timestamps.
 */
public interface DurationFormatter {

    /**
     * Format the duration between two timestamps.
     *
     * @param start  start timestamp
     * @param end    end timestamp
     * @param format format code
     */
    String format(long start, long end, int format);

}
