/*
 * Sets up a tile layer and fetches its tiles in three ways: over a bounding box, along a stored
 * track and along a stored route. osmLayer() prepares each test by giving it disk space, a cache
 * root under filesDir, the bound LongRunningTaskService and a loaded "OpenStreetMap" layer. Each
 * test then starts a task through lrt.BulkDownloadManager. It polls with until() while worker
 * threads fetch the tiles, and it reads the results back from the BulkDownloadManager store, the
 * tile files and a CachedMapsListFragmentActivity list.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.widget.ListView
import app.geo.NetworkStateReceiver
import androidx.preference.PreferenceManager
import com.miberen.mapapp.lrt.LongRunningTaskService
import model.BoundingBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import waypoints.LayerRepository
import waypoints.RouteDatabase
import waypoints.TrackDatabase
import model.GeoPoint
import model.RouteInfo
import model.Track2
import app.model.Track
import app.model.TrackPoint
import java.io.File

/**
 * A layer's tiles over an area and zoom range are fetched by a MapCacheTask in the
 * long-running-task service, counted in the stored download, and listed by the cached maps screen.
 */
@RunWith(RobolectricTestRunner::class)
class AreaDownloadTest {

    /**
     * Polls for up to 60 s, running pending main-looper work before each 100 ms sleep so that
     * callbacks posted from workers get delivered. A timeout returns without an error, so the
     * assertions that follow are what report it.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!what() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(100)
        }
    }

    /** The download service bound as Android would, the stand-in started, and the OSM layer with its tile address. */
    private fun osmLayer(): Pair<CachedMapsListFragmentActivity, TiledMapLayer> {
        val app = RuntimeEnvironment.getApplication()
        // Makes storage queries on "/" report 1 shl 20 (1048576) blocks total, free and available,
        // so a free-space check sees room for the tiles.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sdcard.cache.root", app.filesDir.path).commit()
        val service = Robolectric.buildService(LongRunningTaskService::class.java).create().get()
        // Any bindService call with this intent is handed the real service's binder, so the
        // download runs inside the created service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, LongRunningTaskService::class.java),
            ComponentName(app, LongRunningTaskService::class.java), service.onBind(Intent()))
        stubs.StandInServer.start()

