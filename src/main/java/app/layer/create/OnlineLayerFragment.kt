/*
 * Builds a form for defining a tiled online map layer, either typed in by hand or filled from a
 * predefined layer list fetched from the server (loadServerLayers, then parseLayerList, then
 * showLayerPicker, then onChoiceSelected). The test button checks the input, builds a
 * CustomTileCacheInfo into cacheInfo, and runs LayerTestTask, which downloads the tile at the
 * center of the bounding box and then shows either a preview or an error dialog. cacheInfo must
 * therefore be set before the task runs, because the task reads it from the fragment. A passed
 * test sets testPassed and selects the test button, so the next tap submits through the host
 * activity, and it also lets the save menu item show. Dialog answers come back through request
 * codes: 2 for the layer picker, 23 for the caching notice, 24 for the terms of use, and 25 for
 * opening a URL.
 */
package app.layer.create

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import app.dialogs.AlertDialogFragment
import app.dialogs.AlertWebViewDialogFragment
import app.dialogs.SingleChoiceDialog
import app.geo.DialogHelper
import app.geo.GeoMath
import app.geo.AddressUtil
import app.geo.NetworkUtils
import app.geo.logError
import app.geo.showErrorIfEmpty
import app.task.ProgressTask

import com.miberen.mapapp.R

import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.AreaChooserFragment
import com.miberen.mapapp.AuthCallback
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.GeoServiceClient
import com.miberen.mapapp.MercatorProjection
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.TiledMapLayer
import com.miberen.mapapp.ui.ProgressDialogFragment
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton

import de.miberen.tilemapview.tcs.CustomTileCacheInfo

import org.json.JSONException
import org.json.JSONObject

import waypoints.LayerRepository

import model.BoundingBox

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

import kotlin.math.max
import kotlin.math.min

/**
 * Receives three kinds of callbacks: list choices from SingleChoiceDialog, button results from
 * AlertDialogFragment, and the area picked in AreaChooserFragment.
 */
