package com.miberen.mapapp

import android.content.Intent
import android.graphics.BitmapFactory
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import app.dialogs.SingleChoiceDialog
import app.geo.ContentUriHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * J6, from the options menu: the map saved as PNG is a picture of the map view, then offered to view or share (choice
 * 0 opens a viewer for it); printing hands the map to the PrintManager under the app's job name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [MapExportTest.PrintJobs::class])
class MapExportTest {

    /** Notes the jobs given to the PrintManager (the device has no print service). */
    @Implements(PrintManager::class)
    class PrintJobs {
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += name
            return null
        }

        companion object {
            val jobs = mutableListOf<String>()
        }
    }

    @Before
    fun device() = MapScreenHost.offlineDevice()

    /** Picks the options menu's item [id], titled [title], as a user does. */
    private fun select(map: BaseMapActivity, id: Int, title: String) {
        val item = MapScreenHost.optionsMenu(map).findItem(id)
        assertEquals(title, item.title.toString())
        map.onOptionsItemSelected(item)
    }

    @Test
    fun savedPngShowsTheMapAndIsOfferedToViewOrShare() {
        val map = MapScreenHost.startMap().get()
        val file = ContentUriHelper.getFile(map, "print.png")
        select(map, 47, "Save map as PNG")
        assertTrue(MapScreenHost.await { map.supportFragmentManager.fragments.any { it is SingleChoiceDialog } })
        val png = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertNotNull(png)
        assertEquals(map.mapView.width, png.width)
        assertEquals(map.mapView.height, png.height)
        assertEquals(MapScreenHost.EMPTY, png.getPixel(png.width / 2, png.height / 2))

        map.onChoiceSelected(323, 0, null)
        val chooser = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", view.type)
    }

    @Test
    fun printHandsTheMapToThePrintManager() {
        PrintJobs.jobs.clear()
        val map = MapScreenHost.startMap().get()
        select(map, 48, "Print map")
        assertTrue(MapScreenHost.await { PrintJobs.jobs.isNotEmpty() })
        assertEquals(listOf(map.getString(R.string.printJobName)), PrintJobs.jobs)
    }
}
