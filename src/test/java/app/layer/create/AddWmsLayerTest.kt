/*
 * Drives the WMS wizard activity through its steps with the single proceed button. An unsupported
 * scheme is refused with an error on the address field, an https address leads to a spinner of the
 * server's layers, and the final press stores the layer in LayerRepository. The stored layer is
 * then read back and its tile url is checked for a GetMap request on the chosen layer.
 */
package app.layer.create

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import com.miberen.mapapp.wizard.AddWMSLayerFragmentActivity2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StandInServer
import waypoints.LayerRepository

/** The WMS wizard refuses a bad address, lists the server's layers and saves the chosen one. */
@RunWith(RobolectricTestRunner::class)
class AddWmsLayerTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Idles the main looper up to 400 times with 25 ms pauses, about ten seconds, and returns
     * silently on timeout, which leaves the following assertion to fail.
     */
    private fun idleUntil(cond: () -> Boolean) {
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(25)
        }
    }

    @Test
    fun wmsLayerAddedFromServerCapabilities() {
        StandInServer.start()
        val act = Robolectric.buildActivity(AddWMSLayerFragmentActivity2::class.java).setup().get()
        // Points the sdcard.cache.root preference at the rule's temporary folder, which is deleted
        // after the test.
        PreferenceManager.getDefaultSharedPreferences(act).edit().putString("sdcard.cache.root", tmp.root.path).commit()
        shadowOf(Looper.getMainLooper()).idle()
        val url = act.findViewById<EditText>(R.id.etBaseUrl)
        val proceed = act.findViewById<Button>(R.id.btProceed)

        url.setText("ftp://tiles.example/wms")
        proceed.performClick()
        // The error is checked right after the click, so the ftp address is refused without
        // waiting for any background work.
        assertEquals(act.getString(R.string.invalidValue), url.error)

        url.setText("https://tiles.example/wms")
        proceed.performClick()
        val layers = act.findViewById<Spinner>(R.id.spinner)
        idleUntil { layers.adapter != null }
        assertEquals("Stand-in layer", layers.selectedItem)
        proceed.performClick()
        // The button's text changing to the add-layer title marks the last step, where the next
        // press saves the layer.
        idleUntil { proceed.text == act.getString(R.string.title_add_layer) }
        proceed.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val repo = LayerRepository.getInstance(act)
        val info = repo.listLayers("label=?", arrayOf("Stand-in layer")).single()
        val layer = repo.getTiledMapLayer(act, info.id)
        assertNotNull(layer)
        val tile = layer!!.getTileUrl(1, 1, 1)!!
        assertTrue(tile, tile.startsWith("https://tiles.example/wms?") && tile.contains("REQUEST=GetMap") && tile.contains("LAYERS=0&"))
        // the layer store outlives the test; later tests count the user's layers
        repo.removeLayer(info.id)
    }
}
