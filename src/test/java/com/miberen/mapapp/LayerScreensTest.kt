/*
 * These tests drive the layer screens through Robolectric activity controllers. The @Before step
 * prepares every test: a root filesystem reporting all of its 1 shl 20 blocks free, a storage root
 * and licence flag in preferences, an ANDROID_ID, and real instances of the two app services
 * answering bindService. until pumps the main looper while asynchronous work finishes, and tap
 * lays out a list so its row views exist before a click. Two tests change stored layers, an
 * overlay flag and a label, and set them back before they end.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.overlay.Overlay
import com.miberen.mapapp.lrt.LongRunningTaskService
import com.miberen.mapapp.wizard.AddTiledOnlineLayerFragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import waypoints.LayerRepository

/**
 * The layer screens as the app starts them: the map's layer picker, the layer manager and a
 * layer's details and adding an online layer from a URL.
 */
@RunWith(RobolectricTestRunner::class)
class LayerScreensTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        // The arguments are path, block count, free blocks and available blocks, so every block is
        // free.
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString("sdcard.cache.root", app.filesDir.path).putBoolean("lic.accepted", true).commit()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        // the host binds the app's services as Android would
        for (c in listOf(TrackingService::class.java, LongRunningTaskService::class.java)) {
            // Each service is created and its binder is registered for its intent, so a
            // bindService from a screen connects to this instance.
            val s = Robolectric.buildService(c).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent(app, c), ComponentName(app, c), s.onBind(Intent(app, c)))
        }
    }

    /**
     * Each round waits for up to 15 s. On timeout until returns quietly, and the caller's next
     * assertion reports the failure.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!what() && System.currentTimeMillis() < end) {
            // Idling runs the callbacks posted to the main thread, and the sleep gives background
            // threads time to post them.
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    private fun tap(list: ListView, pos: Int) {
        list.measure(0, 0)
        // The 4000 px height gives rows beyond the first screen a child view. getChildAt only sees
        // laid-out children, so without this a tap could hit a missing row.
        list.layout(0, 0, 320, 4000)
        list.performItemClick(list.getChildAt(pos), pos, list.adapter.getItemId(pos))
    }

    @Test
    fun layerPickerTogglesOverlaysAndTakesABaseLayer() {
        // With no active network the map starts offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        // a base layer that may also be shown as an overlay (the layer details' switch)
        val repo = LayerRepository.getInstance(map)
        // Flagging this base layer as an overlay lists it in the overlay tab too.
        repo.setOverlay(repo.listLayers(null, null).first { it.name == "OpenTopoMap" }.id, true)
        fun picker(): List<androidx.fragment.app.Fragment> {
            // The refresh rebuilds the picker dialog, and idling lets its fragments attach before
            // they are read.
            map.refreshState()
            ShadowLooper.idleMainLooper()
            return (map.supportFragmentManager.findFragmentByTag("layerToggle") as LayerToggleTabsDialog).childFragmentManager.fragments
        }
        fun pick(tab: androidx.fragment.app.Fragment, name: String) {
            val list = tab.requireView() as ListView
            tap(list, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == name })
            // The dialog closes itself after a pick. Any dialog still left is removed, so the next
            // picker() call builds a fresh one.
            until { map.supportFragmentManager.findFragmentByTag("layerToggle") == null }
            map.supportFragmentManager.findFragmentByTag("layerToggle")?.let { map.supportFragmentManager.beginTransaction().remove(it).commitNow() }
        }
        val tabs = picker()
        // the tabs a finger switches between
        val bar = (map.supportFragmentManager.findFragmentByTag("layerToggle") as LayerToggleTabsDialog).requireView()
        assertEquals(3, bar.findViewById<com.google.android.material.tabs.TabLayout>(R.id.tabLayout).tabCount)

        // The first tab lists overlays. Tapping the first row turns it from enabled to disabled.
        val overlays = tabs.first { it is MapOverlaysListTabFragment }.requireView().findViewById<ListView>(android.R.id.list)
        val first = overlays.adapter.getItem(0) as Overlay
        assertTrue(first.isEnabled())
        tap(overlays, 0)
        assertFalse(first.isEnabled())

        // tile overlays (second tab) lie over the map, the base layer's attribution stays; a base layer as overlay gets the opacity bar
        pick(tabs.first { it.javaClass == LayerListTabFragment::class.java }, "OpenStreetMap")
        // The base layer changes asynchronously, so the test waits for the map view to report the
        // new name.
        until { map.mapView.tiledMapLayer?.getName(map) == "OpenStreetMap" }
        pick(picker().first { it is TwoTabsLayerFragment }, "Hillshading")
        // A pick from the overlay tab sets tiledOverlay and leaves tiledMapLayer as it is.
        assertEquals("Hillshading", map.mapView.tiledOverlay?.getName(map))
        assertTrue(map.findViewById<View>(R.id.attributionContainer).isShown)
        pick(picker().first { it is TwoTabsLayerFragment }, "OpenTopoMap")
        assertEquals("OpenTopoMap", map.mapView.tiledOverlay?.getName(map))
        val opacity = map.findViewById<android.widget.ViewSwitcher>(R.id.viewSwitcher)
        // Only a base layer shown as an overlay brings up the opacity switcher. The button below
        // flips it to its second child (1).
        assertEquals(View.VISIBLE, opacity.visibility)
        map.findViewById<View>(R.id.btToggleOverlayOpacity).performClick()
        assertEquals(1, opacity.displayedChild)

        // Picking the same layer from the base tab makes it the map's base layer.
        pick(picker().first { it.javaClass == LayerListTabFragment::class.java }, "OpenTopoMap")
        // the map now draws the picked layer
        until { map.mapView.tiledMapLayer?.getName(map) == "OpenTopoMap" }
        assertEquals("OpenTopoMap", map.mapView.tiledMapLayer?.getName(map))
        // The overlay flag is reset so the stored layers are as before.
        repo.setOverlay(repo.listLayers(null, null).first { it.name == "OpenTopoMap" }.id, false)
    }

    @Test
    fun layerManagerOpensTheDetailsOfTheTappedLayer() {
        val ctrl = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup()
        val act = ctrl.get()
        val list = (act.supportFragmentManager.findFragmentById(R.id.listFragment) as androidx.fragment.app.ListFragment).listView
        tap(list, (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "OpenStreetMap" })

        // The tap starts the details screen. Robolectric records the intent, which is then used to
        // build that activity.
        val details = shadowOf(act).nextStartedActivity
        assertEquals(ManageLayerDetailsFragmentActivity::class.java.name, details.component!!.className)
        val d = Robolectric.buildActivity(ManageLayerDetailsFragmentActivity::class.java, details).setup().get()
        assertEquals("OpenStreetMap", d.findViewById<TextView>(R.id.layerNameText).text.toString())
        // renamed there, the layer shows renamed when the user comes back to the list
        fun rename(name: String) = LayerRepository.getInstance(d).update(details.getLongExtra("layerId", 0L), android.content.ContentValues().apply { put("label", name) })
        // The label column is updated through the repository for the layerId carried by the
        // intent, defaulting to 0.
        rename("My OSM")
        // The pause-to-resume cycle lets the list reload, and the new label must appear without a
        // new activity.
        ctrl.pause().stop().restart().resume()
        assertTrue((0 until list.adapter.count).any { list.adapter.getItem(it).toString() == "My OSM" })
        // The label is set back for later tests.
        rename("OpenStreetMap")
    }

    /** Compare maps, from the layer manager's menu: a layer in each half, and a half's spinner switches its layer. */
    @Test
    fun compareMapsShowsTwoLayersAndASpinnerSwitchesOne() {
        val list = Robolectric.buildActivity(ManageLayersListFragmentActivity::class.java).setup().get()
        // Menu item 20 starts CompareMapsActivity. The recorded intent is then used to build it.
        shadowOf(list).clickMenuItem(20)
        val act = Robolectric.buildActivity(CompareMapsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        ShadowLooper.idleMainLooper()
        // Every fragment is cast to TileMapPreviewFragment, so any other fragment would make this
        // fail.
        fun shown() = act.supportFragmentManager.fragments.map { (it as TileMapPreviewFragment).getMapView().tiledMapLayer?.getName(act) }
        assertEquals(listOf("Soviet topographic maps", "Rosreestr base map"), shown())
        // The spinner is the third child of the content view's root layout.
        val spinner = (act.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup).getChildAt(2) as android.widget.Spinner
        spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == "OpenStreetMap" })
        // Only the half whose spinner changed swaps its layer.
        assertEquals(listOf("Soviet topographic maps", "OpenStreetMap"), shown())
    }

    @Test
    fun onlineLayerIsTestedThenSavedAndAFailedTestDoesNotSubmit() {
        // The online layer test below fetches its tile from this server.
        stubs.StandInServer.start()
        val act = Robolectric.buildActivity(AddTiledOnlineLayerFragmentActivity::class.java).setup().get()
        fun fill(url: String, name: String) {
            act.findViewById<EditText>(R.id.etBaseUrl).setText(url)
            act.findViewById<EditText>(R.id.etLayerName).setText(name)
            act.findViewById<EditText>(R.id.etMinZoom).setText("2")
            act.findViewById<EditText>(R.id.etMaxZoom).setText("16")
        }
        val fab = act.findViewById<View>(R.id.btTest)

        // a tile that cannot be fetched: the button stays a test button, no save item
        fill("ftp://tiles.example.org/", "Bad Tiles")
        // The tile cannot be fetched from the ftp URL. The failure shows up as an
        // AlertDialogFragment, the button stays unselected and save item 3 stays hidden.
        fab.performClick()
        until { act.supportFragmentManager.fragments.any { it is app.dialogs.AlertDialogFragment } }
        assertFalse(fab.isSelected)
        assertFalse(shadowOf(act).optionsMenu.findItem(3).isVisible)

        // the stand-in tile server answers: preview shown, save item offered, the button submits
        fill("https://tiles.example.org/", "My Tiles")
        // A successful fetch selects the button, shows the preview and offers the save item.
        fab.performClick()
        until { fab.isSelected }
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.mapViewRoot).visibility)
        assertTrue(shadowOf(act).optionsMenu.findItem(3).isVisible)
        // Once selected, the same button saves the layer and closes the screen.
        fab.performClick()
        assertTrue(act.isFinishing)
        val repo = LayerRepository.getInstance(act)
        // Only layers stored with user_defined=1 are listed, so exactly the new layer is expected.
        val saved = repo.listLayers("user_defined=1", null)
        assertEquals(listOf("My Tiles"), saved.map { it.name })
        // the stored layer is built again with its URL scheme, and the map can load it
        val layer = repo.getTiledMapLayer(act, saved[0].id)!!
        // getTileUrl(1, 2, 3) gives ".../3/1/2", so the arguments x 1, y 2 and zoom 3 fill a
        // zoom/x/y pattern.
        assertTrue(layer.getTileUrl(1, 2, 3)!!.startsWith("https://tiles.example.org/3/1/2"))
    }

    /** A tile archive opened by its intent over the map shows its name and zooms; Done stores it and the map shows it. A file that is no archive shows why. */
    @Test
    fun offlineArchiveIsSavedAndShownOnTheMap() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        // The map is stopped, not finished, so resuming it later shows whether it picked up the
        // stored archive.
        val mapCtrl = MapScreenHost.startMap().pause().stop()
        fun open(f: java.io.File) = Robolectric.buildActivity(AddOfflineArchiveMapActivity::class.java,
            Intent(app, AddOfflineArchiveMapActivity::class.java).putExtra("fpath", f.path)
                .putExtra("tc_classname", MBTilesTCInfo::class.java.name)).setup().get()
        // A text file is not a database, so the error text shows and Done (item 1) is disabled.
        val bad = open(java.io.File(app.filesDir, "bad.mbtiles").apply { writeText("no map") })
        assertEquals(View.VISIBLE, bad.findViewById<View>(R.id.tv_error).visibility)
        assertFalse(shadowOf(bad).optionsMenu.findItem(1).isEnabled)

        // Building the archive needs only a metadata table and an empty tiles table. In bounds the
        // order is west, south, east, north.
        val f = java.io.File(app.filesDir, "alps.mbtiles")
        android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(f, null).use { db ->
            db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)")
            db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)")
            for ((k, v) in listOf("name" to "Alps", "minzoom" to "5", "maxzoom" to "6", "bounds" to "9,46.5,14,49.5"))
                db.execSQL("INSERT INTO metadata VALUES (?, ?)", arrayOf(k, v))
        }
        val add = open(f)
        assertEquals("Alps", add.findViewById<EditText>(R.id.et_label).text.toString())
        // The zoom fields are filled from minzoom 5 and maxzoom 6.
        assertEquals("5-6", add.findViewById<EditText>(R.id.et_min_zoom).text.toString() + "-" + add.findViewById<EditText>(R.id.et_max_zoom).text)
        shadowOf(add).clickMenuItem(1)
        until { add.isFinishing }
        assertTrue(add.isFinishing)
        // On resume the map reads the stored layer and shows the new archive.
        val map = mapCtrl.restart().resume().get()
        assertEquals("Alps", map.mapView.tiledMapLayer?.getName(map))
    }
}
