/*
 * Holds the editable settings of a custom online tile layer and reports each change through a
 * PropertyChangeRegistry, so data-bound views refresh when a setter assigns a new value.
 * Suggestions from a JSON list enter through applySuggestion, and prefillNames derives missing
 * names from the base URL. buildTestTile builds a throwaway cached layer in a timestamp-named
 * folder, which is deleted on the next test or in onCleared. getTileUrl picks one tile at the
 * centre of the extent for checking it. addToCatalog checks isSaveable, builds a
 * CustomTileCacheInfo from the current fields and hands it to LayerRepository before posting it
 * for activation.
 */
package app.layer.create

import android.app.Application
import android.content.Context
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.databinding.Observable
import androidx.databinding.PropertyChangeRegistry
import androidx.lifecycle.AndroidViewModel
import model.BoundingBox
import app.geo.GeoMath
import app.geo.HtmlTextUtils
import app.geo.Logger
import app.geo.capitalizeWords
import app.geo.splitNonBlank
import com.miberen.mapapp.AppHelper
import com.miberen.mapapp.AppLog
import com.miberen.mapapp.AttrIds
import com.miberen.mapapp.BaseMapActivity
import com.miberen.mapapp.MercatorProjection
import com.miberen.mapapp.MessageLog
import com.miberen.mapapp.R
import com.miberen.mapapp.TiledMapLayer
import de.miberen.tilemapview.tcs.CustomTileCacheInfo
import waypoints.LayerRepository
import java.io.File
import kotlin.math.max
import kotlin.math.min

/**
 * ViewModel holding the settings of a custom online layer.
 */
class LayerSettingsViewModel(app: Application) : AndroidViewModel(app), Observable {

    /**
     * Resource arrays read once at construction; tilingIndex and formatIndex index into them, so
     * both must stay inside these bounds or getTilingScheme and imgExt throw.
     */
    private val tilingNames = app.applicationContext.resources.getStringArray(
        AttrIds.attrLowerI
    )
    private val formatNames = app.applicationContext.resources.getStringArray(
        AttrIds.attrLowerH
    )

    /**
     * Holds the data-binding callbacks registered through add/removeOnPropertyChangedCallback;
     * notifyChanged fires them with a field id.
     */
    private val propertyChanges = PropertyChangeRegistry()

    private val tileSize = 256

    /**
     * Extent handed to the tile layer; when null, getTileUrl falls back to
     * BoundingBox.createDefault().
     */
    private var tilingScheme: BoundingBox? = null
    /**
     * Unlike the observable fields below, the zoom bounds, loading and ready fire no change
     * notification when assigned.
     */
    var minZoom = 0
    var maxZoom = 20

    var baseUrl = ""
        set(value) {
            // Every observable setter compares first, so assigning the same value fires no
            // callback.
            if (field != value) {
                field = value
                notifyChanged(AppLog.BASE_URL)
            }
        }

    /**
     * Derived from formatIndex, so it changes whenever that index does.
     */
    val imgExt: String
        get() = formatNames[formatIndex]

