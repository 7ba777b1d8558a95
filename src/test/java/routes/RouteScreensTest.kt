package routes

import android.os.Bundle
import android.os.Looper
import android.widget.TextView
import com.miberen.mapapp.R
import com.miberen.mapapp.P2PRouteDetailsFragmentActivity
import com.miberen.mapapp.lists.RouteListActivity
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
import waypoints.RouteDatabase

/** J24: the route list shows the stored routes; a tap opens the route's details screen, a copy
 * comes back reversed. */
@RunWith(RobolectricTestRunner::class)
class RouteScreensTest {

    @After
    fun close() = RouteDatabase.close()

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
        until { (rv.adapter?.itemCount ?: 0) > 0 }
        assertEquals(1, rv.adapter!!.itemCount)
        rv.measure(0, 0); rv.layout(0, 0, 480, 800)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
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
        assertEquals(listOf(47.01, 47.0), db.getRoutePoints(db.queryRouteInfos(null, null, null, null)
            .single { it.name == "Ridge (Reversed)" }.id).map { it.latitude })
    }
}
