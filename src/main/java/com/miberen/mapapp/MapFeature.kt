package com.miberen.mapapp

import android.app.Application
import android.content.Context
import androidx.fragment.app.FragmentActivity

/**
 * Base class for different types of features in the app.
 *
 * @param flags bit-flags (or'd) for common settings and features
 * @param flagsB a second set of bit-flags (or'd)
 * @param flagsC a third set of bit-flags (or'd)
 */
abstract class MapFeature constructor(private val flags: Int, private val flagsB: Int,
    private val flagsC: Int) {

    /** the result of the initialization of a feature. */
    class Result constructor(val state: State, private var message: String? = null) {

        /**
         * Reported to ResultCallback once a feature has finished initializing.
         */
        enum class State {
            OK,
            FALLBACK,
            ERROR
        }

        override fun toString(): String {
            return super.toString()
        }
    }

    interface ResultCallback {
        fun onResult(result: Result)
    }

    /**
     * Simple map feature just based on bit-flags only.
     *
     * @param flags bit-flags (or'd) for common settings and features
     */
    class SimpleMapFeature constructor(flags: Int) : MapFeature(flags, 0, 0)

    private val items = ArrayList<Any>()

    /**
     * Convenient method to be implemented if the feature requires initialization.
     */
    open fun initialize(application: Application, resultCallback: ResultCallback?) {
        /**
         * Features without initialization report OK right away, on the caller's thread.
         */
        resultCallback?.onResult(Result(Result.State.OK))
    }

    /**
     * Do we have any of the flags set?
     *
     * @param flags bitmask
     * @param flagsNeeded bitmask of flags.
     * @return Will return true if any bit of 'flagsNeeded' is set in 'flags'
     */
    protected fun hasFlagBits(flags: Int, flagsNeeded: Int): Boolean {
        // True if any bit is shared: flags 0b0110 with flagsNeeded 0b0010 gives true. It does not
        // require all bits.
        return flags and flagsNeeded > 0
    }

    /**
     * Features can support a multitude of sub-features. This is to check if this feature supports
     * a given sub-feature.
     *
     * @param ctx The context.
     * @param featureFlag The flag bit representing a feature.
     * @return If is supported or not.
     */
    open fun supportsFeature(ctx: Context, featureFlag: Int) = false

    /**
     * Check for a given bit flag.
     *
     * @return Will return `true` if `flag` is enabled.
     */
    open fun isFlagEnabled(ctx: Context, flag: Int): Boolean = hasFlagBits(flags, flag)

    /**
     * Is the flag bit 256 set?
     *
     * @return Will return true, if bit 256 is set in 'flags'
     */
    open fun isEnabled(ctx: Context) = isFlagEnabled(ctx, 256)

    fun hasAnyFlag(flag: Int): Boolean {
        // Checks only the second and third flag sets, never flags.
        return hasFlagBits(flagsB, flag) || hasFlagBits(flagsC, flag)
    }

    /**
     * Check if this feature is active for a certain map.
     *
     * @param flag The flag to check.
     * @return If this feature is active or not.
     */
    open fun isActiveFor(ctx: Context, flag: Int) = false

    open fun onFragmentAttached(act: FragmentActivity, flags: Int) {

    }

    /**
     * Method should be called in the `onResume` method of the context that the feature
     * is attached to.
     */
    open fun onResume() {

    }

    /**
     * Method should be called in the `onPause` method of the context that the feature
     * is attached to.
     */
    open fun onPause() {

    }

    /**
     * Method should be called when the owner of the feature releases it.
     */
    open fun onDestroy() {

    }

    /**
     * Whether the feature bit `flag` may be used from `act`; the add-layer screens close without it.
     */
    open fun ensurePermissions(act: android.app.Activity, flag: Int): Boolean = isFlagEnabled(act, flag)

    /** The feature bits the app asks for (the build info dialog lists them). */
    companion object {
        const val FEATURE_ONLINE_LAYERS = 1
        const val FEATURE_WMS_LAYERS = 8
        const val FEATURE_FULL_VERSION = 256
        const val FEATURE_MBTILES = 2048
    }
}
