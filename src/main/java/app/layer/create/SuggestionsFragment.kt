/*
 * Wizard screen that offers ready-made layer configurations fetched from an online service. The
 * one menu entry shows on the first pager page only. It reuses suggestions already cached in the
 * shared LayerSettingsViewModel, and otherwise shows a progress fragment while it requests them.
 * The JSON reply is parsed into LayerConfig objects, stored in the ViewModel, and their names are
 * offered in a single-choice dialog. The pager has two pages: a ResultConsumer first and a
 * CreateLayerFragment second.
 */
package app.layer.create

import android.content.Context
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import app.dialogs.AlertDialogFragment
import app.dialogs.SingleChoiceDialog
import app.geo.AddressUtil
import app.geo.DialogHelper
import app.geo.Logger
import app.geo.NetworkChecker
import com.miberen.mapapp.AuthCallback
import com.miberen.mapapp.GeoServiceClient
import com.miberen.mapapp.R
import lib.LibStringIds
import com.miberen.mapapp.ui.ProgressMessageFragment
import org.json.JSONException
import org.json.JSONObject
import waypoints.LayerRepository

class SuggestionsFragment : WizardFragment<SuggestionsFragment.SuggestionsPagerAdapter>() {

    /**
     * Scoped to the activity, so the cached suggestions and the edited settings are shared with
     * the other wizard pages.
     */
    private val viewModel: LayerSettingsViewModel by activityViewModels()

    override fun createWizardPageAdapter(fragment: Fragment): SuggestionsPagerAdapter {
        return SuggestionsPagerAdapter(fragment)
    }

    override fun getWizardInput(): LayerRepository.LayerInfo? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        menu.add(0, 1, 0, R.string.resIdB5).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        // Menu item 1 is hidden once the pager leaves its first page.
        menu.findItem(1)?.isVisible = (viewPager.currentItem == 0)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                loadOrShowSuggestions()
                true
            }
            3 -> {
                viewModel.baseUrl = "Test, 123"
                true
            }
            4 -> {
                val adf = AlertDialogFragment()
                adf.arguments =
                    Bundle().apply {
                        putString("msg", viewModel.toString())
                    }
                DialogHelper.showDialog(this, adf)
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    private fun loadOrShowSuggestions() {
        // Suggestions are fetched at most once per ViewModel; later requests reuse the stored
        // list.
        viewModel.layerSuggestions?.let {
            showLayerSelection(it)
        } ?: fetchSuggestions()
    }

    private fun fetchSuggestions() {
        context?.let { ctx ->
            if (NetworkChecker.isNetworkAvailable(ctx)) {
                val pf = ProgressMessageFragment()
                pf.arguments = Bundle().apply {
                    putBoolean("prg_ind", true)
                    putString("msg", getString(LibStringIds.resIdZ))
                }
                // The tag is how removeProgressFragment finds this dialog later.
                DialogHelper.showFragment(childFragmentManager, pf, true, "pgrFrag")
                GeoServiceClient.requestAsync(
                    ctx,
                    GeoServiceClient.getRouteUrl(ctx),
                    { returnValues ->
                        parseSuggestions(ctx, returnValues)
                    },
                    object : AuthCallback {
                        override fun onSignInResult(errorCode: AuthCallback.AuthStatus, msg: String?) {
                            // On an authentication result the progress dialog is closed and the
                            // message is shown; no suggestions are displayed.
                            removeProgressFragment()
                            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
                        }
                    }
                )
            } else {
                // Without a network, only a toast appears and no request is made.
                Toast.makeText(ctx, LibStringIds.resIdW, Toast.LENGTH_LONG).show()
            }
        }

    }

    private fun parseSuggestions(ctx: Context, returnValues: JSONObject) {
        // The progress dialog is closed first, so it also goes away when parsing fails.
        removeProgressFragment()
        val suggestions = ArrayList<OnlineLayerFragment.LayerConfig>()

        try {
            // A missing required key (result, name, baseUrl, cachingAllowed, imgExt, urlScheme)
            // throws JSONException. The whole list is then discarded and only a toast appears.
            val result = returnValues.getJSONArray("result")
            val len = result.length()
            for (i in 0 until len) {
                val jConfig = result.getJSONObject(i)
                val lConfig = OnlineLayerFragment.LayerConfig().apply {
                    name = jConfig.getString("name")
                    baseUrl = jConfig.getString("baseUrl")
                    // Optional keys get defaults: an empty suffix, minimum zoom 0 and no terms
                    // link.
                    urlSuffix = if (jConfig.has("urlSuffix")) jConfig.getString("urlSuffix") else ""
                    cachingAllowed = jConfig.getBoolean("cachingAllowed")
                    minZoom = if (jConfig.has("minz")) jConfig.getInt("minz") else 0
                    maxZoom = AddressUtil.getZoomLevel(jConfig, "maxz", "maxZoomLevel")
                    imageExt = jConfig.getString("imgExt")
                    termsHref = if (jConfig.has("termsOfUseHref")) jConfig.getString("termsOfUseHref") else null
                    setUrlScheme(jConfig.getString("urlScheme"))
                }
                suggestions.add(lConfig)
            }
            showLayerSelection(suggestions)
        } catch (e: JSONException) {
            Logger.logError(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showLayerSelection(suggestions: java.util.ArrayList<OnlineLayerFragment.LayerConfig>) {
        // Stored before the dialog opens, so a later choice can be looked up in the ViewModel's
        // list.
        viewModel.layerSuggestions = suggestions
        val scd = SingleChoiceDialog().apply {
            arguments = Bundle().apply {
                putInt("action", 1)
                putStringArray("slct.arr", suggestions.map {
                    it.name
                }.filterNotNull().toTypedArray())
            }
        }
        DialogHelper.showDialog(this, scd)
    }

    private fun removeProgressFragment() {
        // The reply can arrive after this fragment has been detached. The state-loss commit avoids
        // an exception when the state has already been saved.
        if (!isAdded) return
        val fm = childFragmentManager
        fm.findFragmentByTag("pgrFrag")?.let { pf ->
            fm.beginTransaction().remove(pf).commitAllowingStateLoss()
        }
    }


    class SuggestionsPagerAdapter(fragment: Fragment) : FileNameHelper(fragment) {
        override fun getItemCount() = 2

        override fun createFragment(position: Int): Fragment {
            // Positions other than 0 create a CreateLayerFragment; each page is registered under
            // its position.
            val frag: BaseDialogFragment =
                if (position == 0) ResultConsumer() else CreateLayerFragment()
            register(position, frag)
            return frag
        }
    }

    companion object {
    }
}