        val act = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().get()
        // The layer is found by its name among all layers, so the layer repository must hold an
        // entry named "OpenStreetMap".
        val repo = LayerRepository.getInstance(act)
        val info = repo.listLayers(null, null).first { it.name == "OpenStreetMap" }
        val layer = repo.getTiledMapLayer(act, info.id)!!
        // the layer asks the geo service for its tile address, as on the map screen (its fallback when the service fails)
        var ready = false
        layer.loadAsync(act, object : TiledMapLayer.TileLoadCallback {
            override fun onLayerUpdated(layer: TiledMapLayer, url: String?) { ready = true }
            override fun onLayerError(layer: TiledMapLayer, errorCode: TiledMapLayer.TileLoadCallback.ErrorCode, message: String?) { ready = true }
        })
        until { ready }
        return act to layer
    }

    @Test
    fun areaTilesAreFetchedCountedAndListed() {
        val app = RuntimeEnvironment.getApplication()
        val (act, layer) = osmLayer()
        val bbox = BoundingBox(48.2, 11.7, 48.0, 11.4)
        val store = BulkDownloadManager.companion.getInstance(act)
        // The returned row id links the task, the store's counters and the list's selection extra.
        val id = store.insertBboxDownload(act, "Munich", "", layer, bbox, 5, 7, 1f, 0L, 0L, 0L, 0L, 0L)

        var task: MapCacheTask? = null
        // runner is declared before it is assigned so that the listener's callback can refer to
        // it. The task is only built once onDownloadReady fires.
        var runner: com.miberen.mapapp.lrt.BulkDownloadManager? = null
        runner = com.miberen.mapapp.lrt.BulkDownloadManager(act, null, object : com.miberen.mapapp.lrt.BulkDownloadManager.BulkDownloadListener {
            override fun onDownloadReady() {
                task = MapCacheTask(act, layer, bbox, 5, 7, 1f, id)
                assertEquals(0, runner!!.start(act, act.supportFragmentManager, task!!))
            }
        })
        // Waits until the task has stopped and the stored row counts at least one downloaded file.
        until { task?.isRunning == false && store.getDownload(id)!!.filesDownloaded > 0 }
        val dl = store.getDownload(id)!!
        assertTrue(dl.filesOverall > 0)
        assertEquals(dl.filesOverall, dl.filesDownloaded)
        // At zoom 6 (n = 64) the box's corners give x = (11.4+180)/360·64 ≈ 34.0 and
        // (11.7+180)/360·64 ≈ 34.1, and y ≈ 22.2 for 48.2° and ≈ 22.3 for 48.0°. So the whole box
        // lies in tile 34/22.
        assertTrue(File(app.filesDir, layer.cachePath(34, 22, 6)).exists())

        val listAct = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java,
            Intent().putExtra("selected_blkDlId", id)).setup().get()
        val list = listAct.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // The label has the form "name (fromZoom - toZoom): downloaded / overall". The
        // selected_blkDlId extra makes the new download the checked row.
        assertEquals("Munich (5 - 7): ${dl.filesOverall} / ${dl.filesOverall}", list.adapter.getItem(list.checkedItemPosition))
        // a tap shows the download on the map
        shadowOf(list).performItemClick(list.checkedItemPosition)
        val show = shadowOf(listAct).nextStartedActivity
        assertEquals(SovietMilitaryMapsActivity::class.java.name, show.component!!.className)
        assertEquals("com.miberen.cached_layer", show.getStringExtra("com.miberen.view.what"))
        assertEquals(id, show.getLongExtra("blkDlId", -1L))
    }

    @Test
    fun tilesAlongATrackAreFetchedAndListed() {
        val app = RuntimeEnvironment.getApplication()
        val (act, layer) = osmLayer()
        val track = TrackDatabase.getInstance(app).insertTrack(Track2("Isar walk", "hiking", "").apply {
            segments.add(Track.Segment().apply {
                points.add(TrackPoint(48.10, 11.50))
                points.add(TrackPoint(48.15, 11.60))
            })
        })
        val store = BulkDownloadManager.companion.getInstance(act)
        // Counting the rows beforehand lets the wait below notice the new row, even when rows from
        // earlier runs are present.
        val before = store.queryIds("1=1", arrayOf())!!.size
        var runner: com.miberen.mapapp.lrt.BulkDownloadManager? = null
        runner = com.miberen.mapapp.lrt.BulkDownloadManager(act, null, object : com.miberen.mapapp.lrt.BulkDownloadManager.BulkDownloadListener {
            override fun onDownloadReady() {
                assertEquals(0, runner!!.start(act, act.supportFragmentManager, MapCacheExportTask(act, 0, layer.id, 10, 12, 1f, track)))
            }
        })
        // the list opened while the download runs lists it stored when it ends
        val list = Robolectric.buildActivity(CachedMapsListFragmentActivity::class.java).setup().get()
            .findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as ListView
        // the task stores the export when it has walked the line
        until { store.queryIds("1=1", arrayOf())!!.size > before }
        // Takes the largest id as the export that was just stored.
        val dl = store.getDownload(store.queryIds("1=1", arrayOf())!!.max())!!
        assertEquals(10, dl.fromZoom)
        assertTrue(dl.filesDownloaded > 0)
        // the start and end tiles at zoom 12
        assertTrue(File(app.filesDir, layer.cachePath(2178, 1422, 12)).exists())
        // At zoom 12 (n = 4096), 11.50° gives x ≈ 2178.8 and 48.10° gives y ≈ 1422.1, so the start
        // tile is 2178/1422. For the end, 11.60° gives x ≈ 2179.98 and 48.15° gives y ≈ 1421.3, so
        // the end tile is 2179/1421.
        assertTrue(File(app.filesDir, layer.cachePath(2179, 1421, 12)).exists())

        // This list was created before the export existed, so the wait passes only once it
        // refreshes on its own.
        until { (0 until list.adapter.count).any { (list.adapter.getItem(it) as String).startsWith("Isar walk (10 - 12)") } }
        assertTrue((0 until list.adapter.count).any { (list.adapter.getItem(it) as String).startsWith("Isar walk (10 - 12)") })
    }

    @Test
    fun tilesAlongARouteAreFetchedFromTheRouteList() {
        val app = RuntimeEnvironment.getApplication()
        val (_, layer) = osmLayer()
        // The route download is checked against this layer's maxZoom below, so the layer is stored
        // as the map's current one.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("map.layer.id", layer.id).commit()
        val route = RouteDatabase.getInstance(app).insertRoutePoints(RouteInfo("Isar bridge"),
            arrayListOf(GeoPoint(48.1000, 11.5000), GeoPoint(48.1010, 11.5010)))
        val list = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().get()
        // the route list's item 16 on mobile data: the network check asks first, its "yes" names the route
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
            android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED))
        // Returns false because the check waits for the dialog answers instead of proceeding at
        // once.
        assertEquals(false, NetworkStateReceiver.ensureConnected(list, route, 16))
        ShadowLooper.idleMainLooper()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        (org.robolectric.shadows.ShadowDialog.getLatestDialog() as android.app.AlertDialog)
            .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Rows are looked up by the route's name, because the route dialogs name the download
        // after it.
        val store = BulkDownloadManager.companion.getInstance(app)
        until { store.queryIds("name=?", arrayOf("Isar bridge"))!!.isNotEmpty() }
        val dl = store.getDownload(store.queryIds("name=?", arrayOf("Isar bridge"))!!.single())!!
        assertEquals(layer.maxZoom, dl.toZoom)
        assertTrue(dl.filesDownloaded > 0)
        // the route's start tile at the layer's top zoom
        val n = 1 shl layer.maxZoom
        val lat = Math.toRadians(48.1000)
        // Standard Web Mercator tile row: y = (1 − ln(tan φ + sec φ)/π)/2 · n, truncated. The next
        // line uses x = (lon+180)/360 · n.
        val y = ((1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * n).toLong()
        assertTrue(File(app.filesDir, layer.cachePath(((11.5000 + 180) / 360 * n).toLong(), y, layer.maxZoom)).exists())
        // After the download the route list opens the cached maps screen.
        assertEquals(CachedMapsListFragmentActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }
}
