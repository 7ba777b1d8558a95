package com.miberen.mapapp

import androidx.preference.PreferenceManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.osgeo.proj4j.CRSFactory
import org.osgeo.proj4j.CoordinateTransformFactory
import org.osgeo.proj4j.ProjCoordinate
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** Rendered maps: GDAL (on the stand-in natives) starts only once its definitions are installed. */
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

    /** NAD27 and OSGB coordinates come from the app's projection manager through the GDAL transform. */
    @Test
    fun nad27AndOsgbComeFromTheGdalTransform() {
        val app = RuntimeEnvironment.getApplication()
        val pm = ServiceLocator.getInstance(app).getRenderer(app)
        val xy = DoubleArray(2)
        // Meades Ranch, the NAD27 origin: 39°13'26.686" N 98°32'30.506" W, in WGS 84 (NAD83) 39°13'26.712" N 98°32'31.745" W
        pm.transform(4267, -(98 + 32 / 60.0 + 31.745 / 3600), 39 + 13 / 60.0 + 26.712 / 3600, xy)
        assertArrayEquals(doubleArrayOf(-(98 + 32 / 60.0 + 30.506 / 3600), 39 + 13 / 60.0 + 26.686 / 3600), xy, 5e-5)
        // and back
        pm.transform(4267, xy[0], xy[1], xy, true)
        assertArrayEquals(doubleArrayOf(-(98 + 32 / 60.0 + 31.745 / 3600), 39 + 13 / 60.0 + 26.712 / 3600), xy, 1e-6)
        // OSGB (+datum=OSGB36): the grid reference proj4j (a Java port of PROJ) gives with that datum's
        // Airy ellipsoid and Helmert spelled out (its own +datum=OSGB36 goes astray)
        pm.transform(27700, -0.1246, 51.5007, xy)
        val crs = CRSFactory()
        val osgb = ProjCoordinate()
        CoordinateTransformFactory().createTransform(crs.createFromName("EPSG:4326"), crs.createFromParameters("osgb",
            pm.getProj4String(27700)!!.replace("+datum=OSGB36", "+ellps=airy +towgs84=446.448,-125.157,542.06,0.15,0.247,0.842,-20.489")))
            .transform(ProjCoordinate(-0.1246, 51.5007), osgb)
        assertArrayEquals(doubleArrayOf(osgb.x, osgb.y), xy, 0.05)
    }
}
