/*
 * Shows a dialog listing WMS servers read from a JSON index, which is fetched on an IO coroutine
 * and handed to the main thread for display. Tapping a row moves the ViewSwitcher to a detail page
 * showing the server's text fields and a map preview zoomed to its bounding box. The select button
 * passes the chosen server's gcUrl to the host activity through
 * AlertWebViewDialogFragment.WebViewClickListener and closes the dialog. The load starts in
 * onCreateView and is cancelled in onDestroyView. selectedServer is the only state shared between
 * the list and the detail page.
 */
package app.dialogs

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.ViewSwitcher
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.GeoServiceClient
import com.miberen.mapapp.R
import com.miberen.mapapp.ProviderNames
import com.miberen.mapapp.TileMapPreviewFragment
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import model.BoundingBox
import app.geo.HttpClient
import app.geo.Logger
import com.miberen.mapapp.R.string as AppResourceIds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import waypoints.LayerRepository

/**
 * Fragment showing an overview of recommended WMS-Servers.
 */
class WmsServerSuggestionsDialogFragment : DialogFragment(), AdapterView.OnItemClickListener {

    /**
     * All lateinit views are bound in onCreateView; reading them before that throws.
     */
    private lateinit var listView: ListView
    private lateinit var viewSwitcher: ViewSwitcher
    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var tvCRS: TextView
    private lateinit var tvFormats: TextView
    private lateinit var map: TileMapPreviewFragment

    /**
     * Set by onItemClick and read by onSelectServer; null until a row is tapped.
     */
    private var selectedServer: WmsServerInfo? = null

    /**
     * Kept so onDestroyView can cancel a load that is still running.
     */
    private var loadJob: Job? = null

    /**
     * Runs off the main thread and never throws: any network, JSON or cast failure is logged and
     * returned as a result with null servers and the exception attached. A null body gives an
     * empty list, not an error. For example, three entries where the second is JSON null and the
     * third has title "  " yield a one-server list.
     */
    private fun loadServers(): WmsIndexResult {
        return try {
            val jsonString =
                HttpClient().fetchText(GeoServiceClient.getAltitudeUrl(requireContext())).body

            val servers = ArrayList<WmsServerInfo>()
            if (jsonString != null) {
                val jRoot = JSONObject(jsonString)
                val jWMSIndex = jRoot.getJSONArray("wmsindex")
                for (idx in 0 until jWMSIndex.length()) {
                    if (jWMSIndex.isNull(idx)) continue
                    // An entry that is not an object, or that has no "server" object, throws here,
                    // so the whole load fails rather than just that entry.
                    val jServer = (jWMSIndex[idx] as JSONObject)["server"] as JSONObject
                    val serverInfo = WmsServerInfo().apply {
                        gcUrl = getStringOrNull(jServer, "gcurl")
                        region = getStringOrNull(jServer, "region")
                        area = getStringOrNull(jServer, "area")
                        title = getStringOrNull(jServer, "title")
                        abstract = getStringOrNull(jServer, "abstract")
                        crs = getStringOrNull(jServer, "crs")
                        bbox = getStringOrNull(jServer, "bbox")
                        formats = getStringOrNull(jServer, "formats")
                    }
                    if (serverInfo.title.isNullOrBlank()) continue // skip if title is missing or blank

                    servers.add(serverInfo)
                }
            }
            WmsIndexResult(servers)
        } catch (e: Exception) {
            Logger.logError(e)
            WmsIndexResult(null).apply {
                error = e
            }
        }
    }

    /**
     * Absent keys give null instead of the JSONException that getString would throw.
     */
    private fun getStringOrNull(jServer: JSONObject, key: String): String? {
        return if (jServer.has(key)) jServer.getString(key) else null
    }

    private fun showList(view: View) {
        // Child 0 is the list; onItemClick switches to child 1, the detail page.
        viewSwitcher.displayedChild = 0
    }

    /**
     * Does nothing if no server is selected, it has no gcUrl, or the host activity is not a
     * listener; the dialog is dismissed only after the callback.
     */
    private fun onSelectServer(view: View) {
        val url = selectedServer?.gcUrl
        if (url != null) {
            val aParent = activity
            if (aParent is AlertWebViewDialogFragment.WebViewClickListener) {
                aParent.onLinkClicked(url)
                dialog?.dismiss()
            }
        }
    }

