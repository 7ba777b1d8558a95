/*
 * Runs a dialog form for adding a layer, backed by a LayerSettingsViewModel scoped to the
 * activity. onCreateView inflates the data binding, binds the model, caches the input views and
 * listens for the "reqBBox" fragment result. Tapping the bbox text opens AreaChooserFragment, and
 * a result carrying a "bbox" parcelable updates that text. onSave validates the fields first. Only
 * when the model is saveable does it report usage and add the layer to the catalog.
 */
package app.layer.create

import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.setFragmentResultListener
import com.miberen.mapapp.R
import app.geo.DialogHelper
import model.BoundingBox
import app.geo.showErrorIfEmpty
import app.ui.binding.FormBindingBase
import com.miberen.mapapp.AreaChooserFragment
import com.miberen.mapapp.GeoServiceClient

/**
 * A fragment for creating layers.
 *
 */
class CreateLayerFragment : BaseDialogFragment() {

    companion object

    /**
     * These lateinit views are assigned in onCreateView, so validateInput and showBBoxPicker can
     * only run once the view has been created.
     */
    private lateinit var etLayerName: EditText
    private lateinit var etCacheName: EditText
    private lateinit var tvBBox: TextView
    private lateinit var cbTermsOfUse: CheckBox

    private val viewModel: LayerSettingsViewModel by activityViewModels()

    /**
     * Shows the bbox picker dialog.
     */
    private fun showBBoxPicker(v: View) {
        val fragment = AreaChooserFragment()
        val args = Bundle().apply {
            // This request key must match the one registered with setFragmentResultListener in
            // onCreateView, or the chosen area never reaches tvBBox.
            putString("reqKey", "reqBBox")
        }
        fragment.arguments = args
        DialogHelper.showDialog(this, fragment)
    }

    /**
     * Validates the input for the `Save`.
     *
     * @return `true` on success; `false` otherwise.
     */
    private fun validateInput(): Boolean {
        if (etLayerName.showErrorIfEmpty(getString(R.string.error_field_empty), true)) {
            return false
        }

        // The cache name is checked only for cachable layers, and a name whose cache file already
        // exists is rejected with that file's absolute path in the error.
        if (viewModel.cachable) {
            if (etCacheName.showErrorIfEmpty(getString(R.string.error_field_empty), true)) return false

            val ctx = requireContext()
            if (viewModel.cacheExists(ctx)) {
                etCacheName.error = getString(R.string.error_cache_exists, viewModel.getCacheFile(ctx).absolutePath)
                return false
            }
        }

        if (viewModel.hasTerms) {
            // Acceptance is read from viewModel.enabled. Clearing the error once terms are
            // accepted keeps an earlier error from lingering.
            if (!viewModel.enabled) {
                cbTermsOfUse.error = getString(R.string.error_terms_not_accepted)
                cbTermsOfUse.requestFocus()
                return false
            } else {
                cbTermsOfUse.error = null
            }
        }
        return true
    }

    override val titleRes: Int
        get() = if (viewModel.isSaveable()) R.string.title_add_layer else R.string.title_layer

    override fun onSave(cb: (SaveResult) -> Unit) {
        if (!validateInput()) {
            cb(SaveResult(false))
            return
        }

        if (viewModel.isSaveable()) {
            context?.also {
                GeoServiceClient.reportUsage(it, viewModel.baseUrl, "ts")
            }

            // The callback is invoked here only when addToCatalog returns true, and the new layer
            // is then marked as selected.
            if (viewModel.addToCatalog(requireContext())) {
                cb(SaveResult(true, selected = true))
            }
        }
    }

    override fun onCreateView(layoutInflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FormBindingBase.inflate(layoutInflater, container, false)

        val root = binding.root

        binding.setModel(viewModel)

        etLayerName = root.findViewById(R.id.et_layer_name)
        etCacheName = root.findViewById(R.id.et_cache_name)
        tvBBox = root.findViewById(R.id.tv_bbox)
        tvBBox.setOnClickListener { v -> showBBoxPicker(v) }

        // LinkMovementMethod makes links in the terms text clickable.
        cbTermsOfUse = root.findViewById<CheckBox>(R.id.cb_terms_of_use).apply {
            movementMethod = LinkMovementMethod.getInstance()
        }

        setFragmentResultListener("reqBBox") { key, bundle ->
            if (key == "reqBBox") {
                val bbox = bundle.getParcelable<BoundingBox>("bbox")
                // A result without a "bbox" entry leaves the current text unchanged.
                if (bbox != null) {
                    tvBBox.text = bbox.toString()
                }
            }
        }

        return root
    }
}