    var urlSuffix = ""
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.URL_SUFFIX)
            }
        }

    var name = ""
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.NAME)
            }
        }
    var localCacheName = ""
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.LOCAL_CACHE_NAME)
            }
        }
    @get:JvmName("isCachable")
    var cachable = true
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.CACHABLE)
            }
        }
    @get:JvmName("isOverlay")
    var overlay = false
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.OVERLAY)
            }
        }
    @get:JvmName("isEnabled")
    var enabled = false
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.ENABLED)
            }
        }
    var formatIndex = 0
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.FORMAT_INDEX)
            }
        }
    var tilingIndex = 0
        set(value) {
            if (field != value) {
                field = value
                notifyChanged(AppLog.TILING_INDEX)
            }
        }

    /**
     * Read-only outside the class; it is kept in step by the hasTerms setter.
     */
    var termsVisibility: Int = View.GONE
        private set
    var hasTerms = false
        set(value) {
            if (field != value) {
                field = value
                // Visibility is updated before both notifications, so a view reacting to HAS_TERMS
                // already reads the new visibility.
                termsVisibility = if (value) View.VISIBLE else View.GONE
                notifyChanged(AppLog.HAS_TERMS)
                notifyChanged(AppLog.TERMS_VISIBILITY)
            }
        }

    val termsText: CharSequence
        get() {
            // A null or blank URL gives an empty label; otherwise the label is HTML with the URL
            // as the link target.
            return termsUrl?.let {
                if (it.isNotBlank()) {
                    HtmlTextUtils.fromHtml("I accept the <a href=\"${termsUrl}\">Terms of use</a>")
                } else ""
            } ?: ""
        }
    var termsUrl: String? = null
        set(value) {
            if (field != value) {
                field = value
                // A blank string counts as no terms, so "   " hides the terms row just like null.
                hasTerms = (value != null && value.isNotBlank())
                // the terms checkbox's label is made from the URL
                notifyChanged(com.miberen.mapapp.BR.termsText)
            }
        }

    var loading = false
    var ready = false

    /** Cache directory of the current test tile layer. */
    private var cacheFile: File? = null
    private val tileUrlBuilder = MercatorProjection()

    /** Layer suggestions loaded by the [SuggestionsFragment]. */
    var layerSuggestions: ArrayList<OnlineLayerFragment.LayerConfig>? = null

    fun notifyChanged(id: Int) {
        propertyChanges.notifyCallbacks(this, id, null)
    }

    /**
     * Resolves the same path as cacheExists: the local cache name under the app cache root.
     */
    fun getCacheFile(ctx: Context): File {
        return File(AppHelper.getCacheRootDir(ctx), localCacheName)
    }


    fun cacheExists(ctx: Context): Boolean {
        return File(AppHelper.getCacheRootDir(ctx), localCacheName).exists()
    }

    /**
     * Removes the folder of the last test layer so it does not outlive the ViewModel.
     */
    override fun onCleared() {
        cacheFile?.let {
            if (it.exists()) {
                it.deleteRecursively()
            }
        }
        super.onCleared()
    }

    /** A URL scheme outside the tiling list (a WMS layer's "wms"); null uses the list's choice. */
    var scheme: String? = null

    /**
     * The override wins, so a non-null scheme hides whatever tilingIndex selects.
     */
    fun getTilingScheme(): String {
        return scheme ?: tilingNames[tilingIndex]
    }

    private fun selectFormatByName(f: String?) {
        f?.let {
            // A null or unknown name leaves formatIndex untouched; only an exact match in
            // formatNames moves it.
            formatNames.indexOf(f).takeIf { it != -1 }?.let {
                formatIndex = it
            }
        }
    }

    /**
     * For example, "Street Maps_2" becomes "StreetMaps2".
     */
    private fun sanitizeCacheName(n: String): String {
        return n.replace(" ", "").replace("_", "")
    }

    fun isHttpUrl(url: String?): Boolean {
        return url?.lowercase()?.let {
            it.startsWith("http")
        } ?: false
    }

    override fun addOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyChanges.add(callback)
    }

    override fun removeOnPropertyChangedCallback(callback: Observable.OnPropertyChangedCallback) {
        propertyChanges.remove(callback)
    }

    fun isSaveable(): Boolean {
        // For example, loading false, ready true, name "Topo", cachable true and a blank
        // localCacheName give false; with cachable false the same settings give true.
        return if (loading || !ready) false else
            !(name.isBlank() || (cachable && localCacheName.isBlank()))
    }

    private fun buildTileLayer(
        context: Context,
        tilingName: String,
        baseUrl: String?,
        urlSuffix: String?,
        name: String,
        cacheName: String,
        imgExt: String?,
        tilingScheme: BoundingBox?,
        minZoom: Int,
        maxZoom: Int,
        isCachable: Boolean,
        overlay: Boolean
    ): Pair<CustomTileCacheInfo?, MessageLog> {
        // For a scheme whose name matches this one case-insensitively, a minimum zoom below 1 is
        // raised to 1. The other schemes pass minZoom through unchanged.
        var mz = minZoom
        if (getTilingScheme().equals("bing", true) && mz < 1) {
            mz = 1
        }
        val cacheInfo = CustomTileCacheInfo()
        val cacheInitialzer = CustomTileCacheInfo.TileCacheInitConfig(
            tilingName,
            baseUrl,
            urlSuffix,
            name,
            cacheName,
            imgExt,
            tilingScheme,
            mz,
            maxZoom,
            tileSize,
            isCachable,
            overlay
        )
        val logger = MessageLog()
        // Problems found during setup go into the returned MessageLog, which callers can show next
        // to the built layer.
        cacheInfo.initialize(context, cacheInitialzer, logger)
        return Pair(cacheInfo, logger)
    }

    /**
     * Try to add the new online-map to the list of online-tile-maps.
     *
     * @param ctx The context.
     * @return `true` if the settings could be successfully saved - `false` otherwise.
     */
    fun addToCatalog(ctx: Context): Boolean {
        if (!isSaveable()) {
            return false
        }

        val tci = buildTileLayer(
            ctx,
            getTilingScheme(),
            baseUrl,
            urlSuffix,
            name,
            localCacheName,
            imgExt,
            tilingScheme,
            minZoom,
            maxZoom,
            cachable,
            overlay
        ).first
        // Only the first half of the pair is used here, so logged messages from building are
        // dropped when saving.
        tci ?: return false
        try {
            // Errors thrown by building the repository entry or by activation are logged and shown
            // in a toast, and the method then returns false.
            val li = LayerRepository.getInstance(ctx).addLayer(
                ctx,
                tci,
                cachable,
                overlay,
                tilingScheme
            )
            // A null result from the repository is reported only by the false return, with no
            // toast.
            if (li != null) {
                //activate this layer
                val s = ctx.getString(R.string.resIdLowerV2, li.name)
                BaseMapActivity.postLayerInfo(
                    BaseMapActivity.ActivityState(
                        li.id,
                        overlay,
                        ctx.getString(R.string.resIdLowerB3),
                        s,
                        tilingScheme
                    )
                )
                Toast.makeText(
                    ctx,
                    R.string.resIdZ, Toast.LENGTH_SHORT
                ).show()
                return true
            }
        } catch (e: Exception) {
            Logger.logError(e)
            Toast.makeText(ctx, e.localizedMessage, Toast.LENGTH_SHORT).show()
        }

        return false
    }

    fun prefillNames() {
        // Does nothing for a blank base URL. Otherwise, for "a/b/street maps" the last segment
        // gives the name "Street Maps" through capitalizeWords, and the cache name "StreetMaps".
        // Fields already filled are kept.
        baseUrl.takeIf {
            !it.isBlank()
        }?.let { b ->
            val frags = b.splitNonBlank("/")
            if (frags.isNotEmpty()) {
                if (name.isBlank()) {
                    name = frags.last().capitalizeWords()
                }
                if (localCacheName.isBlank()) {
                    // The cache name is taken from name after that field may have just been
                    // filled, so it follows an existing name too.
                    localCacheName = sanitizeCacheName(name)
                }

            }
        }
    }

    fun buildTestTile(ctx: Context): Pair<CustomTileCacheInfo?, MessageLog> {
        // Only one test folder exists at a time: the previous one is removed before a new one is
        // named.
        cacheFile?.let {
            if (it.exists()) {
                it.deleteRecursively()
            }
        }
        // The millisecond timestamp gives each test layer its own cache folder under the cache
        // root.
        val cacheName = System.currentTimeMillis().toString()
        val cacheTestRoot = File(AppHelper.getCacheRootDir(ctx), cacheName)
        cacheFile = cacheTestRoot
        // The test layer ignores the user's name, format, cachable and overlay choices: it is
        // always cachable, not an overlay, and uses PNG.
        return buildTileLayer(
            ctx,
            getTilingScheme(),
            baseUrl,
            urlSuffix,
            "test",
            cacheName,
            ".png",
            tilingScheme,
            minZoom,
            maxZoom,
            true,
            false
        )
    }

    /** Builds a tile-url for the center of the tiling-scheme. */
    fun getTileUrl(ctx: Context, tcInfo: TiledMapLayer): String? {
        val ts = tilingScheme ?: BoundingBox.createDefault()
        val disp = (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val dm = DisplayMetrics().also {
            disp.getMetrics(it)
        }

        // A square viewport the size of the shorter screen side is used, so 1080x2340 pixels gives
        // 1080x1080.
        val sh = min(dm.heightPixels.toFloat(), dm.widthPixels.toFloat()).toInt()
        val sw = sh
        // This local shadows the property: the zoom that fits the extent into that square, capped
        // by maxZoom and never below minZoom.
        val maxZoom = max(GeoMath.helper.computeZoomLevel(ts, sw, sh, 1f, maxZoom, tileSize), minZoom)

        val center = ts.getCenter()
        // Latitude gives the row and longitude the tile index at that zoom, passed to the layer as
        // (ty, tx).
        val tx = tileUrlBuilder.toTileRow(center.lat, maxZoom, tileSize)
        val ty = tileUrlBuilder.toTileIndex(center.lon, maxZoom, tileSize)
        return tcInfo.getTileUrl(ty, tx, maxZoom)
    }

    override fun toString(): String {
        val logStr = StringBuilder()
        logStr.append("BaseURL: $baseUrl\n")
        logStr.append("urlSuffix: $urlSuffix\n")
        logStr.append("tilingScheme: ${getTilingScheme()}\n")
        logStr.append("zoom: $minZoom - $maxZoom\n")
        logStr.append("Name: $name\n")
        logStr.append("LocalCacheName: $localCacheName\n")
        logStr.append("imgExtension: $imgExt\n")
        logStr.append("cachable: $cachable\n")
        logStr.append("overlay: $overlay\n")

        return logStr.toString()
    }

    fun applySuggestion(layerSuggestion: OnlineLayerFragment.LayerConfig) {
        // Each assignment goes through its setter, so bound views refresh. cachable, overlay and
        // scheme keep their current values.
        baseUrl = layerSuggestion.baseUrl ?: ""
        urlSuffix = layerSuggestion.urlSuffix ?: ""
        // urlScheme is used directly as an index into tilingNames.
        tilingIndex = layerSuggestion.urlScheme
        minZoom = layerSuggestion.minZoom
        maxZoom = layerSuggestion.maxZoom
        name = layerSuggestion.name ?: ""
        // Setting termsUrl also updates hasTerms and the terms row's visibility.
        termsUrl = layerSuggestion.termsHref
        selectFormatByName(layerSuggestion.imageExt)
    }
}
