package geocoding.provider

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import core.Criteria
import core.Marker

/**
 * A plugin that turns its own kind of location text (e.g. three words) into coordinates and back,
 * with an input view of its own.
 */
interface CoordinatePlugin {

    /** Where the plugin's location text is shown. */
    enum class DisplayLocation { MarkerOverlay }

    interface Callback {
        /** [latLon] holds latitude at 0 and longitude at 1. */
        fun onSuccess(coordString: String, latLon: DoubleArray)

        fun onError(errMsg: String)
    }

    fun supportsName(): Boolean

    fun matches(matchingCriterias: Criteria): Boolean

    fun getMarker(): Marker

    fun getAddressPrefix(ctx: Context): String

    fun getLabel(ctx: Context): String

    /** Text put after a resolved coordinate, or null for none. */
    fun getCoordinateSuffix(ctx: Context): String? = null

    fun isReady(): Boolean

    fun isAvailable(): Boolean

    val isDisabled: Boolean
        get() = !isAvailable()

    /** Plugins resolve their text through a web API unless they say otherwise. */
    fun needsNetwork(): Boolean = true

    fun createView(inflater: LayoutInflater, parent: ViewGroup, textWatcher: TextWatcher,
                   onEditorActionListener: TextView.OnEditorActionListener): View

    fun dispose()

    /** Resolves the text of the plugin's input view and reports to [callback]. */
    fun validateAndGeocode(callback: CoordinatePlugin.Callback)

    /** The plugin's text for a position, or null. */
    fun reverseGeocode(d1: Double, d2: Double): String?

    /** Fills latitude (0) and longitude (1) for [coord]; false when it does not resolve. */
    fun forwardGeocode(coord: String, latLonReuse: DoubleArray): Boolean

    /** Reads [text] as the plugin's location text; same as [forwardGeocode]. */
    fun parseCoordinates(text: String, latLon: DoubleArray): Boolean = forwardGeocode(text, latLon)
}
