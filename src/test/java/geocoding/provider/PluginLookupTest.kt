/*
 * Exercises SearchProviders.findPlugin with a stub provider whose name support and availability
 * are set per instance. Providers are added in an order where the first is unavailable and the
 * second lacks name support, so only the third can meet both MUST criteria. A display location
 * that none of the providers offers finds nothing. After release, even empty criteria find
 * nothing.
 */
package geocoding.provider

import android.content.Context
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import core.Criteria
import core.Marker
import core.Symbol
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import search.SearchProviders

/** The coordinate-plugin lookup the coordinate entry screen uses to offer a plugin format. */
class PluginLookupTest {

    /**
     * Passes its name support to AbstractProvider and reports its availability from the
     * constructor. The other members return fixed values, and createView throws if anything tries
     * to build its UI.
     */
    private class Words(id: String, names: Boolean, private val available: Boolean) : AbstractProvider(id, names, true) {
        override fun getMarker() = Marker(Symbol.Type.MapMarker, 0)
        override fun getAddressPrefix(ctx: Context) = ""
        override fun getLabel(ctx: Context) = "words"
        override fun isReady() = true
        override fun isAvailable() = available
        override fun createView(inflater: LayoutInflater, parent: ViewGroup, textWatcher: TextWatcher,
                                onEditorActionListener: TextView.OnEditorActionListener): View = throw UnsupportedOperationException()
        override fun dispose() {}
        override fun validateAndGeocode(callback: CoordinatePlugin.Callback) {}
        override fun reverseGeocode(d1: Double, d2: Double): String? = null
        override fun forwardGeocode(coord: String, latLonReuse: DoubleArray) = false
    }

    @Test
    fun findsOnlyAvailablePluginsThatMeetTheMustCriteria() {
        val noNames = Words("a", names = false, available = true)
        val withNames = Words("b", names = true, available = true)
        val offline = Words("c", names = true, available = false)
        // The unavailable provider is added first, so the lookup has to skip it instead of
        // returning the first entry.
        val providers = SearchProviders.create().addProvider(offline).addProvider(noNames).addProvider(withNames)

        // Both coordinate and name support are required; noNames fails on names.
        val must = MatchCriteria().setCoordinateMatch(Criteria.Match.MUST).setNameMatch(Criteria.Match.MUST)
        // the unavailable plugin is skipped, the one without name support is rejected
        assertSame(withNames, providers.findPlugin(must))

        // a display location no plugin offers matches nothing
        val marker = MatchCriteria().setDisplayLocations(CoordinatePlugin.DisplayLocation.MarkerOverlay)
        assertNull(providers.findPlugin(marker))

        providers.release()
        // After release, even criteria that set no requirement return null.
        assertNull(providers.findPlugin(MatchCriteria()))
    }
}
