package com.miberen.mapapp

import android.app.Activity
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.BaseColumns
import background.BackgroundInfo
import search.SearchProviders as TileCache
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.lists.TrackListActivity
import com.miberen.mapapp.lists.WaypointListActivity
import extras.ProviderExtras
import location.LocationProviderFactory
import routing.RouteProvider
import app.geo.logError

/**
 * Provides all relevant information/instances for a given base map along with providing access to the
 * data for the layers/overlays within.
 */
abstract class MapAppSpecifics {

    /**
     * Create a new TileCache instance.
     */
    protected abstract fun createTileCache(ctx: Context): TileCache

    /**
     * All base maps using this provider.
     */
    abstract fun getBaseLayerClasses(): Array<Class<*>>

    /**
     * The available overlays if any;
     */
    abstract fun getOverlayClasses(): Array<Class<*>>?

    /**
     * Check if the data from this provider are available.
     */
    open fun isAvailable(ctx: Context): Boolean = false

    /**
     * Given the class name, return the related class - if any.
     */
    abstract fun resolveLayerClass(clName: String): Class<*>?

    abstract fun createSources(app: Application): Array<MapDataInitializer>?

    abstract fun createOverlays(app: Application): Array<SystemCheck>?

    /**
     * (Re-)configure the Activity/Activity pane.
     */
    abstract fun configureActivity(activity: Activity, callback: (Boolean) -> Unit)

    /**
     * Start-up hooks for the flavours, run by the start screen in this order: [initFirstStart] on
     * the first start only, then [prepare], [configure] and [resetMessages] off the main thread.
     */
    open fun initFirstStart(ctx: Context) {}

    open fun prepare() {}

    open fun configure(ctx: Context) {}

    open fun resetMessages() {}

    /**
     * Hooks the screens call for flavour parts: a message list, the map screen registering itself,
     * set-up before a sheet shows a place, a debug action, extra trip-master field ids, ads. A
     * flavour without such a part (like this one) keeps the defaults, which do nothing.
     */
    open fun showNewMessages() {}

    open fun register(activity: Activity) {}

    open fun initialize() {}

    open fun load() {}

    open fun debugAction() {}

    open fun extraFieldIds(): Array<Int>? = null

    open fun showAds(activity: Activity) {}

    /**
     * Populate the layers table with the base layers and overlays of this provider.
     */
    fun populateLayers(ctx: Context, dBase: SQLiteDatabase) {
        // One ContentValues object is reused for every base layer, so any field not overwritten in
        // fillLayerValues carries over from the previous layer.
        try {
            val blClasses = getBaseLayerClasses()
            val values = ContentValues()
            // All layer rows and the meta row are written in one transaction; an exception is only
            // reported, and endTransaction then rolls everything back.
            dBase.beginTransaction()
            blClasses.forEach { clazz ->
                val tcl = createLayer(clazz)
                fillLayerValues(ctx, tcl, values)
                // Base layers are stored with overlay 0 and overlays with overlay 1, both in the
                // same table.
                values.put("overlay", 0)
                dBase.insert("layers", BaseColumns._ID, values)
            }

            getOverlayClasses()?.let { ovClasses ->
                val ovValues = ContentValues()
                ovClasses.forEach { clazz ->
                    val tcl = createLayer(clazz)
                    fillLayerValues(ctx, tcl, ovValues)
                    ovValues.put("overlay", 1)
                    dBase.insert("layers", BaseColumns._ID, ovValues)
                }
            }

            // store the layers version and the creation time
            val cv = ContentValues()
            // The stored version is what migrateLayers compares against dbVersion on a later
            // upgrade.
            cv.put("version", dbVersion)
            cv.put("time", System.currentTimeMillis())
            dBase.insert("layers_meta", BaseColumns._ID, cv)

            dBase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.logError()
        } finally {
            dBase.endTransaction()
        }
    }

