package com.miberen.mapapp

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** J11 rendered maps: a file GDAL cannot read fails to load, and tiles warp to their Mercator bounds. */
@RunWith(RobolectricTestRunner::class)
class GdalMapLoaderTest {

    @Test
    fun unreadableFileFailsWithEmptyBoundsAndNoOptions() {
        val app = RuntimeEnvironment.getApplication()
        val defs = File(app.filesDir, "gdal_defs").apply { mkdirs() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdal_defs_dir", defs.absolutePath).commit()
        val loader = GdalMapLoader(app, AGDL(app), File(app.filesDir, "missing.tif"), null)
        assertFalse(loader.loadResult.isSuccess)
        assertTrue(loader.getBounds().isEmpty())
        assertNull(loader.getGdalOptions())
    }

    @Test
    fun tileBoundsAreMercatorLatLon() {
        val cfg = AGDL.WarpConfig("map.tif")
        WarpConfigBuilder().fillWarpConfig(cfg, 1, 0, 1, File("t.png"), null)
        assertEquals(0.0, cfg.minX, 1e-9)
        assertEquals(180.0, cfg.maxX, 1e-9)
        assertEquals(0.0, cfg.minY, 1e-9)
        assertEquals(85.0511287798, cfg.maxY, 1e-6)
        assertEquals("PNG", cfg.dstSrs)
    }
}
