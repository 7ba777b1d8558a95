/*
 * Shows a WMS layer's title and abstract, read from the capabilities document when a network is
 * available and from a cached JSON copy otherwise. onCreateView binds the widgets and starts a
 * load on a main-thread coroutine scope. An attach-state listener cancels that load when the view
 * leaves the window and restarts it on reattach. Each successful network lookup is stored in
 * CacheStore, and cached results hide the details button, which opens a dialog for the same URL
 * and layer when online.
 */
package app.wmslayer

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import app.geo.CacheKeys
import app.geo.HtmlTextUtils
import app.geo.Logger
import app.geo.NetworkUtils
import com.miberen.mapapp.R
import com.miberen.mapapp.CacheStore
import com.miberen.mapapp.ValueViewList.BaseValueView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class WmsLayerDetails(private val capsUrl: String, private val layerId: String) : BaseValueView() {

    private lateinit var tvTitle: TextView
    private lateinit var tvAbstract: TextView
    private lateinit var btDetails: Button

    /**
     * Appends the layer id to the URL-derived key, so layers from the same capabilities document
     * get separate cache entries.
     */
    private val cacheKey: String = CacheKeys.of(capsUrl) + "#" + layerId

    private val scope = CoroutineScope(Dispatchers.Main)

    private var loadJob: Job? = null

    private var boundView: View? = null

    override fun onCreateView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View {
        val view = inflater.inflate(R.layout.j, container, false)
        tvTitle = view.findViewById(R.id.s)
        tvAbstract = view.findViewById(R.id.h)
        btDetails = view.findViewById(R.id.a)

        btDetails.setOnClickListener {
            onDetailsClick(ctx, it)
        }

        boundView = view
        startLoad(ctx)

        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Only a load cancelled by the detach handler is restarted; a job that completed
                // normally reports isCancelled as false, so reattaching does not refetch.
                if (v === boundView && loadJob?.isCancelled == true) startLoad(ctx)
            }

            override fun onViewDetachedFromWindow(v: View) {
                if (v === boundView) loadJob?.cancel()
            }
        })

        return view
    }

    private fun startLoad(context: Context) {
        // Cancelling first keeps at most one load writing to the widgets.
        loadJob?.cancel()
        loadJob = scope.launch {
            val layerInfo: WMSLayerInfo? = loadLayerInfo(context)

            // A null result leaves the widgets exactly as inflated.
            withContext(Dispatchers.Main) {
                layerInfo?.also { li ->
                    HtmlTextUtils.setTextOrHide(tvTitle, li.title)
                    HtmlTextUtils.setTextOrHide(tvAbstract, li.abstract)
                    // The details button is shown only for data just fetched from the network,
                    // e.g. GONE after an offline cache read.
                    btDetails.visibility = if (li.fromCache) View.GONE else View.VISIBLE
                }
            }
        }
    }

    // Falls back to the cached info when offline or when loading the capabilities fails.
    private suspend fun loadLayerInfo(context: Context): WMSLayerInfo? {
        // Offline, the cache is the only source, and a missing entry yields null.
        return if (!NetworkUtils.isNetworkAvailable(context)) {
            readCachedInfo(context)
        } else {
            try {
                // Fetching and parsing the capabilities runs on the IO dispatcher so the main
                // thread is not blocked.
                val wms = withContext(Dispatchers.IO) {
                    WmsLayerBuilder().parse(capsUrl)
                }
                // A null parse, a missing layer list or an unknown layer id returns null without
                // consulting the cache, unlike the exception path below.
                if (wms == null) {
                    null
                } else {
                    wms.layerList()?.findLayer(layerId)?.let { layer ->
                        val li = WMSLayerInfo(layer.title(), layer.abstract(), false)
                        // The cache is written only on a successful lookup and replaces any
                        // earlier entry for this key.
                        cacheInfo(context, li)
                        li
                    }
                }
            } catch (e: Exception) {
                Logger.logException(e)
                readCachedInfo(context)
            }
        }
    }

    private fun readCachedInfo(context: Context): WMSLayerInfo? {
        val cachedString = CacheStore.getInstance(context).getValue(cacheKey)
        return cachedString?.let { WMSLayerInfo.fromJson(it) }
    }

    private fun cacheInfo(context: Context, info: WMSLayerInfo) {
        CacheStore.getInstance(context).putValue(cacheKey, info.toJson())
    }

    /**
     * fromCache is not serialized by toJson; fromJson always sets it to true.
     */
    private data class WMSLayerInfo(val title: String?, val abstract: String?, val fromCache: Boolean = false) {
        fun toJson(): String {
            val obj = JSONObject()
            obj.put("title", title)
            obj.put("abstract", abstract)
            return obj.toString()
        }

        companion object {
            fun fromJson(cachedString: String): WMSLayerInfo {
                val obj = JSONObject(cachedString)
                // null values are not written by toJson, so the keys may be missing
                val title = if (obj.has("title")) obj.getString("title") else null
                val abstract = if (obj.has("abstract")) obj.getString("abstract") else null
                return WMSLayerInfo(title, abstract, true)
            }
        }
    }

    private fun onDetailsClick(ctx: Context, view: View) {
        // Offline, a toast is shown instead of the dialog.
        if (NetworkUtils.isNetworkAvailable(ctx)) {
            val activity = activity
            activity?.also {
                val dlg = CirculaProgressValueView()
                val args = Bundle()
                args.putString("capsUrl", capsUrl)
                args.putSerializable("layerId", layerId)
                args.putBoolean("hideNames", true)
                dlg.arguments = args
                // The dialog is shown only while an activity is available.
                dlg.show(activity.supportFragmentManager, "dialog")
            }
        } else {
            Toast.makeText(ctx, R.string.W, Toast.LENGTH_SHORT).show()
        }
    }
}
