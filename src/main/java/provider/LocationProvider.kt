package provider

import android.content.Context
import android.location.Location
import location.ProviderInfo

/**
 * Provides access to the device's position.
 */
abstract class LocationProvider {

    /**
     * Datum.
     */
    enum class Datum {
        WGS84, NN
    }

    /**
     * Usage Scenarios.
     */
    enum class UsageScenario {
        /**
         * We need at least rough position information.
         */
        FollowPosition,

        /**
         * We require fine-grained information.
         */
        TrackRecord,

        /**
         * We're navigating somewhere.
         */
        Navigate
    }

    /**
     * Fixed to WGS84; private and immutable, so subclasses cannot change it.
     */
    private val datum = Datum.WGS84

    /**
     * Get the current provider info.
     */
    abstract fun getInfo(): ProviderInfo

    /**
     * Get the last known location.
     *
     * @param ctx the current context.
     * @return The android location.
     */
    abstract fun getLastKnownLocation(ctx: Context): Location?

    /**
     * @return The ID of the provider.
     */
    abstract fun getId(): String

    /**
     * Check if this provider is available.
     *
     * @param ctx           the current context.
     * @param usageScenario the current usage scenario.
     * @return The availability of the provider.
     */
    abstract fun isSupported(ctx: Context, usageScenario: UsageScenario): Boolean

    /**
     * Allows a provider to do some pre-setup work.
     *
     * @param ctx the current context.
     */
    open fun prepare(ctx: Context) {
        // do nothing by default
    }

    /**
     * Attempt to start the provider.
     *
     * @param ctx           the current context.
     * @param locListener   the location listener.
     * @param usageScenario the current usage scenario.
     * @param profile       (optional) the provider's profile.
     * @return True if the provider was successfully started.
     */
    abstract fun start(ctx: Context, locListener: LocationUpdateListener, usageScenario: UsageScenario, profile: Profile = Profile()): Boolean

    /**
     * Stop the provider.
     */
    abstract fun stop()

    /**
     * Location update listener.
     */
    interface LocationUpdateListener {

        /**
         * Called when a location update arrives.
         *
         * @param loc      the current location.
         * @param callback an optional list, null by default.
         */
        fun onLocationUpdate(loc: Location, callback: List<*>?)

        /**
         * Called when the provider's status changes; ignored by default.
         */
        fun onProviderStatusChanged(status: Int) {
        }
    }

    /**
     * minTime is in milliseconds and minDistance in meters, both passed straight to the Android
     * location manager; zero for both requests every update. networkOnly is a var, so it can
     * change after construction.
     */
    class Profile(
            val minTime: Int = 0,
            val minDistance: Float = 0f,
            var networkOnly: Boolean = false
    )
}
