package com.miberen.mapapp

import android.content.Context
import org.json.JSONException
import org.json.JSONObject
import app.geo.ErrorMessages

/**
 * Helper class to load layer metadata from the tile service, e.g. the tile url
 * for a certain (type of) map.
 *
 * Note: Needs an internet connection.
 */
class TiledMapLayerLoader private constructor(
    private val layer: TiledMapLayer,
    private val layerIds: Array<out String>,
    private val fallbackUrl: String?
) {

    /**
     * Wraps the single layer id in an array, so the request asks for exactly one layer.
     */
    internal constructor(tcInfo: TiledMapLayer, atlLayerId: String, s: String?) : this(tcInfo, arrayOf(atlLayerId), s)

    /**
     * Starts true. It is cleared only after a successful non-empty response or when the fallback
     * url is applied.
     */
    private var pending: Boolean = true

    /**
     * The tile url to get tiles from.
     */
    var baseURL: String? = null
        private set

    /**
     * The suffix for the images. Is optional.
     */
    var suffix: String? = null
        private set

    val isPending: Boolean
        get() = pending

    // List of TileServerInfo instances associated with the loaded layer(s)
    private val infos: MutableList<TileServerInfo> = ArrayList()


    /**
     * A container to hold the data for a certain auto layer.
     *
     */
    class TileServerInfo(
        private val result: JSONObject,
        private val baseUrl: String,
        private val suffix: String?,
    )

    /**
     * Loads layer metadata.
     *
     * @return Always true.
     */
    fun load(ctx: Context, callback: TiledMapLayer.TileLoadCallback): Boolean {
        // When offline, no request is sent, pending stays true, and the error code tells the
        // caller to retry.
        if (!GeoServiceClient.isOnline(ctx)) {
            callback.onLayerError(layer, TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_NETWORK_RETRY, null)
            return true
        }

        val loader = this

        GeoServiceClient.requestAsync(
            ctx,
            GeoServiceClient.buildLayerUrl(ctx, *layerIds),
            { jsonResult -> handleResponse(loader, callback, jsonResult) },
            object : AuthCallback {
                override fun onSignInResult(errorCode: AuthCallback.AuthStatus, errorMsg: String?) {
                    val str = errorMsg ?: ctx.getString(R.string.unknownError)
                    reportError(loader, callback, str)
                }
            }
        )

        // Returns true on every path. Success and failure arrive only through the callback.
        return true
    }

    private fun notifyError(callback: TiledMapLayer.TileLoadCallback, message: String) {
        // With a fallback, loader and layer both get the fallback url and pending is cleared.
        // Without one, pending stays true and tileUrl stays unset.
        if (fallbackUrl != null) {
            this.baseURL = fallbackUrl
            this.layer.baseUrl = fallbackUrl
            pending = false
            callback.onLayerError(this.layer, TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK, message)
        } else {
            callback.onLayerError(this.layer, TiledMapLayer.TileLoadCallback.ErrorCode.ERR_UNKNOWN, message)
        }

        // The layer receives the message whether or not a fallback was used.
        if (this.layer is IAtlTileCacheInfo) {
            this.layer.onMessage(message)
        }
    }

    companion object {
        private fun handleResponse(loader: TiledMapLayerLoader, callback: TiledMapLayer.TileLoadCallback, jsonResult: JSONObject) {
            try {
                // A missing "result" array throws JSONException and is reported as an error. An
                // empty array is reported as an error as well.
                val result = jsonResult.getJSONArray("result")
                if (result.length() > 0) {
                    for (i in 0 until result.length()) {
                        val resObj = result.getJSONObject(i)
                        // A missing "tsUrl" throws mid-loop. Entries before it stay in infos and
                        // tileUrl may already be set.
                        val url = resObj.getString("tsUrl")
                        val suffix = if (resObj.has("suffix")) resObj.getString("suffix") else null
                        // Only the first entry sets the tile url and suffix. Every entry is kept
                        // in infos.
                        if (i == 0) {
                            loader.baseURL = url
                            loader.layer.baseUrl = url
                            loader.suffix = suffix
                        }

                        loader.infos.add(
                            TileServerInfo(
                                resObj,
                                url,
                                suffix
                            )
                        )
                    }

                    // onFinished runs before pending is cleared and before onTileLoaded fires.
                    if (loader.layer is IAtlTileCacheInfo) {
                        loader.layer.onFinished()
                    }

                    loader.pending = false

                    callback.onLayerUpdated(loader.layer, null)
                } else {
                    reportError(loader, callback, "No layer found in response")
                }
            } catch (e: JSONException) {
                reportError(loader, callback, ErrorMessages.getMessage(e))
            }
        }

        private fun reportError(loader: TiledMapLayerLoader, callback: TiledMapLayer.TileLoadCallback, str: String) {
            loader.notifyError(callback, str)
        }
    }

}
