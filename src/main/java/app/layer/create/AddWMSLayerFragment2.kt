/*
 * Runs a two-page wizard that turns a WMS server address into the settings of an online layer,
 * kept in the activity-shared LayerSettingsViewModel. The first page fetches the server's
 * capabilities on the IO dispatcher, caches the text as a file and fills a spinner with the layers
 * that have a name. A second proceed with the same URL writes the chosen layer into the view model
 * and marks it ready. The options menu opens a dialog of server suggestions, and loadServerUrl
 * returns to the first page and starts reading the given address.
 */
package app.layer.create

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.dialogs.WmsServerSuggestionsDialogFragment
import app.geo.DialogHelper
import app.geo.HttpClient
import app.geo.Logger
import app.geo.WmsCapabilitiesUrl
import app.geo.showErrorIfEmpty
import app.wmslayer.WmsCapabilities
import app.wmslayer.WmsLayerBuilder
import com.miberen.mapapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import waypoints.LayerRepository
import java.io.File

/**
 * Wizard adding a WMS layer: the server's address and one of the layers its capabilities name,
 * then the layer's name and cache ([CreateLayerFragment]). The layer is saved as an online layer
 * of URL scheme "wms" whose suffix holds the GetMap parameters.
 */
class AddWMSLayerFragment2 : WizardFragment<AddWMSLayerFragment2.PagerAdapter>() {

    override fun createWizardPageAdapter(fragment: Fragment) = PagerAdapter(fragment)

    override fun getWizardInput(): LayerRepository.LayerInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Item id 1 is the only item this fragment adds, and onOptionsItemSelected matches it.
        menu.add(0, 1, 0, R.string.wmsServerSuggestions).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId != 1) return super.onOptionsItemSelected(item)
        // a server picked there comes back as the activity's onLinkClicked
        DialogHelper.showDialog(this, WmsServerSuggestionsDialogFragment())
        return true
    }

    /** Reads the capabilities of the server at [url] on the first page. */
    fun loadServerUrl(url: String) {
        // With two pages, any page but 0 is page 1, so one step back reaches the server page.
        if (viewPager.currentItem != 0) goToPreviousPage()
        (getPageFragment(0) as? ServerPage)?.load(url)
    }

    fun setUrl(url: String) = loadServerUrl(url)

    /** The capabilities document last read, kept while the screen is open. */
    fun tempFile(): File? = (getPageFragment(0) as? ServerPage)?.capsFile

    class PagerAdapter(fragment: Fragment) : FileNameHelper(fragment) {
        override fun getItemCount() = 2

        override fun createFragment(position: Int): Fragment {
            // Position 0 is the server page, and the only other position, 1, is the naming and
            // cache page.
            val frag: BaseDialogFragment = if (position == 0) ServerPage() else CreateLayerFragment()
            register(position, frag)
            return frag
        }
    }

    /**
     * First page: the server address; proceeding reads its capabilities and lists the named
     * layers, proceeding again takes the chosen layer over.
     */
    class ServerPage : BaseDialogFragment() {

        private val viewModel: LayerSettingsViewModel by activityViewModels()
        private lateinit var etUrl: EditText
        private lateinit var spLayers: Spinner
        /**
         * caps and capsUrl remember the last successful read, so onSave can tell whether the typed
         * URL still matches the listed layers.
         */
        private var caps: WmsCapabilities? = null
        private var capsUrl: String? = null
        var capsFile: File? = null
            private set

        override val titleRes: Int
            get() = android.R.string.ok

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
            val ctx = requireContext()
            val pad = (16 * resources.displayMetrics.density).toInt()
            etUrl = EditText(ctx).apply {
                id = R.id.etBaseUrl
                setSingleLine()
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                setHint(R.string.hintWmsUrl)
            }
            spLayers = Spinner(ctx).apply {
                id = R.id.spinner
                // Hidden until a read finds at least one named layer.
                visibility = View.GONE
            }
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                addView(etUrl)
                addView(spLayers)
            }
        }

        fun load(url: String) {
            etUrl.setText(url)
            // Passes an empty callback, so reading a picked server fills the spinner without
            // moving the wizard on.
            onSave {}
        }

        override fun onSave(cb: (SaveResult) -> Unit) {
            if (etUrl.showErrorIfEmpty(getString(R.string.fieldRequired))) return cb(SaveResult(false))
            val url = etUrl.text.toString().trim()
            if (!viewModel.isHttpUrl(url)) {
                etUrl.error = getString(R.string.invalidValue)
                return cb(SaveResult(false))
            }
            // Unnamed layers are dropped here exactly as when the spinner was filled, so spinner
            // positions index this list.
            val layers = caps?.layerList()?.layers?.filter { it.name != null }
            // The same URL with layers listed means the second proceed, which takes the spinner's
            // choice over; a changed URL reads the capabilities again.
            if (url == capsUrl && !layers.isNullOrEmpty()) {
                return cb(takeLayer(url, layers[spLayers.selectedItemPosition]))
            }
            viewLifecycleOwner.lifecycleScope.launch {
                val read = withContext(Dispatchers.IO) {
                    try {
                        // A null body throws, and that exception, like a failed fetch or parse, is
                        // logged and yields null.
                        val text = HttpClient().fetchText(WmsCapabilitiesUrl.build(url, "1.1.1"), 10000, 10000).body!!
                        // Each read overwrites the same cache file, which tempFile exposes.
                        capsFile = File(requireContext().cacheDir, "wms_capabilities.xml").apply { writeText(text) }
                        WmsLayerBuilder().read(text)
                    } catch (e: Exception) {
                        Logger.logError(e)
                        null
                    }
                }
                val named = read?.layerList()?.layers?.filter { it.name != null }
                // A failed read and a document without named layers show the same error, and the
                // earlier caps stay unchanged.
                if (named.isNullOrEmpty()) {
                    etUrl.error = getString(R.string.wmsNoLayers)
                } else {
                    etUrl.error = null
                    caps = read
                    capsUrl = url
                    spLayers.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_dropdown_item,
                        named.map { it.title ?: it.name })
                    spLayers.visibility = View.VISIBLE
                }
                // Reports failure in every case, so the wizard stays on this page until the user
                // proceeds again with the same URL.
                cb(SaveResult(false))
            }
        }

        private fun takeLayer(url: String, layer: WmsCapabilities.WmsLayer): SaveResult {
            // Only reached after a read that set caps together with capsUrl.
            val c = caps!!
            // The GetMap address named in the capabilities is used first; without one, the typed
            // server URL is used.
            viewModel.baseUrl = c.getMapUrl ?: url
            // The suffix holds type wms, EPSG 3857, PNG images, the layer's name and the server's
            // version, or 1.1.1 when the server gives none.
            viewModel.urlSuffix = JSONObject().put("type", "wms").put("crsEPSG", "3857").put("imgFormat", "image/png")
                .put("layers", layer.name).put("version", c.version ?: "1.1.1").toString()
            viewModel.scheme = "wms"
            // The name is non-null because unnamed layers were filtered out before the choice.
            viewModel.name = layer.title ?: layer.name!!
            viewModel.localCacheName = ""
            viewModel.prefillNames()
            // Marks the settings complete so the next page can save the layer.
            viewModel.ready = true
            return SaveResult(true)
        }
    }
}
