/*
 * Robolectric tests that drive the route screens through their activities, fragments and dialogs,
 * then check the outcome in the RouteDatabase singleton that the screens share with the test. The
 * screens load their data asynchronously, so the until helper pumps the main looper between
 * checks. The first test is one sequence: the reversed copy it adds is the second row that the
 * older list later shows.
 */
package routes

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.view.ActionMode
import com.miberen.mapapp.AbstractFolderSupportingItemSelectListFragment
import com.miberen.mapapp.P2PRouteListFragmentActivity
import com.miberen.mapapp.R
import com.miberen.mapapp.RouteListFragment
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.lists.RouteListActivity
import com.miberen.mapapp.route.CalcRouteFragmentActivity
import com.miberen.mapapp.wizard.ImportGeoDataActivity
import model.GeoPoint
import model.RouteInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import waypoints.RouteDatabase
import java.io.File

/** The route list shows the stored routes; a tap opens the route's details screen, a copy
 * comes back reversed, the older list renames it; a GPX file's routes come in through the
 * geo-data import. The A->B planner opens with its two points. */
@RunWith(RobolectricTestRunner::class)
class RouteScreensTest {

    @After
    fun close() = RouteDatabase.close()

    /**
     * Polls what for up to 10 s, running the main looper's queued tasks and sleeping 20 ms each
     * round; on timeout it returns silently, so the next assertion is what fails.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!what() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
    }

    @Test
    fun theListOpensARoutesDetails() {
        val ctx = RuntimeEnvironment.getApplication()
        val db = RouteDatabase.getInstance(ctx)
        val id = db.insertRoutePoints(RouteInfo("Ridge"), arrayListOf(GeoPoint(47.0, 11.0), GeoPoint(47.01, 11.0)))
        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        val rv = list.getRecyclerView()
        // The list fills asynchronously; the exact count of 1 relies on the store holding only the
        // route inserted above.
        until { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, rv.adapter!!.itemCount)
        // Measuring and laying out at 480x800 creates the view holders, so
        // findViewHolderForAdapterPosition(0) is not null.
        rv.measure(0, 0); rv.layout(0, 0, 480, 800)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The click only records the intent, so the details activity is built from that intent
        // next and gets the list's extras.
        val open = shadowOf(list).nextStartedActivity
        assertEquals(P2PRouteDetailsFragmentActivity::class.java.name, open.component!!.className)

        val details = Robolectric.buildActivity(P2PRouteDetailsFragmentActivity::class.java, open).setup().get()
        until { details.findViewById<TextView>(R.id.tv_name)?.text?.isNotEmpty() == true }
        assertEquals("Ridge", details.findViewById<TextView>(R.id.tv_name).text.toString())
        // the preview map shows the route once it is loaded
        until { details.findViewById<TextView>(R.id.tv_end_coord)?.text?.isNotEmpty() == true }
        assertTrue(details.findViewById<TextView>(R.id.tv_end_coord).text.isNotEmpty())

        // the copy dialog's answer with "reversed" checked adds the reversed copy to the list
        list.onCheckResult(0, true, Bundle().apply { putLong("routeId", id) })
        until { rv.adapter!!.itemCount == 2 }
        // The copy holds the latitudes 47.0, 47.01 as 47.01, 47.0. Four nulls list every route,
        // and single fails if the copy's name is missing or repeated.
        assertEquals(listOf(47.01, 47.0), db.getRoutePoints(db.queryRouteInfos(null, null, null, null)
            .single { it.name == "Ridge (Reversed)" }.id).map { it.latitude })

        // the older list: "Select several", a long press on the route, its action mode's Rename asks for the new name
        val older = Robolectric.buildActivity(P2PRouteListFragmentActivity::class.java).setup().get()
        val frag = older.supportFragmentManager.fragments.filterIsInstance<RouteListFragment>().single()
        val lv = frag.listView()
        until { (lv.adapter?.count ?: 0) == 2 }
        // The order of the two rows is not assumed, so the route's row is found by its id.
        val pos = (0 until 2).single { (lv.adapter.getItem(it) as RouteInfo).id == id }
        frag.onOptionsItemSelected(RoboMenuItem(133))
        frag.onItemLongClick(lv, lv.adapter.getView(pos, null, lv), pos, id)
        // The field is not public, so it is read by reflection; the cast fails if item 133 and the
        // long press started no action mode.
        val mode = AbstractFolderSupportingItemSelectListFragment::class.java.getDeclaredField("actionMode")
            .apply { isAccessible = true }.get(frag) as ActionMode
        frag.getActionModeCallback().onActionItemClicked(mode, mode.menu.findItem(201))
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog shows via the main looper, hence the idle before reading it.
        val dlg = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Ridge", dlg.findViewById<EditText>(R.id.et_name).text.toString())
        dlg.findViewById<EditText>(R.id.et_name).setText("Crest")
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Crest", db.getRouteInfo(id)!!.name)
    }

    @Test
    fun aNewFolderLandsInTheOpenFolder() {
        val list = Robolectric.buildActivity(RouteListActivity::class.java).setup().get()
        val rv = list.getRecyclerView()
        // Opens the dialog from options item 120, types the name and confirms without waiting, so
        // each call is followed by a poll.
        fun newFolder(name: String) {
            list.onOptionsItemSelected(RoboMenuItem(120))
            shadowOf(Looper.getMainLooper()).idle()
            val dlg = ShadowDialog.getLatestDialog() as AlertDialog
            dlg.findViewById<EditText>(R.id.et_name).setText(name)
            dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        newFolder("Tours")
        until { rv.adapter?.itemCount == 1 }
        rv.measure(0, 0); rv.layout(0, 0, 480, 800)
        // Clicking the folder row opens it in place: the title becomes its name and the list shows
        // its empty content.
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        until { list.title == "Tours" && rv.adapter?.itemCount == 0 }
        newFolder("Alps")
        until { rv.adapter?.itemCount == 1 }
        // Alps was made while Tours was open; the title is unchanged and Tours shows one row, so
        // the folder went into Tours.
        assertEquals("Tours", list.title)
        assertEquals(1, rv.adapter!!.itemCount)
    }

    @Test
    fun aGpxFilesRouteComesInThroughTheImport() {
        val ctx = RuntimeEnvironment.getApplication()
        val gpx = File(ctx.cacheDir, "Pass.gpx").apply {
            // One track, walked, and two routes: Pass with three points, the first named Hut, and
            // Col with two.
            writeText("""<gpx version="1.1"><trk><name>walked</name><trkseg><trkpt lat="1.0" lon="1.0"/>
                <trkpt lat="1.1" lon="1.0"/></trkseg></trk><rte><name>Pass</name><rtept lat="47.0" lon="11.0"><name>Hut</name></rtept>
                <rtept lat="47.1" lon="11.1"/><rtept lat="47.2" lon="11.0"/></rte>
                <rte><name>Col</name><rtept lat="46.0" lon="10.0"/><rtept lat="46.1" lon="10.0"/></rte></gpx>""")
        }
        Robolectric.buildActivity(ImportGeoDataActivity::class.java, Intent().setData(Uri.fromFile(gpx))).setup()
        val db = RouteDatabase.getInstance(ctx)
        // The import finishes after setup returns, so the test polls for Col, the file's second
        // route.
        until { db.queryRouteInfos(null, null, null, null).any { it.name == "Col" } }
        // the routes (rte), not the track, are the file's routes, each under its own name with its points' names
        val routes = db.queryRouteInfos(null, null, null, null).associateBy { it.name }
        assertEquals(setOf("Pass", "Col"), routes.keys)
        val pass = db.getRoutePoints(routes.getValue("Pass").id)
        assertEquals(listOf(47.0, 47.1, 47.2), pass.map { it.latitude })
        // An rtept name is stored as the point's "label"; unnamed points give null.
        assertEquals(listOf("Hut", null, null), pass.map { it.getStringAttribute("label") })
        assertEquals(listOf(46.0, 46.1), db.getRoutePoints(routes.getValue("Col").id).map { it.latitude })
    }

    @Test
    fun thePlannerOpensWithItsPoints() {
        val intent = Intent(RuntimeEnvironment.getApplication(), CalcRouteFragmentActivity::class.java)
            .putExtra("start.gp", GeoPoint(47.0, 11.0).apply { setExtra("name", "Hut") })
            .putExtra("end.gp", GeoPoint(47.1, 11.1).apply { setExtra("name", "Summit") })
        val planner = Robolectric.buildActivity(CalcRouteFragmentActivity::class.java, intent).setup().get()
        // Each point's "name" extra is the text shown for it.
        assertEquals("Hut", planner.findViewById<TextView>(R.id.tv_start).text.toString())
        assertEquals("Summit", planner.findViewById<TextView>(R.id.tv_end).text.toString())
    }
}
