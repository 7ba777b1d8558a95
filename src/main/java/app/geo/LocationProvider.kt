/*
 * Finds the freshest fix that any enabled location provider has cached, and turns a GeoPoint2 into
 * a Location. getLastKnownLocation does the search, and lastKnownLocation and getLastLocation
 * simply call it. getInstance ignores its context and returns the singleton itself. toLocation
 * copies latitude and longitude, and copies altitude only when the point has one.
 */
package app.geo

import android.content.Context
import android.location.Location
import android.location.LocationManager
import model.GeoPoint2

/**
 * Helper to quickly estimate the output of the location manager.
 *
 */
object LocationProvider {

    fun getLastKnownLocation(ctx: Context): Location? {
        var lastKnown: Location? = null
        // MAX_VALUE ensures the first non-null fix is always accepted. If no provider has a cached
        // fix, the method returns null.
        var lastTime = java.lang.Long.MAX_VALUE
        val mgr = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val now = System.currentTimeMillis()
        for (prov in mgr.getProviders(true)) {
            val l = mgr.getLastKnownLocation(prov)
            if (l != null) {
                val tt = now - l.time
                // The strict less-than means the earlier provider wins a tie. Example: fixes 5000
                // ms and 2000 ms old give the 2000 ms one.
                if (tt < lastTime) {
                    lastKnown = l
                    lastTime = tt
                }
            }
        }

        return lastKnown
    }

    fun lastKnownLocation(ctx: Context) = getLastKnownLocation(ctx)

    @Suppress("UNUSED_PARAMETER")
    fun getInstance(ctx: Context): LocationProvider = this

    fun getLastLocation(ctx: Context) = getLastKnownLocation(ctx)

    /**
     * The point as a Location (provider "gp"), with its altitude when it has one.
     */
    fun toLocation(gp: GeoPoint2) = Location("gp").apply {
        latitude = gp.latitude
        longitude = gp.longitude
        if (gp.hasAltitude()) altitude = gp.altitude.toDouble()
    }
}
