package com.miberen.mapapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.preference.PreferenceManager
import app.dialogs.ExpandableListDialogFragment
import app.featureinfo.FeatureInfoFragment2
import app.featureinfo.SearchResultFragment
import app.featureinfo.WaypointInfoFragment
import app.overlay.WaypointLabelOverlay
import model.Waypoint
import app.overlay.SearchResultsOverlay
import app.geocode.Place
import app.geocode.SearchResultsLauncher
import geo.ScreenPoint
import com.miberen.mapapp.prefs.DeleteSearchHistoryEntriesActivity
import model.GeoPoint
import model.Route
import model.RouteInfo
import modes.MeasureController
import model.BoundingBox
import navigation.RouteModel
import modes.RouteController
import model.Shape
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.Duration
import waypoints.MeasureManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer
import waypoints.RouteDatabase
import waypoints.WaypointRepository

/**
 * Map-screen jobs: the back chain and scale bar, menu items, the grid; as other screens
 * start them: edit (undo, redo) and save a stored route, measure along waypoints and on, store
 * and list it, search places and nearby places, the search history, the address of a
 * pressed point.
 */
@RunWith(RobolectricTestRunner::class)
class MapScreenJobsTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun device() {
        StandInServer.start()
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java)))
    }

    /** The map screen, started offline (it then skips the licence check), then the network on. */
    private fun map(intent: Intent = Intent(app, SovietMilitaryMapsActivity::class.java)): SovietMilitaryMapsActivity {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val map = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java, intent).setup().get()
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        until { map.mapView.width > 0 }
        return map
    }

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 15000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    private fun sheet(map: SovietMilitaryMapsActivity) = map.supportFragmentManager.findFragmentByTag("bottom_sheet_frag")

    @Test
    fun aLongPressShowsThePointsAddress() {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean("mrkr.lng_clck", true).putBoolean("mrkr.fetch_loc", true).commit()
        val map = map()
        map.mapView.setMapCenter(GeoPoint(48.1370, 11.5750))
        assertTrue(map.gestureHandler!!.onSingleTap(map.mapView.width / 2f, map.mapView.height / 2f))
        until { (sheet(map) as? FeatureInfoFragment2)?.view?.findViewById<TextView>(R.id.tv_name)?.text?.startsWith("Marienplatz") == true }
        val name = (sheet(map) as FeatureInfoFragment2).requireView().findViewById<TextView>(R.id.tv_name).text.toString()
        assertTrue(name, name.startsWith("Marienplatz 8, "))
    }

    @Test
    fun searchNearbyShowsTheFoundPlacesSheet() {
        val map = map()
        val at = Location("t").apply { latitude = 48.1370; longitude = 11.5750 }
        SearchResultsLauncher.launch(map, 2317, at)
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = map.supportFragmentManager.fragments.filterIsInstance<ExpandableListDialogFragment>().single()
        val data = dlg.requireArguments().getParcelable<Intent>("returnData")
        // the dialog's answer: a tag value picked from the dictionary's groups
        map.onItemSelected(2317, ExpandableListDialogFragment.StringItem("restaurant"), data)
        until { (sheet(map) as? SearchResultFragment)?.view?.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true }
        assertEquals("Restaurant", (sheet(map) as SearchResultFragment).requireView().findViewById<TextView>(R.id.tv_name).text.toString())
    }

    private fun view(what: String) = Intent(app, SovietMilitaryMapsActivity::class.java).setAction(Intent.ACTION_VIEW)
        .putExtra("com.miberen.view.what", what)

    @Test
    fun aRouteFromTheListIsEditedOnTheMap() {
        val id = RouteDatabase.getInstance(app).insertRoutePoints(RouteInfo("Ridge"),
            arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.0)))
        val map = map(view("com.miberen.edit.route").putExtra("routeIds", longArrayOf(id)))
        until { map.gestureHandler?.routeController?.isActive == true }
        val edit = map.getOverlayManager()!!.getOverlay(9) as RouteEditOverlay
        assertEquals(2, edit.pointCount)
        // the map shows the route whole (it opened at zoom 1)
        assertTrue(map.mapView.getZoomLevel() > 10)
        assertTrue(map.gestureHandler!!.onSingleTap(10f, 10f))
        assertEquals(3, edit.pointCount)
        // the lift that ends this long press selects nothing; a tap adds a point
        val t = SystemClock.uptimeMillis()
        assertTrue(map.onSingleTapConfirmed(MotionEvent.obtain(t - 600, t, MotionEvent.ACTION_UP, 10f, 10f, 0)))
        assertFalse(edit.hasSelection)
        assertTrue(map.onSingleTapConfirmed(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 200f, 200f, 0)))
        assertEquals(4, edit.pointCount)
        // the editor's Undo and Redo items
        val ctrl = map.gestureHandler!!.routeController!!
        val mode = RouteController::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(ctrl) as ActionMode
        fun item(title: String) = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.single { it.title == title }
        assertTrue(ctrl.onActionItemClicked(mode, item("Undo")))
        assertEquals(3, edit.pointCount)
        assertTrue(item("Redo").isEnabled)
        ctrl.onActionItemClicked(mode, item("Redo"))
        assertEquals(4, edit.pointCount)

        // Save (as the editor's action does): the name dialog's answer stores the points
        val db = RouteDatabase.getInstance(app)
        map.gestureHandler!!.showRouteSaveDialog(true, Route(db.getRouteInfo(id)!!, ArrayList(edit.points)))
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { db.getRoutePoints(id).size == 4 }
        assertEquals(4, db.getRoutePoints(id).size)
    }

    @Test
    fun anEditedRouteKeepsItsDescriptionAndTakesTheNewName() {
        val db = RouteDatabase.getInstance(app)
        val id = db.insertRoutePoints(RouteInfo("Ridge").apply { description = "Along the crest" },
            arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.0)))
        val map = map(view("com.miberen.edit.route").putExtra("routeIds", longArrayOf(id)))
        until { map.gestureHandler?.routeController?.isActive == true }
        val ctrl = map.gestureHandler!!.routeController!!
        val mode = RouteController::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(ctrl) as ActionMode
        ctrl.onActionItemClicked(mode, (0 until mode.menu.size()).map { mode.menu.getItem(it) }.single { it.title == "Save" })
        shadowOf(Looper.getMainLooper()).idle()
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Along the crest", dlg.findViewById<TextView>(R.id.description_edittext).text.toString())
        dlg.findViewById<TextView>(R.id.name_edittext).text = "Crest"
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        until { db.getRouteInfo(id)!!.name == "Crest" }
        assertEquals(listOf("Crest", "Along the crest"), db.getRouteInfo(id)!!.let { listOf(it.name, it.description) })
    }

    /** Following a stored route with fixes shows the navigation panel with the next point's distance. */
    @Test
    fun followingAStoredRouteShowsTheNavigationPanel() {
        TrackingHost.device()
        val db = RouteDatabase.getInstance(app)
        val id = db.insertRoutePoints(RouteInfo("Ridge"), arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.001, 11.0)))
        val route = RouteModel(db.getRouteInfo(id)!!, BoundingBox(47.001, 11.001, 47.0, 11.0))
        route.loadGeoPoints(db.getRoutePoints(id))
        val map = map()
        map.trackingService!!.startNavRoute(route)
        TrackingHost.fix(47.0, 11.0, 0)
        fun next() = map.supportFragmentManager.findFragmentByTag("frag_nav_on_map")?.view?.findViewById<TextView>(R.id.text_view_dist_remain)
        until { next()?.text?.isNotEmpty() == true }
        assertTrue(next()!!.text.startsWith("111"))
    }

    /** on a longer route the navigation panel shows the distance to the next point and the distance left to the end apart. */
    @Test
    fun theNavigationPanelShowsTheNextPointAndTheRemainingDistance() {
        TrackingHost.device()
        val db = RouteDatabase.getInstance(app)
        val id = db.insertRoutePoints(RouteInfo("Ridge"), arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.001, 11.0), GeoPoint(47.002, 11.0)))
        val route = RouteModel(db.getRouteInfo(id)!!, BoundingBox(47.002, 11.001, 47.0, 11.0))
        route.loadGeoPoints(db.getRoutePoints(id))
        val map = map()
        map.trackingService!!.startNavRoute(route)
        TrackingHost.fix(47.0, 11.0, 0)
        fun text(viewId: Int) = map.supportFragmentManager.findFragmentByTag("frag_nav_on_map")?.view?.findViewById<TextView>(viewId)?.text?.toString()
        until { text(R.id.text_view_dist_remain)?.isNotEmpty() == true }
        assertTrue(text(R.id.text_view_next_distance)!!, text(R.id.text_view_next_distance)!!.startsWith("111"))
        assertTrue(text(R.id.text_view_dist_remain)!!, text(R.id.text_view_dist_remain)!!.startsWith("222"))
    }

    /** a stored route started as the route list and its sheet start it is followed with the fixes: the map's fields show the distance to its next point. */
    @Test
    fun aStartedRouteShowsTheDistanceToItsNextPoint() {
        TrackingHost.device()
        val id = RouteDatabase.getInstance(app).insertRoutePoints(RouteInfo("Ridge"),
            arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.002, 11.0), GeoPoint(47.004, 11.0)))
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mrkr.lng_clck", true).commit()
        val map = map()
        // a waypoint's marker opens its sheet again after the sheet closed itself (by its Details)
        val repo = WaypointRepository.getInstance(app)
        val x = map.mapView.width / 4f; val y = map.mapView.height / 4f
        val gp = map.mapView.screenToGeoPoint(x, y + 8, null)!!
        (map.getOverlayManager()!!.getOverlay(2) as WaypointLabelOverlay)
            .addWaypoint(repo.getWaypoint(repo.insertWaypointRecord(Waypoint("Hut", gp.latitude, gp.longitude, 1000L)))!!)
        fun tapHut() = SystemClock.uptimeMillis().let { t ->
            map.mapView.draw(Canvas(Bitmap.createBitmap(map.mapView.width, map.mapView.height, Bitmap.Config.ARGB_8888)))
            map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
            map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
            until { sheet(map)?.view != null }
        }
        tapHut()
        sheet(map)!!.requireView().findViewById<View>(R.id.btDetails).performClick()
        until { sheet(map) == null }
        tapHut()
        assertTrue(sheet(map) is WaypointInfoFragment)
        // a pressed point's sheet opens at its peek below the map's centre; dragged up, its Save button is on the screen
        assertTrue(map.gestureHandler!!.onSingleTap(map.mapView.width / 2f, map.mapView.height / 2f))
        until { ((sheet(map) as? FeatureInfoFragment2)?.view?.top ?: 0) > map.mapView.height / 2 }
        assertTrue(sheet(map)!!.requireView().top > map.mapView.height / 2)
        (sheet(map) as FeatureInfoFragment2).getBottomSheetBehavior()!!.state = BottomSheetBehavior.STATE_EXPANDED
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val save = sheet(map)!!.requireView().findViewById<View>(R.id.bt_save)
        val at = IntArray(2).also { save.getLocationInWindow(it) }
        assertTrue(save.height > 0 && at[1] >= 0 && at[1] + save.height <= map.window.decorView.height)
        // its sheet opens at its peek, the map above it
        map.gestureHandler!!.showRouteDetails(id)
        until { (sheet(map)?.view?.top ?: 0) > map.mapView.height / 2 }
        assertTrue(sheet(map)!!.requireView().top > map.mapView.height / 2)
        assertTrue(TrackingHelper.resumeTrackingById(map, map.trackingService!!, id))
        // the first fix, then one at the start (the next point becomes the target), then 111 m before it
        TrackingHost.fix(47.0, 11.0, 0)
        TrackingHost.fix(47.0001, 11.0, 5)
        TrackingHost.fix(47.001, 11.0, 60)
        fun texts(v: View): List<String> = (v as? TextView)?.let { listOf(it.text.toString()) }
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } } ?: emptyList()
        fun toNext() = texts(map.window.decorView).let { it.getOrNull(it.indexOf("Distance to dest") + 2) }
        until { toNext() == "111" }
        assertEquals("111", toNext())
    }

    /** The scale bar is on the map, no overlay-opacity button without an overlay; the zoom label opens the zoom slider, on its own background, and back closes it first. */
    @Test
    fun backClosesTheZoomSliderFirst() {
        val map = map()
        until { map.getOverlayManager()!!.hasOverlay(11) }
        assertTrue(map.getOverlayManager()!!.hasOverlay(11))
        assertFalse(map.findViewById<View>(R.id.btToggleOverlayOpacity).isShown)
        map.findViewById<View>(R.id.tvZoomScale).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(map.supportFragmentManager.findFragmentByTag("zscl")!!.requireView().background)
        assertTrue(map.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(map.supportFragmentManager.findFragmentByTag("zscl"))
        assertFalse(map.isFinishing)
    }

    /** The options menu's items do what their titles say: "Layers" opens the layer picker, "About" shows the version. */
    @Test
    fun layersItemOpensTheLayerPicker() {
        val map = map()
        val item = MapScreenHost.optionsMenu(map).findItem(12)
        assertEquals("Layers", item.title.toString())
        map.onOptionsItemSelected(item)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(map.supportFragmentManager.findFragmentByTag("layerToggle"))
        // "About" shows the app's version
        map.onOptionsItemSelected(MapScreenHost.optionsMenu(map).findItem(38))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Version 1.0", (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(android.R.id.message).text.toString())
    }

    /** "Show grid", then "Grid in UTM", puts a UTM grid on the map. */
    @Test
    fun gridItemsPutAUtmGridOnTheMap() {
        val map = map()
        val menu = MapScreenHost.optionsMenu(map)
        map.onOptionsItemSelected(menu.findItem(28))
        map.onOptionsItemSelected(menu.findItem(325))
        assertEquals("Grid in UTM", menu.findItem(325).title.toString())
        val grid = map.mapView.getMapOverlays().filterIsInstance<GridOverlay>().single()
        assertEquals(GridOverlay.CoordinateSystem.UTM, grid.type)
    }

    @Test
    fun waypointsAreMeasuredAsAPath() {
        val repo = WaypointRepository[app]
        val ids = listOf(GeoPoint(48.0, 11.0), GeoPoint(48.01, 11.0)).map { repo.addWaypoint("w", "", it.latitude, it.longitude, null, -1L).id }
        val map = map(view("measure_wps").putExtra("wps_ids", ids.toLongArray()))
        until { (map.getOverlayManager()!!.getOverlay(26) as PathAreaEditOverlay).points.size == 2 }
        val m = (map.getOverlayManager()!!.getOverlay(26) as PathAreaEditOverlay).measure(PathAreaEditOverlay.Measurement())
        assertEquals(1112.0, m.length, 2.0)

        // the title says the length at once
        val ctrl = map.gestureHandler!!.measureController!!
        val mode = MeasureController::class.java.getDeclaredField("actionMode").apply { isAccessible = true }.get(ctrl) as ActionMode
        assertEquals("Path" to "1.11 km", mode.title.toString() to mode.subtitle.toString())

        // measuring goes on on the map: a press adds a point, the area is stored and listed
        assertTrue(map.gestureHandler!!.onSingleTap(10f, 10f))
        fun item(title: String) = (0 until mode.menu.size()).map { mode.menu.getItem(it) }.single { it.title == title }
        ctrl.onActionItemClicked(mode, item("Area"))
        ctrl.onActionItemClicked(mode, item("Save"))
        val stored = MeasureManager.getInstance(app).loadMeasurements().first()
        assertEquals(Shape.DownloadListener.AREA, stored.type)
        assertTrue(stored.name, stored.name!!.startsWith("Area "))
        // the stored list opens by its intent, each row as high as its content
        val list = Robolectric.buildActivity(StoredMeasurementsActivity::class.java).setup().get()
        val count = MeasureManager.getInstance(app).loadMeasurements().size
        val rv = list.findViewById<RecyclerView>(R.id.recyclerView)
        until { rv.adapter?.itemCount == count }
        assertEquals(count, rv.adapter!!.itemCount)
        rv.measure(0, 0); rv.layout(0, 0, 480, 800)
        assertTrue(rv.getChildAt(0).height < 800)

        // the stored area, opened from the list, is measured again on the map with its points
        val again = map(view("measurement").putExtra("measure_info_id", stored.id))
        fun measuring() = again.getOverlayManager()!!.getOverlay(26) as PathAreaEditOverlay
        until { measuring().points.size == 3 }
        assertEquals(3 to Shape.DownloadListener.AREA, measuring().points.size to measuring().type)
        // back closes measuring, as it closes the route editor, and the map stays
        ShadowToast.reset()
        assertTrue(again.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)))
        assertNull(again.gestureHandler!!.measureController)
        assertFalse(again.getOverlayManager()!!.hasOverlay(26))
        assertNull(ShadowToast.getLatestToast())
    }

    /** Back from a map screen a list opened over the first one leaves the stores open for the first one and the list. */
    @Test
    fun backFromASecondMapScreenKeepsTheStoresOpen() {
        val repo = WaypointRepository[app]
        val id = repo.addWaypoint("w", "", 48.0, 11.0, null, -1L).id
        map()
        val second = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java,
            view("com.miberen.view.wpoints_ids").putExtra("wps_ids", longArrayOf(id))).setup()
        second.get().finish()
        second.pause().stop().destroy()
        assertEquals("w", repo.getWaypointsByIds(longArrayOf(id))!!.single().name)
    }

    @Test
    fun aSearchOnTheMapIsKeptInTheHistoryUntilDeleted() {
        val history = MiberenSearchManager.getInstance(app).apply { clear() }
        val map = map()
        fun search(term: String) {
            map.gestureHandler!!.startMainActionMode()
            (map.gestureHandler!!.mainActionMode!!.customView as SearchView).setQuery(term, true)
        }
        search("Zugspitze")
        until { (sheet(map) as? SearchResultFragment)?.view?.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true }
        assertTrue((sheet(map) as SearchResultFragment).requireView().findViewById<TextView>(R.id.tv_name).text.contains("Zugspitze"))
        // a term that finds nothing is not kept
        search("Xyzzy")
        until { ShadowToast.getTextOfLatestToast() == app.getString(R.string.no_results) }
        // a term several places match: each of them is a marker on the map
        search("Deutschland")
        val results = SearchResultsOverlay::class.java.getDeclaredField("results").apply { isAccessible = true }
        fun markers() = map.getOverlayManager()!!.getSearchResultsOverlayOrNull()?.let { results.get(it) as List<*> }?.size ?: 0
        until { markers() > 1 }
        assertTrue(markers() > 1)
        // and they are listed
        assertEquals(SearchResultFragmentActivity2::class.java.name, shadowOf(map).nextStartedActivity.component!!.className)
        // a finger on a marker opens its place's sheet and centres the map on it
        val dots = map.getOverlayManager()!!.getSearchResultsOverlayOrNull()!!
        val place = (results.get(dots) as List<*>).map { it as Place }.last { it != dots.getSelectedPlace() }
        map.mapView.draw(Canvas(Bitmap.createBitmap(map.mapView.width, map.mapView.height, Bitmap.Config.ARGB_8888)))
        val at = map.mapView.projectToScreen(place, ScreenPoint())!!
        val t = SystemClock.uptimeMillis()
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, at.x, at.y, 0))
        map.mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, at.x, at.y, 0))
        until { sheet(map) is SearchResultFragment && dots.getSelectedPlace() == place }
        assertEquals(place, dots.getSelectedPlace())
        assertEquals(place.latitude, map.mapView.getMapCenter().latitude, 1e-4)
        assertEquals(2, history.count())

        val screen = Robolectric.buildActivity(DeleteSearchHistoryEntriesActivity::class.java).setup().get()
        val entries = screen.findViewById<TextView>(R.id.tvEntries)
        until { entries.text.contains("2 search history entries") }
        assertTrue(entries.text.toString(), entries.text.contains("2 search history entries"))
        screen.findViewById<Button>(R.id.btDelete).performClick()
        until { entries.text.contains("0 search history entries") }
        assertEquals(0, history.count())
    }
}
