/*
 * Turns coordinates from several sources into text: raw latitude and longitude, GeoPoint2,
 * Location and BoundingBox. Each overload reduces its input to a latitude and longitude pair and
 * passes it to the subclass's formatCoords. The ...WithType variants also append the subclass's
 * describe label.
 */
package com.miberen.mapapp

import android.content.Context
import android.location.Location
import model.BoundingBox
import model.GeoPoint2

/**
 * Abstract helper class for coordinate formatting.
 */
abstract class AbstractCoordinateFormatter : CoordFormat {

    /**
     * The result is the formatted pair, then sep, then the label in parentheses. With sep ", " and
     * label "UTM" it reads "<coords>, (UTM)". A blank label adds nothing, not even sep.
     */
    override fun formatCoordsWithType(ctx: Context, lat: Double, lon: Double, sep: String): String {
        val descr = describe(ctx)
        val sb = StringBuilder(formatCoords(lat, lon, sep))
        if (descr.isNotBlank()) sb.append(sep).append("($descr)")
        return sb.toString()
    }

    override fun formatCoordinate(gp: GeoPoint2, sep: String): String {
        return formatCoords(gp.getLatitude(), gp.getLongitude(), sep)
    }

    override fun formatCoordinateWithContext(ctx: Context, gp: GeoPoint2, sep: String): String {
        return formatCoordsWithType(ctx, gp.getLatitude(), gp.getLongitude(), sep)
    }

    override fun formatLocation(location: Location, sep: String) = formatCoords(location.latitude, location.longitude, sep)

    override fun formatLocationWithType(ctx: Context, location: Location, sep: String) = formatCoordsWithType(ctx, location.latitude, location.longitude, sep)

    override fun formatPoint(bbox: BoundingBox, sep: String): String {
        val lon1 = bbox.lonWest
        val lon2 = bbox.lonEast
        val lat2 = bbox.latNorth
        val lat1 = bbox.latSouth

        // Each corner is formatted with ";" as a temporary separator and split back into its two
        // parts. This relies on formatCoords emitting exactly one ";" between them.
        val l1 = formatCoords(lat1, lon1, ";").split(";")
        val l2 = formatCoords(lat2, lon2, ";").split(";")

        // The output is the first part of the north-east corner, " - ", the second part of the
        // south-west corner, then sep, the first part of the south-west corner, " - ", and the
        // second part of the north-east corner.
        return "${l2[0]} - ${l1[1]}$sep${l1[0]} - ${l2[1]}"
    }

    abstract override fun describe(ctx: Context): String
}
