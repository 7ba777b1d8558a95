/*
 * Sets out how to turn coordinates, points and Locations into strings, with or without a
 * Context-based type, and how to get a description. Each abstract formatter takes an explicit
 * separator. The default overloads leave that separator out and pass null plus a bit mask to a
 * static DefaultImpls helper. The helper replaces the null with " " when the separator's bit is
 * set, then calls the abstract method back on the same instance, so implementers write only the
 * explicit-separator versions.
 */
package com.miberen.mapapp;

import model.BoundingBox;

import android.content.Context;
import android.location.Location;

/**
 * Interface to define coordinate formats.
 *
 */
public interface CoordFormat {

    /**
     * Format a coordinate as string, using the specified separator.
     */
    String formatCoordinate(model.GeoPoint2 point, String separator);

    /**
     * Format a coordinate as string with coordinate type, using the specified separator.
     */
    String formatCoordinateWithContext(Context ctx, model.GeoPoint2 point, String separator);

    /**
     * Format the specified coordinate.
     */
    String formatCoords(double lat, double lng, String separator);

    /**
     * Format the specified coordinate as string with coordinate type.
     *
     * @param ctx The context.
     */
    String formatCoordsWithType(Context ctx, double lat, double lng, String separator);

    /**
     * Format the specified geo point as string, using the specified separator.
     */
    String formatPoint(BoundingBox geoPoint, String separator);

    /**
     * Format the specified location as string, using the specified separator.
     *
     * @param location Location.
     */
    String formatLocation(Location location, String separator);

    /**
     * Format the specified location as string with coordinate type, using the specified separator.
     *
     * @param ctx The context.
     * @param loc The location.
     */
    String formatLocationWithType(Context ctx, Location loc, String separator);

    /**
     * Get the description.
     *
     * @param ctx The context.
     */
    String describe(Context ctx);

    /*
     * Callers may leave out the separator; it then is " " (through the bridges below).
     */

    default String formatCoordinate(model.GeoPoint2 point) {
        // The separator is the second argument, so bit 2 is set.
        return DefaultImpls.formatCoordinateDefault(this, point, null, 2, null);
    }

    default String formatCoordinateWithContext(Context ctx, model.GeoPoint2 point) {
        // The separator comes third, after ctx and point, so bit 4 is set.
        return DefaultImpls.formatCoordinateWithContextDefault(this, ctx, point, null, 4, null);
    }

    default String formatCoords(double lat, double lng) {
        // Because lat and lng come first, the separator is third and takes bit 4.
        return DefaultImpls.formatCoordsDefault(this, lat, lng, null, 4, null);
    }

    default String formatCoordsWithType(Context ctx, double lat, double lng) {
        // With ctx, lat and lng before it, the separator is fourth, so bit 8 is set.
        return DefaultImpls.formatCoordsWithTypeDefault(this, ctx, lat, lng, null, 8, null);
    }

    default String formatPoint(BoundingBox geoPoint) {
        // The separator is second after geoPoint, so bit 2 is set.
        return DefaultImpls.formatPointDefault(this, geoPoint, null, 2, null);
    }

    default String formatLocation(Location location) {
        return DefaultImpls.formatLocationDefault(this, location, null, 2, null);
    }

    default String formatLocationWithType(Context ctx, Location loc) {
        // The separator is third, after ctx and loc, so bit 4 is set.
        return DefaultImpls.formatLocationWithTypeDefault(this, ctx, loc, null, 4, null);
    }

    /**
     * Every helper follows the same steps. A non-null obj is refused with
     * UnsupportedOperationException. Otherwise, if mask has the bit for the separator's position
     * (bit 1 << position), separator becomes " ". The call then goes to the instance's abstract
     * method. If that bit is clear, the given separator is passed on unchanged, even when it is
     * null.
     */
    abstract class DefaultImpls {

        public static String formatCoordsDefault(CoordFormat instance, double lat, double lng, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                // For example, formatCoords(1.0, 2.0) arrives here with separator null and mask 4;
                // 4 & 4 is non-zero, so it calls formatCoords(1.0, 2.0, " ").
                if ((mask & 4) != 0) {
                    separator = " ";
                }
                return instance.formatCoords(lat, lng, separator);
            }
        }

        public static String formatPointDefault(CoordFormat instance, BoundingBox geoPoint, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if ((mask & 2) != 0) {
                    separator = " ";
                }
                return instance.formatPoint(geoPoint, separator);
            }
        }

        public static String formatCoordinateDefault(CoordFormat instance, model.GeoPoint2 point, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if ((mask & 2) != 0) {
                    separator = " ";
                }
                return instance.formatCoordinate(point, separator);
            }
        }

        public static String formatLocationDefault(CoordFormat instance, Location location, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toString");
            } else {
                if ((mask & 2) != 0) {
                    separator = " ";
                }
                return instance.formatLocation(location, separator);
            }
        }

        public static String formatCoordsWithTypeDefault(CoordFormat instance, Context ctx, double lat, double lng, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            } else {
                // This helper tests bit 8, not 4, because ctx, lat and lng come before the
                // separator; a mask of 4 would leave the separator as null.
                if ((mask & 8) != 0) {
                    separator = " ";
                }
                return instance.formatCoordsWithType(ctx, lat, lng, separator);
            }
        }

        public static String formatCoordinateWithContextDefault(CoordFormat instance, Context ctx, model.GeoPoint2 coord, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            } else {
                if ((mask & 4) != 0) {
                    separator = " ";
                }
                return instance.formatCoordinateWithContext(ctx, coord, separator);
            }
        }

        public static String formatLocationWithTypeDefault(CoordFormat instance, Context ctx, Location loc, String separator, int mask, Object obj) {
            if (obj != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: toStringWithType");
            } else {
                if ((mask & 4) != 0) {
                    separator = " ";
                }
                return instance.formatLocationWithType(ctx, loc, separator);
            }
        }
    }
}