class OnlineLayerFragment : Fragment(), SingleChoiceDialog.ChoiceListener, AlertDialogFragment.Callback,
    AreaChooserFragment.BoundingBoxListener {

    /**
     * Holds one predefined layer as parsed from the server JSON; urlScheme can only be changed
     * through setUrlScheme, which yields 0, 1 or 2.
     */
    class LayerConfig {
        var name: String? = null
        var baseUrl: String? = null
        var urlSuffix: String? = null
        var cachingAllowed = false
        var minZoom = 0
        var maxZoom = 0
        var imageExt: String? = null
        var termsHref: String? = null
        var urlScheme: Int = 0
            private set

        /**
         * Trims and lowercases the key; "google" gives 1, "bing" gives 2, and any other text gives
         * 0, for example " Bing " becomes "bing" and so 2. A null key keeps the earlier value,
         * which is 0 by default.
         */
        fun setUrlScheme(schemeKey: String?) {
            if (schemeKey == null) {
                return
            }
            val trimmedString = schemeKey.trim().lowercase(Locale.getDefault())
            urlScheme = if (trimmedString == "google") {
                1
            } else if (trimmedString == "bing") {
                2
            } else {
                0
            }
        }
    }

    /**
     * Result of one tile test, made by one of three constructors: a completed request (message,
     * HTTP code, and whether a bitmap decoded), an exception thrown during the request, or a plain
     * error text with no URL, wrapped as IllegalStateException. onPostExecute tells them apart by
     * exception being non-null; in the exception cases responseCode stays 0 and isReachable stays
     * false.
     */
    class TestResult {
        var responseCode: Int = 0
            private set
        val checkedUrl: String?
        var isReachable: Boolean = false
            private set
        var exception: Exception? = null
            private set
        var responseMessage: String? = null
            private set

        constructor(checkedUrl: String, responseMsg: String, code: Int, reachable: Boolean) {
            this.checkedUrl = checkedUrl
            this.responseMessage = responseMsg
            this.responseCode = code
            this.isReachable = reachable
        }

        constructor(checkedUrl: String, e: Exception) {
            this.checkedUrl = checkedUrl
            this.exception = e
        }

        constructor(errMsg: String) {
            this.checkedUrl = null
            this.exception = IllegalStateException(errMsg)
        }
    }

    /**
     * Extracts the Callback data (layer configurations) from the Json response.
     */
    private fun parseLayerList(obj: JSONObject) {
        // The progress dialog is removed before parsing, so it also goes away when the JSON turns
        // out to be malformed.
        removeProgressFragment()
        val resultList = ArrayList<LayerConfig>()
        try {
            // Each entry needs name, baseUrl, cachingAllowed, imgExt and urlScheme, while
            // urlSuffix defaults to "", minz to 0 and termsOfUseHref to null. One missing required
            // key throws, which drops the whole list and shows a toast instead of the picker.
            val jResult = obj.getJSONArray("result")
            for (idx in 0 until jResult.length()) {
                val jLayer = jResult.getJSONObject(idx)

                val layerConfig = LayerConfig()
                layerConfig.name = jLayer.getString("name")
                layerConfig.baseUrl = jLayer.getString("baseUrl")
                layerConfig.urlSuffix = if (jLayer.has("urlSuffix")) jLayer.getString("urlSuffix") else ""
                layerConfig.cachingAllowed = jLayer.getBoolean("cachingAllowed")
                layerConfig.minZoom = if (jLayer.has("minz")) jLayer.getInt("minz") else 0
                layerConfig.maxZoom = AddressUtil.getZoomLevel(jLayer, "maxz", "maxZoomLevel")
                layerConfig.imageExt = jLayer.getString("imgExt")
                layerConfig.termsHref = if (jLayer.has("termsOfUseHref")) jLayer.getString("termsOfUseHref") else null
                layerConfig.setUrlScheme(jLayer.getString("urlScheme"))

                resultList.add(layerConfig)
            }

            // The picker opens only after every entry has parsed.
            showLayerPicker(resultList)
        } catch (e: JSONException) {
            logError(e)
            Toast.makeText(activity, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * All view fields are bound in onCreateView and must not be touched before the view exists.
     */
    private lateinit var scrollView: ScrollView
    private lateinit var baseUrlInput: EditText
    private lateinit var urlSuffixInput: EditText
    private lateinit var layerNameInput: EditText
    private lateinit var localCacheInput: EditText
    private lateinit var minZoomInput: EditText
    private lateinit var maxZoomInput: EditText
    private lateinit var urlSchemeSpinner: Spinner
    private lateinit var imageExtSpinner: Spinner
    private lateinit var overlayCheckBox: CheckBox
    private lateinit var cacheCheckBox: CheckBox
    private lateinit var testButton: FloatingActionButton
    private lateinit var boundingBoxView: TextView
    private lateinit var mapViewRoot: View
    private lateinit var mapPreviewFragment: TileMapPreviewFragment

    /**
     * Server list cached after the first successful load, so later menu picks reuse it without a
     * new request.
     */
    private var configs: ArrayList<LayerConfig>? = null
    /**
     * Last predefined layer picked; the caching-notice listener and the terms-of-use action read
     * it, and editing the fields afterwards does not clear it.
     */
    private var selectedConfig: LayerConfig? = null
    /**
     * Rebuilt on each test run; read by LayerTestTask, by the save menu visibility, and by
     * saveLayer.
     */
    private var cacheInfo: CustomTileCacheInfo? = null
    /**
     * Stays null until the user picks an area; until then the test tile comes from
     * BoundingBox.createDefault(), and null is passed on to the repository and to the cache info.
     */
    private var boundingBox: BoundingBox? = null
    private var testPassed: Boolean = false

    /**
     * Converts a numerical url scheme to its string representation.
     *
     * @param index the numerical representation
     * @return the string representation for use in [CustomTileCacheInfo]
     */
    private fun urlSchemeName(index: Int): String? {
        // Positions 0 to 4 match the URL scheme spinner; any other index returns null.
        // getUrlSchemeIndex limits its result to 0..4, so createCacheInfo, which uses !!, receives
        // a name on every call made here.
        var scheme: String? = null
        when (index) {
            0 -> scheme = "osm"
            1 -> scheme = "google"
            2 -> scheme = "bing"
            3 -> scheme = "zyx"
            4 -> scheme = "tms"
        }
        return scheme
    }

    private fun getUrlSchemeIndex(): Int {
        val idx = urlSchemeSpinner.selectedItemPosition
        // selectedItemPosition is -1 when nothing is selected, and that case falls back to 0.
        return if (idx in 0..4) idx else 0
    }

    private fun getImageExtension(): String? {
        // Position 0, or any position other than 1 and 2, gives null, so no explicit extension is
        // passed on.
        val idx = imageExtSpinner.selectedItemPosition
        return when (idx) {
            1 -> ".jpg"
            2 -> ".png"
            else -> null
        }
    }

    private fun selectImageExtension(ext: String?) {
        // An empty string selects position 0, ".jpg" selects 1, and anything else, including null
        // and ".png", selects 2.
        val idx = if (ext != null && ext.isEmpty()) 0 else if (".jpg" == ext) 1 else 2
        imageExtSpinner.setSelection(idx)
    }

    private fun selectUrlScheme(scheme: Int) {
        // Only the values setUrlScheme can produce are applied; any other value leaves the spinner
        // as it was.
        if (scheme in 0..2)
            urlSchemeSpinner.setSelection(scheme)
    }

    /**
     * Turns the form values plus the current boundingBox into an initialized CustomTileCacheInfo
     * with 256-pixel tiles. For scheme index 2 a min zoom below 1 is raised to 1 and written back
     * into the field, so 0 becomes 1.
     */
    private fun createCacheInfo(
        urlScheme: Int, baseUrl: String?, urlSuffix: String?, name: String, cacheAreaName: String,
        useCacheArea: Boolean, imageExt: String?, minZoom: Int, maxZoom: Int
    ): CustomTileCacheInfo {
        var minZoomVal = minZoom
        val googleTMScheme = urlSchemeName(urlScheme)

        if (urlScheme == 2 && minZoomVal < 1) {
            minZoomInput.setText("1")
            minZoomVal = 1
        }

        val cacheInfo = CustomTileCacheInfo()
        val initCfg = CustomTileCacheInfo.TileCacheInitConfig(
            googleTMScheme!!, baseUrl, urlSuffix, name, cacheAreaName,
            imageExt, boundingBox, minZoomVal, maxZoom, 256, useCacheArea, false
        )
        // requireContext throws if the fragment is detached, so this must only run while the
        // fragment is attached.
        cacheInfo.initialize(requireContext(), initCfg, null)

        return cacheInfo
    }

    private fun loadServerLayers() {
        val ctx = requireContext()
        // Without a network a toast is shown and no progress dialog is opened, so nothing is left
        // that would need removing.
        if (!NetworkUtils.isNetworkAvailable(ctx)) {
            Toast.makeText(activity, R.string.noNetwork, Toast.LENGTH_LONG).show()
            return
        }
        val prgFragment = ProgressDialogFragment()
        val args = Bundle()
        args.putBoolean("prg_ind", true)
        args.putString("msg", getString(R.string.pleaseWait))
        prgFragment.arguments = args
        // The "pgr_tag" tag is what removeProgressFragment looks up, and both the success path and
        // the auth-failure path call it.
        DialogHelper.showFragment(this.parentFragmentManager, prgFragment, true, "pgr_tag")

        val geoClient = GeoServiceClient
        geoClient.requestAsync(ctx, geoClient.getRouteUrl(ctx), { parseLayerList(it) },
            object : AuthCallback {
                // On a sign-in failure the progress dialog is closed and the message returned by
                // the callback is shown.
                override fun onSignInResult(errorCode: AuthCallback.AuthStatus, s: String) {
                    removeProgressFragment()
                    Toast.makeText(activity, s, Toast.LENGTH_SHORT).show()
                }
            })
    }

    /**
     * Removes the progress fragment.
     */
    private fun removeProgressFragment() {
        val fm = this.parentFragmentManager
        // Uses the same parent fragment manager and tag that loadServerLayers used; if the dialog
        // is already gone, nothing happens, so repeated calls do nothing.
        val fragment = fm.findFragmentByTag("pgr_tag")
        if (fragment != null) {
            fm.beginTransaction()
                .remove(fragment)
                .commit()
        }
    }

    private fun showLayerPicker(list: ArrayList<LayerConfig>) {
        val dlg = SingleChoiceDialog()
        val args = Bundle()
        args.putInt("action", 2)
        // The list is stored first so onChoiceSelected can map the chosen position back to a
        // config; the choice names keep the list order.
        this.configs = list
        val choices = arrayOfNulls<String>(configs!!.size)
        for (i in choices.indices)
            choices[i] = configs!![i].name
        args.putStringArray("slct.arr", choices)
        dlg.arguments = args
        // Request code 2 routes the answer to onChoiceSelected; an empty list shows a dialog with
        // no choices.
        dlg.setTargetFragment(this, 2)
        DialogHelper.showDialog(this, dlg)
    }

    /**
     * Only request code 2 is handled here: the picked config fills every field and clears old
     * errors.
     */
    override fun onChoiceSelected(requestCode: Int, selectedIndex: Int, returnData: Intent?) {
        if (requestCode == 2) {
            val config = configs?.get(selectedIndex) ?: return
            // selectedConfig is set before the checkbox is changed because the checkbox listener
            // reads it. The listener fires only if the state really changes, so the caching notice
            // appears only when the box was unchecked and the layer disallows caching.
            selectedConfig = config
            baseUrlInput.error = null
            layerNameInput.error = null
            minZoomInput.error = null
            maxZoomInput.error = null
            baseUrlInput.setText(config.baseUrl)
            urlSuffixInput.setText(config.urlSuffix)
            layerNameInput.setText(config.name)
            minZoomInput.setText(config.minZoom.toString())
            maxZoomInput.setText(config.maxZoom.toString())
            selectUrlScheme(config.urlScheme)
            selectImageExtension(config.imageExt)
            cacheCheckBox.isChecked = true
            // The cache name field is editable only when the layer allows caching.
            localCacheInput.isEnabled = config.cachingAllowed
            testButton.isEnabled = true
            // A preview from an earlier test no longer matches the new values, so it is hidden.
            mapViewRoot.visibility = View.GONE
            activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)

            // show the terms of use of the selected layer
            if (config.termsHref != null) {
                val dlg = AlertWebViewDialogFragment()
                val args = Bundle()
                args.putString("title", config.name)
                args.putString("bt.pos.txt", getString(R.string.open))
                args.putString("bt.neg.txt", getString(R.string.cancel))
                args.putString("msg_href", config.termsHref)
                dlg.arguments = args
                dlg.setTargetFragment(this, 24)
                DialogHelper.showDialog(this, dlg)
            }
        }
    }

    override fun onResult(requestCode: Int, returnData: Intent?) {
        when (requestCode) {
            // Code 23 comes from the caching notice; the box is checked again once the user
            // accepts it.
            23 -> cacheCheckBox.isChecked = true
            24 -> {
                if (selectedConfig == null)
                    return
                // The terms link is taken from the current selectedConfig, not from the dialog's
                // return data.
                val termsHref = selectedConfig!!.termsHref
                termsHref?.let {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(termsHref)
                    startActivity(browserIntent)
                }
            }
            25 -> try {
                // Code 25 comes from the error dialogs, which put the tested URL under "url" in
                // the returnData Intent; a failure to start the browser, such as no app handling
                // the link, shows a toast.
                val url = returnData?.getStringExtra("url")
                if (url != null) {
                    val browserIntent = Intent(Intent.ACTION_VIEW)
                    browserIntent.data = Uri.parse(url)
                    startActivity(browserIntent)
                }
            } catch (e: Exception) {
                Toast.makeText(context, e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The other dialog callbacks need no action in this form.
     */
    override fun onResultWithData(requestCode: Int, subKey: Intent?) {}

    override fun onNeutralClick(requestCode: Int) {}

    override fun onDismissed(requestCode: Int) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needed so onCreateOptionsMenu and onPrepareOptionsMenu are called for this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater)
        // Item ids 2 and 3 are matched in onOptionsItemSelected, and the visibility of item 3 is
        // set in onPrepareOptionsMenu.
        menu.add(0, 2, 0, R.string.predefinedLayers).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 3, 0, R.string.save).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.addOnlineLayerFragment, parent, false)
        scrollView = rootView.findViewById(R.id.scrollView)
        baseUrlInput = rootView.findViewById(R.id.etBaseUrl)
        urlSuffixInput = rootView.findViewById(R.id.etUrlSuffix)
        layerNameInput = rootView.findViewById(R.id.etLayerName)
        localCacheInput = rootView.findViewById(R.id.etLocalCache)
        layerNameInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            // Each change of the name overwrites the cache name with the trimmed name minus spaces
            // and underscores, for example " My_Map 2 " becomes "MyMap2". Manual edits to the
            // cache field are lost on the next name change, including changes made by
            // onChoiceSelected.
            override fun afterTextChanged(s: Editable) {
                localCacheInput.setText(stripSpacesAndUnderscores(s.toString().trim()))
            }
        })

        minZoomInput = rootView.findViewById(R.id.etMinZoom)
        maxZoomInput = rootView.findViewById(R.id.etMaxZoom)
        urlSchemeSpinner = rootView.findViewById(R.id.spUrlScheme)
        imageExtSpinner = rootView.findViewById(R.id.spImgExt)
        overlayCheckBox = rootView.findViewById(R.id.cbOverlay)

        cacheCheckBox = rootView.findViewById(R.id.cbCache)
        // The box is checked before the listener is attached, so this initial state raises no
        // caching notice.
        cacheCheckBox.isChecked = true
        cacheCheckBox.setOnCheckedChangeListener { _, isChecked ->
            val selectedConfig = selectedConfig
            if (selectedConfig != null) {
                // A predefined layer that disallows caching triggers a notice with request code 23
                // when the box is checked; the cache name field follows the box state in every
                // case.
                if (!selectedConfig.cachingAllowed && isChecked) {
                    val dlg = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("msg", getString(R.string.cachingNotAllowedMsg))
                    args.putString("bt.pos.txt", getString(R.string.accept))
                    dlg.arguments = args
                    dlg.setTargetFragment(this@OnlineLayerFragment, 23)
                    DialogHelper.showDialog(this@OnlineLayerFragment, dlg)
                }
            }
            localCacheInput.isEnabled = isChecked
        }

        testButton = rootView.findViewById(R.id.btTest)
        testButton.setOnClickListener { _ ->
            if (testButton.isSelected) {
                val act = activity as AddTiledOnlineLayerFragmentActivity
                act.onSubmit()
            } else {
                validateAndStartTest()
            }
        }

        boundingBoxView = rootView.findViewById(R.id.tvBBox)
        boundingBoxView.setOnClickListener { _ ->
            val areaChooserFragment = AreaChooserFragment()
            // The chosen area returns through onBoundingBoxSelected.
            areaChooserFragment.setTargetFragment(this, 0)
            DialogHelper.showDialog(activity, areaChooserFragment)
        }

        mapViewRoot = rootView.findViewById(R.id.mapViewRoot)

        // The preview must be a child fragment declared in the layout; the non-null cast throws
        // otherwise.
        val f = (childFragmentManager.findFragmentById(R.id.mapPreviewFragment) as TileMapPreviewFragment)
        f.setInfoText(f.getString(R.string.mapPreview))
        f.setZoomControlsVisible(false)
        f.setLabelsVisible(true)
        mapPreviewFragment = f

        return rootView
    }

    /**
     * Constructs a URL to test the current layer configuration.
     * The tile at the center of the selected [BoundingBox] (or of the default box, if none is set)
     * is taken, at a zoom level fitting the display but not below the given min zoom.
     * @return The url to test.
     */
    private fun buildTileUrl(layer: TiledMapLayer?, minZoom: Int, maxZoom: Int): String? {
        val w = boundingBox ?: BoundingBox.createDefault()
        val wm = requireActivity().getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val display = wm.defaultDisplay
        val displayMetrics = DisplayMetrics()
        display.getMetrics(displayMetrics)
        // The smaller screen side is used for both width and height, so the zoom is chosen for a
        // square view that fits either orientation.
        val smallerAxis = min(displayMetrics.heightPixels, displayMetrics.widthPixels)
        val testZoom = GeoMath.helper.computeZoomLevel(w, smallerAxis, smallerAxis, 1f, maxZoom, 256)
        // The result is raised to minZoom, for example a computed 3 with min zoom 5 gives 5;
        // maxZoom is handled only through computeZoomLevel.
        val testZoomFinal = if (testZoom < minZoom) minZoom else testZoom
        val middlePoint = w.getCenter()
        // Column and row of the tile holding the box center, in 256-pixel tiles at the chosen
        // zoom.
        val tileX = tileMath.toTileIndex(middlePoint.longitude, testZoomFinal, 256)
        val tileY = tileMath.toTileRow(middlePoint.latitude, testZoomFinal, 256)

        // A null layer gives a null URL, which LayerTestTask reports as an error result.
        return layer?.getTileUrl(tileX, tileY, testZoomFinal)
    }

    /**
     * Initialized when the fragment is constructed, so buildTileUrl can use it although it is
     * declared further down.
     */
    private val tileMath = MercatorProjection()

    /**
     * Validates user input and then starts a [LayerTestTask] to construct a URL
     * with the settings made by the users and convert this URL into a request
     * which then is passed to the [android.os.AsyncTask].
     */
    private fun validateAndStartTest() {
        // Checks run in order and each stops at the first failure, leaving the error on that
        // field: base URL, name, min zoom, max zoom, cache name and cache directory, and then the
        // zoom order.
        if (baseUrlInput.showErrorIfEmpty(getString(R.string.fieldRequired)))
            return
        val baseUrl = baseUrlInput.text.toString().trim()

        if (layerNameInput.showErrorIfEmpty(getString(R.string.fieldRequired)))
            return
        val name = layerNameInput.text.toString().trim()
        val cacheAreaName = localCacheInput.text.toString().trim()

        // -1 is the failure value of parseZoomField, and the field already shows why; min zoom is
        // capped at 15 and max zoom at 21.
        val minZoom: Int = parseZoomField(minZoomInput, 0, 15)
        if (minZoom == -1) return
        val maxZoom: Int = parseZoomField(maxZoomInput, minZoom, 21)
        if (maxZoom == -1) return

        var urlSuffix: String? = urlSuffixInput.text.toString().trim()
        // A blank suffix is passed on as null, not as an empty string.
        if (urlSuffix.isNullOrBlank())
            urlSuffix = null

        val urlSchemeIndex = getUrlSchemeIndex()
        val imageExt = getImageExtension()

        // cacheInfo is built before the cache checks because the directory name comes from its
        // localCacheDir; it stays assigned even when a later check fails.
        cacheInfo = createCacheInfo(
            urlSchemeIndex, baseUrl, urlSuffix, name, cacheAreaName,
            cacheCheckBox.isChecked, imageExt, minZoom, maxZoom)

        val ctx = requireActivity()

        // With caching on, a cache name is required, and the matching folder under the cache root
        // must not exist yet; if it does, its full path is shown in the error.
        if (cacheCheckBox.isChecked) {
            if (localCacheInput.showErrorIfEmpty(getString(R.string.fieldRequired)))
                return

            val cacheDir = File(AppHelper.getCacheRootDir(ctx), cacheInfo?.localCacheDir)
            if (cacheDir.exists()) {
                localCacheInput.error = getString(R.string.cacheDirExists, cacheDir.absolutePath)
                return
            } else {
                localCacheInput.error = null
            }
        } else {
            System.currentTimeMillis().toString()
        }

        // parseZoomField only caps the max zoom at 21, so a pair such as min 10 and max 5 is
        // caught here and both fields are marked.
        if (minZoom > maxZoom) {
            minZoomInput.error = getString(R.string.invalidValue)
            maxZoomInput.error = getString(R.string.invalidValue)
            return
        } else {
            minZoomInput.error = null
            maxZoomInput.error = null
        }

        try {
            LayerTestTask(ctx, this, minZoom, maxZoom).execute()
        } catch (e: NumberFormatException) {
            maxZoomInput.error = e.localizedMessage
        }

    }

    /**
     * Runs one tile download off the UI thread, keeps a reference to the fragment, and reads
     * owner.cacheInfo, which validateAndStartTest assigns before starting it.
     */
    private class LayerTestTask internal constructor(activity: FragmentActivity,
                                                     val owner: OnlineLayerFragment,
                                                     private val minZoom: Int,
                                                     private val maxZoom: Int
    ) : ProgressTask(activity) {

        override fun onPreExecute() {
            super.onPreExecute()
            // Shows the base URL as stored in cacheInfo, or an empty field if there is none.
            owner.baseUrlInput.setText(owner.cacheInfo?.baseUrl ?: "")
        }

        override fun doInBackground(vararg params: Void?): TestResult? {
            var connection: HttpURLConnection? = null
            var checkedUrl: String? = null
            try {
                // A null URL ends the task with an error result instead of opening a connection.
                checkedUrl = owner.buildTileUrl(owner.cacheInfo, minZoom, maxZoom) ?: return TestResult("URL is null!!!")

                val url = URL(checkedUrl)
                connection = url.openConnection() as HttpURLConnection

                // Reading responseMessage sends the request. For error status codes
                // HttpURLConnection usually throws when inputStream is read, so such replies
                // mostly arrive through the catch block.
                val responseMessage = connection.responseMessage
                val inputStream = connection.inputStream
                val bmp = BitmapFactory.decodeStream(inputStream)

                // The test counts as reachable only if the body decodes as an image; the bitmap is
                // freed at once because only that fact is needed.
                val tiledMapLayerPreviewAlpha = bmp != null
                bmp?.recycle()

                return TestResult(checkedUrl, responseMessage, connection.responseCode, tiledMapLayerPreviewAlpha)

            } catch (e: Exception) {
                // If the failure happened before a URL was built, the exception text is stored in
                // its place, so the dialog shows the text and offers no Open button.
                if (checkedUrl == null) {
                    checkedUrl = e.localizedMessage
                }
                return TestResult(checkedUrl!!, e)
            } finally {
                // The connection is closed on every path, including the early null-URL return.
                connection?.disconnect()
            }
        }

        /**
         * Checks the cases in order: an exception, then an HTTP error code, then a decoded tile,
         * and otherwise no valid tile. For example, a 200 reply with an HTML body decodes to no
         * bitmap and so ends in the no-valid-tile dialog, while a 403 reply with a decoded image
         * counts as passed.
         */
        override fun onPostExecute(taskResult: Any?) {
            super.onPostExecute(taskResult)
            val result = taskResult as TestResult?
            owner.testPassed = false

            if (result != null) {
                if (result.exception != null) {
                    val dlg = AlertDialogFragment()
                    val args = Bundle()
                    args.putString("title", stringRes(R.string.error))
                    val sb = StringBuilder()
                    if (result.exception?.localizedMessage != null) {
                        sb.append(result.exception!!.localizedMessage)
                        sb.append("\n")
                    }
                    sb.append(result.checkedUrl)
                    args.putString("msg", sb.toString())

                    // An Open button is offered only when the text looks like an http or https
                    // URL.
                    if (owner.startsWithHttp(result.checkedUrl)) {
                        args.putString("bt.pos.txt", stringRes(R.string.open))
                        // Action and request code 25 with the URL in returnData let onResult open
                        // the URL in a browser.
                        args.putInt("action", 25)
                        val rd = Intent()
                        rd.putExtra("url", result.checkedUrl)
                        args.putParcelable("returnData", rd)
                        dlg.setTargetFragment(owner, 25)
                    } else {
                        args.putBoolean("bt.pos.visible", false)
                    }

                    dlg.arguments = args
                    DialogHelper.showDialog(owner.activity, dlg)
                    owner.testPassed = false
                } else {
                    try {
                        // -1, or any code of 400 or more except 403, is reported with its status
                        // line.
                        if (result.responseCode == -1 || result.responseCode >= 400 && result.responseCode != 403) {
                            val dlg = AlertDialogFragment()
                            val args = Bundle()
                            args.putString("title", stringRes(R.string.error))
                            val sb = StringBuilder()
                            sb.append("Status code: ").append(Integer.toString(result.responseCode))
                            if (result.responseMessage != null) {
                                sb.append("\n").append(result.responseMessage)
                            }
                            args.putString("msg", sb.toString())

                            if (owner.startsWithHttp(result.checkedUrl)) {
                                args.putString("bt.pos.txt", stringRes(R.string.open))
                                args.putInt("action", 25)
                                val rd = Intent()
                                rd.putExtra("url", result.checkedUrl)
                                args.putParcelable("returnData", rd)
                                dlg.setTargetFragment(owner, 25)
                            } else {
                                args.putBoolean("bt.pos.visible", false)
                            }

                            dlg.arguments = args
                            DialogHelper.showDialog(owner.activity, dlg)

                        } else if (result.isReachable) {
                            owner.mapViewRoot.visibility = View.VISIBLE

                            val cacheLayer = owner.cacheInfo
                            // The preview starts at zoom 1 or more, so a layer min zoom of 0
                            // becomes 1, and it is centered at 0,0.
                            val mapLayerPreviewZoom = max(1, cacheLayer!!.minZoomLevel)
                            owner.mapPreviewFragment.initMap(owner.activity!!,
                                TileMapPreviewFragment.MapOptions(owner.cacheInfo!!, 0.0, 0.0, mapLayerPreviewZoom, false, true, true))

                            val atloa = owner.activity as AddTiledOnlineLayerFragmentActivity
                            atloa.onTestSucceeded()

                            // Posted so the scroll runs after the newly shown preview has been
                            // laid out.
                            owner.scrollView.post { scrollToBottom(owner) }
                            owner.testPassed = true
                        } else {
                            val dlg = AlertDialogFragment()
                            val msgString = "${stringRes(R.string.noValidTileImage)}\n${result.checkedUrl}"
                            val args = Bundle()
                            args.putString("title", stringRes(R.string.noValidTileImage))
                            args.putString("msg", msgString)
                            args.putString("bt.pos.txt", stringRes(R.string.open))
                            args.putInt("action", 25)
                            val rd = Intent()
                            rd.putExtra("url", result.checkedUrl)
                            args.putParcelable("returnData", rd)
                            dlg.arguments = args
                            dlg.setTargetFragment(owner, 25)
                            DialogHelper.showDialog(owner.activity, dlg)
                        }

                    } catch (e: Exception) {
                        logError(e)
                    }
                }

                // The button state mirrors this test's outcome; a null result leaves it and
                // testPassed as they were.
                owner.testButton.isSelected = owner.testPassed
            }
        }

        companion object {

            private fun scrollToBottom(owner: OnlineLayerFragment) {
                val sv: ScrollView = owner.scrollView
                sv.fullScroll(ScrollView.FOCUS_DOWN)
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        // Id 2 opens the predefined layers, and id 3 saves the layer and closes the activity only
        // if saving succeeded.
        if (id == 2) {
            chooseServerLayer()
        } else if (id == 3) {
            if (saveLayer()) {
                val a = activity
                a?.finish()
            }
        } else {
            return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)
        val item = menu.findItem(3)
        // Save stays hidden until a cache info exists and the last test passed.
        item?.isVisible = cacheInfo != null && testPassed
    }

    private fun chooseServerLayer() {
        // The server is asked only while no list has been loaded yet.
        if (configs == null) {
            loadServerLayers()
        } else
            showLayerPicker(configs!!)
    }

    /**
     * Stores the tested cacheInfo together with the cache and overlay flags and the area. A
     * non-null layer is reported to BaseMapActivity with its id and messages, and true is returned
     * so the caller closes the activity; a null layer or an exception gives false, and the
     * exception is also shown as a toast.
     */
    fun saveLayer(): Boolean {
        val ti = cacheInfo ?: return false

        val act = requireActivity()
        try {
            val layerRepository = LayerRepository.get(act)
            val ctx = requireContext()
            val tl = layerRepository.addLayer(
                ctx, ti, cacheCheckBox.isChecked,
                overlayCheckBox.isChecked, boundingBox
            )
            if (tl != null) {

                val msg = getString(R.string.layerAddedMsg, tl.name)
                BaseMapActivity.postLayerInfo(
                    BaseMapActivity.ActivityState(
                        tl.id, overlayCheckBox.isChecked, getString(R.string.layerAddedTitle),
                        msg, boundingBox
                    )
                )
                Toast.makeText(act, R.string.layerSaved, Toast.LENGTH_SHORT).show()

                return true
            }
        } catch (e: Exception) {
            logError(e)
            Toast.makeText(act, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    /**
     * Returns the parsed value or -1 after putting an error on the field: an empty field shows
     * "required", non-numeric text shows the parser message, and a value above maxLimit shows
     * "invalid". For example, with maxLimit 21, "22" gives -1 and "18" gives 18.
     */
    private fun parseZoomField(field: EditText, minLimit: Int, maxLimit: Int): Int {
        if (field.showErrorIfEmpty(getString(R.string.fieldRequired)))
            return -1
        try {
            val zl = field.text.toString().trim().toInt()
            if (maxLimit >= minLimit && zl <= maxLimit) {
                field.error = null
                return zl
            } else {
                field.error = getString(R.string.invalidValue)
                return -1
            }
        } catch (e: NumberFormatException) {
            field.error = e.localizedMessage
            return -1
        }

    }

    /**
     * Checks if the given url string starts with `http`, ignoring case.
     * @param url The url to check.
     * @return `true` if the url starts with `http`, `false` if not.
     */
    private fun startsWithHttp(url: String?): Boolean {
        // Also matches "https" and upper-case schemes, since the check is on the lowercased
        // prefix.
        return url != null && url.lowercase(Locale.getDefault()).startsWith("http")
    }

    /**
     * Strips spaces and underscores from the given string
     * @return The cleaned up string.
     */
    private fun stripSpacesAndUnderscores(s: String): String {
        // For example "a_b c" becomes "abc".
        var str = s
        str = str.replace(" ", "")
        str = str.replace("_", "")
        return str
    }

    override fun onBoundingBoxSelected(w: BoundingBox) {
        // The area is used by the next test URL, the next cache info, and saving; a test that
        // already passed is not repeated.
        boundingBox = w
        boundingBoxView.text = boundingBox?.toString()
    }
}