    /**
     * An empty list still installs an adapter and shows no message; only a failed load shows the
     * snackbar, using the exception message or the generic error string.
     */
    private fun loadServersAsync() {
        loadJob = CoroutineScope(Dispatchers.IO).launch {
            val result = loadServers()

            withContext(Dispatchers.Main) {
                result.servers?.let {
                    val adapter = WmsServerListAdapter(requireContext(), layoutInflater, it)
                    listView.adapter = adapter
                } ?: run {
                    val msg = result.error?.message ?: getString(AppResourceIds.errorGeneric)
                    Snackbar.make(viewSwitcher, msg, Snackbar.LENGTH_LONG).show()
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Must run before content is attached to the window, so it comes first.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        val view = inflater.inflate(R.layout.dlgWmsServerSuggestions, container, false)
        listView = view.findViewById(R.id.listView)
        viewSwitcher = view.findViewById(R.id.viewSwitcher)
        view.findViewById<ImageView>(R.id.ivBack).setOnClickListener { showList(it) }
        tvTitle = view.findViewById(R.id.tvTitle)
        tvAbstract = view.findViewById(R.id.tvAbstract)
        tvCRS = view.findViewById(R.id.tvCrs)
        tvFormats = view.findViewById(R.id.tvFormats)
        view.findViewById<FloatingActionButton>(R.id.fabSelect).setOnClickListener { onSelectServer(it) }
        map = childFragmentManager.findFragmentById(R.id.mapPreview) as TileMapPreviewFragment

        // setup map
        val ctx = requireContext()
        // The !! makes view creation fail with a NullPointerException if the repository returns no
        // layer.
        val lyr = LayerRepository.getInstance(ctx).getTiledMapLayer(ctx, -1L, true, null)!!
        val options = TileMapPreviewFragment.MapOptions(lyr, 0.0, 0.0, lyr.getMinZoomLevel(), false, false, false)
        // Zoom and scale are off, so the preview moves only through zoomToBoundingBox in
        // onItemClick.
        options.setZoomable(false)
        options.setShowScale(false)
        map.initMap(ctx, options)

        listView.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        listView.onItemClickListener = this

        // Started only after all views are bound, because the main-thread callback writes to
        // listView and viewSwitcher.
        loadServersAsync()
        
        return view
    }

    override fun onDestroyView() {
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
    }

    override fun onItemClick(adapterView: AdapterView<*>, listItem: View, position: Int, id: Long) {
        // Items come from WmsServerListAdapter, so the cast holds for every row.
        selectedServer = listView.getItemAtPosition(position) as WmsServerInfo
        selectedServer?.let { serverInfo ->
            tvTitle.text = serverInfo.title
            tvAbstract.text = serverInfo.abstract

            tvCRS.text = serverInfo.crs
            tvFormats.text = serverInfo.formats

            // A missing or unparsable bbox leaves the map where it was, which may be the previous
            // server's area.
            serverInfo.bbox?.let {
                BoundingBox.fromString(it)?.let { bbox -> map.zoomToBoundingBox(bbox) }
            }

            viewSwitcher.displayedChild = 1
        }
    }

    /**
     * A null servers list marks a failure; in that case error holds the cause.
     */
    private class WmsIndexResult(val servers: ArrayList<WmsServerInfo>?) {

        var error: Throwable? = null
    }

    private class WmsServerInfo {
        var region: String? = null
        var area: String? = null
        var gcUrl: String? = null
        var title: String? = null
        var abstract: String? = null
        var crs: String? = null
        var bbox: String? = null
        var formats: String? = null

        override fun toString(): String {
            // Returns an empty string when the title is null.
            return title ?: ""
        }
    }

    /**
     * Recycles row views, keeping each row's TextViews in a ViewHolder stored in the view's tag.
     */
    private class WmsServerListAdapter(
        context: Context,
        private val inflater: LayoutInflater,
        servers: ArrayList<WmsServerInfo>
    ) :
        ArrayAdapter<WmsServerInfo>(context, R.layout.wmsServerListItem, servers) {

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder
            // A new row is inflated and its holder cached; a recycled row reuses the holder from
            // its tag.
            if (convertView == null) {
                view = inflater.inflate(R.layout.wmsServerListItem, parent, false)
                viewHolder = ViewHolder().apply {
                    tvAreaAndRegion = view.findViewById(R.id.tvAreaAndRegion)
                    tvTitle = view.findViewById(R.id.tvTitle)
                }
                view.tag = viewHolder
            } else {
                view = convertView
                viewHolder = view.tag as ViewHolder
            }
            val serverInfo = getItem(position)
            serverInfo?.let {
                // The header is the region's display name, followed by ", " and the area when an
                // area is present. For example, a region shown as "Germany" with area "Bavaria"
                // gives "Germany, Bavaria".
                val titlePre = StringBuilder(ProviderNames.getDisplayName(it.region))
                if (it.area != null) {
                    titlePre.append(", ")
                    titlePre.append(it.area)
                }
                viewHolder.tvAreaAndRegion.text = titlePre.toString()
                viewHolder.tvTitle.text = it.title
            }
            return view
        }

        private class ViewHolder {
            lateinit var tvTitle: TextView
            lateinit var tvAreaAndRegion: TextView
        }
    }
}
