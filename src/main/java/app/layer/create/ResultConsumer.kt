package app.layer.create

import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.activityViewModels
import app.geo.showErrorIfEmpty
import com.miberen.mapapp.R

/**
 * First page of the online layer wizard: the layer's tile URL, typed in or taken over from the
 * suggestion picked in the suggestions dialog ([onResult]).
 */
class ResultConsumer : BaseDialogFragment() {

    private val viewModel: LayerSettingsViewModel by activityViewModels()

    private var etBaseUrl: EditText? = null

    override val titleRes: Int
        get() = android.R.string.ok

    /** A swipe to the next page takes the URL over as proceeding does. */
    override fun isSkippable() = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val ctx = requireContext()
        val pad = (16 * resources.displayMetrics.density).toInt()
        val et = EditText(ctx).apply {
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setHint(R.string.hintBaseUrl)
            setText(viewModel.baseUrl)
        }
        etBaseUrl = et
        return LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(et)
        }
    }

    override fun onDestroyView() {
        etBaseUrl = null
        super.onDestroyView()
    }

    /**
     * The suggestion at [index] of the view model's suggestions fills the settings.
     */
    fun onResult(index: Int) {
        val suggestion = viewModel.layerSuggestions?.getOrNull(index) ?: return
        viewModel.applySuggestion(suggestion)
        etBaseUrl?.setText(viewModel.baseUrl)
    }

    override fun onSave(cb: (SaveResult) -> Unit) {
        val et = etBaseUrl ?: return cb(SaveResult(false))
        if (et.showErrorIfEmpty(getString(R.string.fieldRequired))) {
            cb(SaveResult(false))
            return
        }
        val url = et.text.toString().trim()
        if (!viewModel.isHttpUrl(url)) {
            et.error = getString(R.string.invalidValue)
            cb(SaveResult(false))
            return
        }
        et.error = null
        viewModel.baseUrl = url
        // with a URL the layer can be saved on the next page
        viewModel.ready = true
        // The layer and cache names are proposed from the URL on the next page.
        viewModel.prefillNames()
        cb(SaveResult(true))
    }
}
