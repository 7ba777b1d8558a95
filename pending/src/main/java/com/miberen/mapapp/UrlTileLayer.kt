package com.miberen.mapapp

import android.content.Context
import java.io.File
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Parent class for a URL tile layer fetching its tile source from the geo service.
 *
 * The 'atlId' is used to build the layer's URL at the geo service.
 */
abstract class UrlTileLayer(
    minZoom: Int,
    localCacheName: String,
    imgFileExt: String,
    maxZoom: Int,
    val atlId: String,
    oobTileAssetName: String = "tile_oob_white_256.png"
) : CachedTiledMapLayer(
    "",
    minZoom,
    localCacheName,
    imgFileExt,
    maxZoom
) {

    /**
     * When false, load skips the geo service request and goes straight to createFallbackSource().
     */
    protected var serverAvailable: Boolean = true
        private set

    /**
     * The current tile source.
     *
     * @see [TileSourceFactory]
     */
    protected var tileSource: TileSource? = null

    init {
        setOobTileAssetName(oobTileAssetName)
        // Stays uninitialized until load() finishes, whether or not a source was set.
        setInitialized(false)
    }

    /**
     * If the source is there provide its tile width.
     */
    override fun getTileWidth(zoom: Int): Int {
        // Returns 0 until a source, server-built or fallback, has been assigned.
        return tileSource?.getTileWidth(zoom) ?: 0
    }

    /**
     * If the source is there provide its tile height.
     */
    override fun getTileHeight(zoom: Int): Int {
        return tileSource?.getTileHeight(zoom) ?: 0
    }

    /**
     * First check for bounds then return the tile source URL.
     */
    override fun getTileUrl(tileX: Long, tileY: Long, zoomLevel: Int): String? {
        // Without a source no URL can be built, so the bounds check is skipped.
        val tsStrategy = tileSource ?: return null

        if (!isTileInBounds(tileX, tileY, zoomLevel)) {
            return null
        }
        return tsStrategy.getTileUrl(tileX, tileY, zoomLevel)
    }

    /**
     * Try to load the TileLayer (tile source) info from the server.
     *
     * If the server is not available, create a fallback source.
     *
     * @param ctx The current context.
     * @param callback The current state's loading callback.
     */
    override fun load(ctx: Context, callback: TiledMapLayer.TileLoadCallback): Boolean {
        // Offline: the layer is marked initialized without a source, and true is still returned.
        if (!GeoServiceClient.isOnline(ctx)) {
            setInitialized(true)
            callback.onLoadError(
                this,
                TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_NETWORK_RETRY,
                null
            )
            return true
        }

        // load() returns true at once, and the result arrives through the callback. The
        // onLoadError calls inside the IO block run on an IO thread, not on Main.
        CoroutineScope(Dispatchers.Main).launch {
            // The source from the server is built on the IO dispatcher, a fallback source is kept aside
            // and only used when no source could be built from the server's answer.
            var fallbackSource: TileSource? = null
            val capturedSource = withContext(Dispatchers.IO) {
                var newSource: TileSource? = null

                try {
                    if (!serverAvailable) {
                        fallbackSource = createFallbackSource()
                    } else {
                        val urlF = GeoServiceClient.buildLayerUrl(ctx, atlId)

                        val jsonStr = GeoServiceClient.fetchText(ctx, urlF)
                        // No reply text: the fallback is used if there is one, and the error is
                        // only reported when there is none.
                        if (jsonStr == null) {
                            fallbackSource = createFallbackSource()
                            if (fallbackSource == null) {
                                callback.onLoadError(
                                    this@UrlTileLayer,
                                    TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_NETWORK_RETRY,
                                    null
                                )
                            }
                        } else {
                            val json = JSONObject(jsonStr)
                            if (!GeoServiceClient.isResultOk(json)) {
                                fallbackSource = createFallbackSource()
                                if (fallbackSource == null) {
                                    callback.onLoadError(
                                        this@UrlTileLayer,
                                        TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_NETWORK_RETRY,
                                        null
                                    )
                                }
                            } else {
                                // If getCacheDirName() returns null, neither source is set, and
                                // neither onLoaded nor onLoadError is called.
                                getCacheDirName()?.also { subFolderName ->
                                    val cacheRoot = AppHelper.getCacheRootDir(ctx)
                                    val limitCacheDir = File(cacheRoot, subFolderName)
                                    newSource = TileSourceFactory.fromJsonResult(json, limitCacheDir)
                                }
                            }
                        }
                    }
                } catch (e: JSONException) {
                    // An unparseable reply is reported as unknown, and no fallback is tried.
                    callback.onLoadError(
                        this@UrlTileLayer,
                        TiledMapLayer.TileLoadCallback.ErrorCode.ERR_UNKNOWN,
                        null
                    )
                } catch (e: ConnectException) {
                    // A refused connection is handled like a missing reply.
                    fallbackSource = createFallbackSource()
                    if (fallbackSource == null) {
                        callback.onLoadError(
                            this@UrlTileLayer,
                            TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_NETWORK_RETRY,
                            null
                        )
                    }
                } catch (e: Exception) {
                    callback.onLoadError(
                        this@UrlTileLayer,
                        TiledMapLayer.TileLoadCallback.ErrorCode.ERR_UNKNOWN,
                        null
                    )
                }
                newSource
            }
            // A server-built source always wins, and the fallback is only installed when none was
            // built.
            if (capturedSource != null) {
                tileSource = capturedSource
                setSourceMissing(false)
                callback.onLoaded(this@UrlTileLayer, capturedSource.getLayerInfo())
            } else {
                fallbackSource?.also {
                    tileSource = it
                    setSourceMissing(false)
                    // The fallback is installed and usable, yet it is still reported through
                    // onLoadError with its own code.
                    callback.onLoadError(
                        this@UrlTileLayer,
                        TiledMapLayer.TileLoadCallback.ErrorCode.ERR_NO_TILESERVER_URL_USING_FALLBACK,
                        "Using fallback URL Builder"
                    )
                }
            }
            setInitialized(true)
        }
        return true
    }

    /**
     * May return null when no fallback exists, which callers report as ERR_NO_NETWORK_RETRY.
     */
    protected abstract fun createFallbackSource(): TileSource?
}