    private fun fillLayerValues(ctx: Context, layer: TiledMapLayer, values: ContentValues) {
        val appContext = ctx.applicationContext
        values.put("label", layer.getLabel(appContext))
        val desc = layer.getDescription(appContext)
        // Removing the key stops a blank description from leaving the previous layer's description
        // in the reused values.
        if (!desc.isNullOrBlank()) {
            values.put("desc", desc)
        } else {
            values.remove("desc")
        }
        values.put("class", layer.javaClass.name)
        values.put("user_defined", 0)
        values.put("cache_intern", if (layer.isCacheIntern) 1 else 0)
        values.put("bulkdownload", if (layer.isBulkDownloadable) 1 else 0)
        values.put("min_zoom", layer.minZoom)
        values.put("max_zoom", layer.maxZoom)
        values.put("crs", layer.crs)
        if (layer.hasOpacity) {
            values.put("opacity", layer.opacity)
        } else {
            values.remove("opacity")
        }
    }

    /**
     * The necessary migration of layers when upgrading the application schema.
     */
    fun migrateLayers(ctx: Context, db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Migration runs only when the upgrade crosses dbVersion. With dbVersion 5, going from 4
        // to 5 or 4 to 7 migrates, but going from 5 to 6 does not.
        if (oldVersion < dbVersion && newVersion >= dbVersion) {
            try {
                // Hidden classes must be read before the delete, because the delete removes the
                // rows that hold the hidden flag.
                val hiddenLayers: ArrayList<String> = queryHiddenLayerClasses(db)

                db.beginTransaction()
                // remove pre-installed layers, but keep user-defined ones
                db.delete("layers", "user_defined !=?", arrayOf("1"))
                // populateLayers starts a nested transaction. If it fails, the whole outer
                // transaction, including the delete, is rolled back on commit.
                populateLayers(ctx, db) // fill with defaults

                // set the previously hidden layers to hidden again - if there were any
                if (hiddenLayers.isNotEmpty()) {
                    // A failure while restoring hidden flags is only reported, so the rebuilt
                    // defaults are still committed.
                    try {
                        val cv = ContentValues()
                        cv.put("hidden", 1)
                        hiddenLayers.forEach {
                            // Layers are matched by class name, so a hidden class that is no
                            // longer provided is silently skipped.
                            db.update("layers", cv, "class=?", arrayOf(it))
                        }
                    } catch (e: Exception) {
                        e.logError()
                    }
                }
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Only pre-installed layers marked hidden are collected. User-defined layers survive the
     * migration and keep their own flag.
     */
    private fun queryHiddenLayerClasses(dBase: SQLiteDatabase): ArrayList<String> {
        val hiddenLayers = ArrayList<String>()
        dBase.query("layers", arrayOf(BaseColumns._ID, "class", "hidden", "user_defined"),
                "user_defined !=? AND hidden ==?", arrayOf("1", "1"), null, null, null)?.use { c ->
            while (c.moveToNext()) {
                hiddenLayers.add(c.getString(c.getColumnIndex("class")))
            }
        }
        return hiddenLayers
    }

    @Throws(IllegalAccessException::class, InstantiationException::class)
    fun createLayer(tcClass: Class<*>): TiledMapLayer {
        // The class needs an accessible no-arg constructor and must be a TiledMapLayer, otherwise
        // this throws.
        return tcClass.newInstance() as TiledMapLayer
    }

    @Volatile
    private var tileCache: TileCache? = null

    val cacheClassNames: List<String>
        get() = protDefaultCacheClassNames

    /**
     * Get the stored instance of the tile cache, creating it on first use.
     */
    fun getTileCache(ctx: Context): TileCache {
        // Once a cache is stored, it is returned without taking the lock.
        tileCache?.let {
            return it
        }

        return synchronized(this) {
            tileCache ?: run {
                val cp: TileCache = createTileCache(ctx)
                tileCache = cp
                cp
            }
        }
    }

    /**
     * Get the projection manager related to this layer provider instance.
     */
    fun getRenderer(ctx: Context): ProjectionManager {
        renderer?.let {
            return it
        }

        return synchronized(this) {
            createRenderer(ctx).apply {
                renderer = this
            }
        }
    }

    /**
     * Release the tile cache and drop the cached instances.
     */
    open fun onDestroy() {
        // Releasing and clearing the cache makes the next getTileCache call create a new one.
        if (tileCache != null) {
            tileCache!!.release()
            tileCache = null
        }
        if (renderer != null) {
            renderer = null
        }
        downloader?.onDestroy()
    }

    private var downloader: MapFeature? = null

    abstract fun createDownloader(app: Application): MapFeature

    private var renderer: ProjectionManager? = null

    /**
     * By default this returns the shared ProjectionManager instance rather than a new one per
     * provider.
     */
    protected open fun createRenderer(ctx: Context): ProjectionManager {
        return ProjectionManager.getInstance()
    }

    /**
     * The version of the layers table.
     */
    abstract val dbVersion: Int

    /**
     * The version of the bundled cities database; a higher one replaces the stored copy.
     */
    open fun citiesDbVersion(): Int = 1

    abstract fun createMenuHandler(activity: Activity): LaunchPromptBase

    var cacheName: String? = null

    /**
     * A list of known (default) cache classes.
     */
    protected val protDefaultCacheClassNames: ArrayList<String> = arrayListOf(AtlTileCacheInfo.OCMTCInfo::class.java.name, AtlTileCacheInfo.OutdoorsTCInfo::class.java.name,
            AtlTileCacheInfo.LandscapeTCInfo::class.java.name)

    private val version = 2

    open val description: String? = null

    abstract val schemaVersion: Int

    open val isSupported: Boolean = true

    open val scaleLevels: Array<Int>? = null

    open val zoomLevels: Array<Int>? = null

    open val layerList: List<TiledMapLayer>? = null

    /**
     * get the map info instance - if any
     */
    open val mapInfo: MapInfo?
        get() = null

    open val storageInfo: LayerOptions?
        get() = null

    open val extras: ProviderExtras?
        get() = null

    abstract fun getTileUri(): Uri?

    open val bridge: LocationProviderFactory = LocationProviderFactory()

    /** The location provider factory, under the name the tracking service uses. */
    fun getLocationProviders() = bridge

    open val trackClass: Class<*>? = null

    open val trackListClassPlaceholder: Class<*>? = null

    /**
     * The map activity; callers name it both ways.
     */
    abstract val settingsActivityClass: Class<*>

    val mapActivityClass: Class<*> get() = settingsActivityClass

    abstract fun isBulkDownloadable(): Boolean

    /**
     * The activity that is the launching point into the application.
     */
    open val startActivityClass: Class<*> = MapAppStartActivity2::class.java

    /**
     * get the class for the track list
     */
    open fun getTrackListClass(ctx: Context): Class<*>? {
        return if (AppUtils.useNewLists(ctx)) TrackListActivity::class.java else TrackListFragmentActivity::class.java
    }

    /**
     * get the class for the route list
     */
    open fun getRouteListClass(ctx: Context): Class<*>? {
        return if (AppUtils.useNewLists(ctx)) RouteListActivity::class.java else P2PRouteListFragmentActivity::class.java
    }

    /**
     * get the class for the waypoint list
     */
    open fun getWaypointListActivityClass(ctx: Context, coordsClip: Boolean = false): Class<*>? {
        return if (AppUtils.useNewLists(ctx)) WaypointListActivity::class.java else WaypointListFragmentActivity::class.java
    }

    open fun getSettingsProvider(ctx: Context): SettingsProvider? {
        return null
    }

    /**
     * The routing services this flavour offers, or null when it offers none.
     */
    open fun getRouteProviders(): List<RouteProvider>? = null

    /**
     * If any, get the information about the background to display.
     */
    open val backgroundInfo: BackgroundInfo?
        get() = null

    abstract class MapInfo

    abstract class LayerOptions

    companion object
}
