package com.miberen.mapapp.wizard

import android.content.Intent
import android.net.Uri
import com.miberen.mapapp.RestoreActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** J11: a file handed to the import switch goes to the screen its kind needs. */
@RunWith(RobolectricTestRunner::class)
class ImportSwitchTest {

    private fun forwardOf(name: String): String? {
        val f = File(RuntimeEnvironment.getApplication().cacheDir, name).apply { writeText("x") }
        val act = Robolectric.buildActivity(ImportSwitchActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.fromFile(f)).putExtra("start_from_app", true)).setup().get()
        val end = System.currentTimeMillis() + 15000
        while (shadowOf(act).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return shadowOf(act).nextStartedActivity?.component?.className
    }

    @Test
    fun eachKindOfFileGoesToItsScreen() {
        assertEquals(AddMapAssistantActivity::class.java.name, forwardOf("area.mbtiles"))
        assertEquals(ImportGeoDataActivity::class.java.name, forwardOf("walk.gpx"))
        assertEquals(RestoreActivity::class.java.name, forwardOf("all.atlbackup"))
    }
}
