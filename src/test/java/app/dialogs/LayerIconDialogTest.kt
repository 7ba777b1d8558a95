/*
 * Shows the layer icon dialog for the first stored layer at a fixed point and zoom, then presses
 * save and expects a non-empty icon file named after the layer id in the thumbnails directory. It
 * then presses export and checks the zip that export writes to the cache directory. Export
 * finishes off the main thread, so the test polls until the dialog has started another activity
 * before opening the zip.
 */
package app.dialogs

import android.os.Bundle
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import app.geo.ContentUriHelper
import app.geo.PhotoHelper
import com.miberen.mapapp.R
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import waypoints.LayerRepository
import java.io.File
import java.util.zip.ZipFile

/** The layer icon dialog saves the layer's round icon at a point and exports the saved icons with the layers' names. */
@RunWith(RobolectricTestRunner::class)
class LayerIconDialogTest {

    // FileProvider keeps each authority's roots in a static cache, which would still hold an
    // earlier test's app directories
    @Before
    fun freshFileRoots() = (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()

    @Test
    fun savesIconAndExportsIcons() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Takes the first layer that listLayers returns with no selection, so at least one layer
        // must already be stored.
        val layer = LayerRepository.getInstance(act).listLayers(null, null).first()
        val dlg = LayerIconDialog().apply {
            arguments = Bundle().apply {
                putParcelable("cp", GeoPoint(55.75, 37.62))
                putInt("zoom", 5)
                putLong("tc_id", layer.id)
            }
        }
        dlg.show(act.supportFragmentManager, "icon")
        shadowOf(Looper.getMainLooper()).idle()
        dlg.requireView().findViewById<Button>(R.id.save_button).performClick()
        val icon = File(PhotoHelper.getThumbsDir(act), "layer_icon_${layer.id}")
        assertTrue(icon.length() > 0)

        dlg.requireView().findViewById<Button>(R.id.export_button).performClick()
        val zip = File(ContentUriHelper.cacheDir(act), "layericons.zip")
        // Waits at most ten seconds, idling the main looper every 20 ms, until an activity start
        // is recorded; the zip is opened afterwards either way.
        val end = System.currentTimeMillis() + 10000
        while (shadowOf(act).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        ZipFile(zip).use { z ->
            assertTrue(z.getEntry(icon.name) != null)
            val names = z.getInputStream(z.getEntry("layers.txt")).reader().readText()
            // Only the first line of layers.txt is checked, so lines for other layers may follow
            // it.
            assertEquals("${layer.id}\t${layer.name}", names.lines().first())
        }
    }
}
