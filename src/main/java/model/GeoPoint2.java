package model;

/**
 * A read-only geographic position in decimal degrees (WGS84).
 * <p>
 * Java getters so that Kotlin callers read {@code p.latitude} and Java callers {@code p.getLatitude()}.
 * Positions that carry no altitude, elevation or time keep the defaults, which say so.
 */
public interface GeoPoint2 {

    double getLatitude();

    double getLongitude();

    /**
     * The altitude in metres (GPS or file value), 0 if unknown.
     */
    default float getAltitude() {
        return 0f;
    }

    default boolean hasAltitude() {
        return false;
    }

    /**
     * The elevation in metres from an elevation model, 0 if unknown.
     */
    default double getElevation() {
        return 0d;
    }

    /**
     * Read by Kotlin callers as the property {@code hasElevation}.
     */
    default boolean getHasElevation() {
        return false;
    }

    /**
     * The time in ms since the epoch, 0 if unknown.
     */
    default long getTime() {
        return 0L;
    }

    /**
     * Read by Kotlin callers as the property {@code hasTime}.
     */
    default boolean getHasTime() {
        return getTime() != 0L;
    }

    default boolean isValid() {
        return true;
    }
}
