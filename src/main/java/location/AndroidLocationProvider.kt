/*
 * Adapts the platform LocationManager to the app's LocationProvider contract. Callers start it
 * with a listener and a usage scenario, receive fixes through onLocationUpdate, and stop it to
 * remove every registration. Following the position registers network and, when allowed, GPS
 * listeners with the profile's time and distance limits. The first GPS fix drops the network
 * listener. Every other scenario registers this object itself for unthrottled GPS updates. The
 * active flags and the stored listener are shared between start, stop and the callbacks.
 */
package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import androidx.core.content.ContextCompat
import provider.LocationProvider

internal class AndroidLocationProvider(ctx: Context) : LocationProvider(), LocationListener {

    companion object

    private var listener: LocationUpdateListener? = null
    abstract class LocationListenerAdapter : LocationListener {
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onProviderDisabled(provider: String) {}

    }

    /**
     * Network fixes are forwarded only while the network registration is active. The stored
     * listener may already be null after stop.
     */
    private val networkListener = object : LocationListenerAdapter() {
        override fun onLocationChanged(location: Location) {
            listener?.onLocationUpdate(location, null)
        }
    }

    /**
     * Once GPS delivers a fix, the coarser network updates are removed. After that only GPS fixes
     * reach the listener.
     */
    private val gpsListener = object : LocationListenerAdapter() {
        override fun onLocationChanged(location: Location) {
            if (networkActive) {
                stopNetworkUpdates()
            }
            listener?.onLocationUpdate(location, null)
        }
    }

    /**
     * This value is both the provider's ID and the key LocationProviderFactory matches to build
     * this class.
     */
    private val tag = "ALocationProviderALM"
    private val manager: LocationManager
    private var networkActive: Boolean = false
    private var gpsActive: Boolean = false

    private val info: ProviderInfo

    init {
        info = AndroidProviderInfo()
        manager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    override fun getInfo(): ProviderInfo {
        return info
    }

    override fun getLastKnownLocation(ctx: Context): Location? {

        var lastKnown: Location? = null
        var lastTime: Long = Long.MAX_VALUE
        val mgr = manager
        val now = System.currentTimeMillis()
        for (prov in mgr.getProviders(true)) {
            val l = mgr.getLastKnownLocation(prov)
            if (l != null) {
                // The age is measured against the wall clock, and the youngest cached fix wins.
                // The result is null when no enabled provider has one.
                val tt = now - l.time
                if (tt < lastTime) {
                    lastKnown = l
                    lastTime = tt
                }
            }
        }

        return lastKnown
    }

    override fun getId(): String {
        return tag
    }

    /**
     * For following the position a GPS or a NETWORK provider is enough, the other scenarios need GPS.
     */
    override fun isSupported(ctx: Context, usageScenario: UsageScenario): Boolean {
        // The when covers all three scenarios, so it needs no else branch.
        return when (usageScenario) {
            UsageScenario.TrackRecord, UsageScenario.Navigate -> isGpsEnabled(ctx)
            UsageScenario.FollowPosition -> isNetworkEnabled(ctx) || isGpsEnabled(ctx)
        }
    }

    private fun isGpsEnabled(ctx: Context): Boolean {
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    private fun isNetworkEnabled(ctx: Context): Boolean {
        return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    /**
     * Each call replaces the stored listener. The method returns true in each branch, whichever
     * registrations succeeded.
     */
    override fun start(ctx: Context, locListener: LocationUpdateListener, usageScenario: UsageScenario, profile: Profile): Boolean {
        listener = locListener

        if (usageScenario == UsageScenario.FollowPosition) {
            val minTimeMillis = profile.minTime.toLong()
            val updateDistanceMeters = profile.minDistance

            // The network listener is registered only if that provider is enabled. Otherwise only
            // GPS can supply fixes.
            if (isNetworkEnabled(ctx)) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTimeMillis, updateDistanceMeters, networkListener)
                networkActive = true
            }

            // GPS updates are skipped if the profile asks for network only.
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && manager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !profile.networkOnly) {
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeMillis, updateDistanceMeters, gpsListener)
                gpsActive = true
            }
        } else {
            // other scenarios always use GPS updates without time or distance limits.
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, this)
        }
        return true
    }

    /**
     * The flags decide which of the two scenario listeners to remove. Removing this object covers
     * the non-follow scenario. Clearing the listener stops any late callback from reaching the
     * caller.
     */
    override fun stop() {
        if (networkActive) {
            stopNetworkUpdates()
        }
        if (gpsActive) {
            stopGpsUpdates()
        }
        manager.removeUpdates(this)
        listener = null
    }

    private fun stopGpsUpdates() {
        manager.removeUpdates(gpsListener)
        gpsActive = false
    }

    private fun stopNetworkUpdates() {
        manager.removeUpdates(networkListener)
        networkActive = false
    }

    /**
     * This receives the GPS fixes requested for the track-record and navigate scenarios.
     */
    override fun onLocationChanged(location: Location) {
        listener?.onLocationUpdate(location, null)
    }

    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

    override fun onProviderEnabled(provider: String) {

    }

    override fun onProviderDisabled(provider: String) {

    }

    override fun toString(): String {
        return "Android Location Manager"
    }
}
