/*
 * Builds the details row of WMS layer 0 through ValueViewList twice, first with a network and then
 * with the active network cleared. Each time it compares the title text and the visibility of the
 * view a. The online row must be built first, because it is the one that can fill the cache that
 * the offline row reads its title from.
 */
package app.wmslayer

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.geo.WmsCapabilitiesUrl
import com.miberen.mapapp.R
import com.miberen.mapapp.ValueViewList
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer

/** The details row of a WMS layer, online from the capabilities, offline from the cache. */
@RunWith(RobolectricTestRunner::class)
class WmsLayerDetailsTest {

    private fun showRow(activity: AppCompatActivity, capsUrl: String): View {
        val parent = LinearLayout(activity)
        ValueViewList(activity).add(WmsLayerDetails(capsUrl, "0")).createViews(parent)
        val title = parent.findViewById<TextView>(R.id.s)
        // Polls for up to 200 rounds of 25 ms, about five seconds, until the title has text; on
        // timeout the row is returned and checked as it is.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (title.text.isNotEmpty()) break
            Thread.sleep(25)
        }
        return parent
    }

    @Test
    fun showsTitleOnlineAndCachedTitleOffline() {
        StandInServer.start()
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val capsUrl = WmsCapabilitiesUrl.build("https://tiles.example/wms1/wms?", "1.1.1")

        val online = showRow(activity, capsUrl)
        assertEquals("Stand-in layer", online.findViewById<TextView>(R.id.s).text.toString())
        assertEquals(View.VISIBLE, online.findViewById<Button>(R.id.a).visibility)

        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network info, the row is expected to take its title from the cache and to
        // set the view a to GONE.
        shadowOf(cm).setActiveNetworkInfo(null)
        val offline = showRow(activity, capsUrl)
        assertEquals("Stand-in layer", offline.findViewById<TextView>(R.id.s).text.toString())
        assertEquals(View.GONE, offline.findViewById<Button>(R.id.a).visibility)
    }
}
