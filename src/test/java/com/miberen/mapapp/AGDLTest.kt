package com.miberen.mapapp

import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** J11 rendered maps: GDAL (on the stand-in natives) starts only once its definitions are installed. */
@RunWith(RobolectricTestRunner::class)
class AGDLTest {

    @Test
    fun needsTheDefinitionsDirAndKeepsItsWmsCacheBesideIt() {
        val app = RuntimeEnvironment.getApplication()
        assertThrows(IllegalStateException::class.java) { AGDL(app) }

        val defs = File(app.filesDir, "gdal_defs").apply { mkdirs() }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("gdal_defs_dir", defs.absolutePath).commit()
        val gdal = AGDL(app)
        assertTrue(File(app.filesDir, "wmscache").isDirectory)
        // No destination: refused before any native warp.
        assertEquals(2, gdal.warp(AGDL.WarpConfig(File(defs, "map.tif"))))
    }
}
