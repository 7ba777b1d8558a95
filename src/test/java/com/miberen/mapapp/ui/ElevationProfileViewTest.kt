/*
 * Renders the elevation profile view that FullWidthValueView holds, with native graphics, into a
 * 600×300 bitmap. It then counts sampled pixels that are opaque and clearly bluer than red. A
 * rising 21-point track must give many such pixels and a data set with maximum 300. The same track
 * without altitudes must give none.
 */
package com.miberen.mapapp.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import com.miberen.mapapp.views.FullWidthValueView
import model.ElevationDataSet
import model.GeoPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Elevation profile: a track's points with altitudes are drawn as a filled profile; without altitudes nothing is. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ElevationProfileViewTest {

    /**
     * Returns the bluish-pixel count and the data set handed to onLoaded, or null if the callback
     * never ran.
     */
    private fun profilePixels(points: List<GeoPoint>): Pair<Int, ElevationDataSet?> {
        val act = Robolectric.buildActivity(Activity::class.java).setup().get()
        // the trip master's full-width field holds the profile as its value view
        val field = FullWidthValueView(act)
        val view = field.valueView as ElevationProfileView
        var loaded: ElevationDataSet? = null
        view.setData(points, object : ElevationDataSet.ElevationDataSetCallback {
            override fun onLoaded(dataSet: ElevationDataSet) { loaded = dataSet }
            override fun onError() {}
        })
        // Exact measure specs and a matching layout give the view its full 600×300 size before it
        // draws.
        view.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 600, 300)
        val bmp = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        var n = 0
        // Every second pixel in both directions is sampled: 300 × 150 = 45,000 samples. A sample
        // counts when alpha is above 0 and blue exceeds red by more than 0x30.
        for (x in 0 until 600 step 2) for (y in 0 until 300 step 2) {
            val c = bmp.getPixel(x, y)
            if (Color.alpha(c) > 0 && Color.blue(c) > Color.red(c) + 0x30) n++
        }
        return n to loaded
    }

    @Test
    fun trackPointsWithAltitudesDrawAProfile() {
        // Altitudes run from 100 to 300 in steps of 10, so the expected maximum is 300.
        val track = (0..20).map { GeoPoint(50.0 + it * 0.002, 7.0, (100 + it * 10).toFloat()) }
        val (pixels, ds) = profilePixels(track)
        // More than 1,000 of the 45,000 samples must be filled.
        assertTrue("profile fill drawn: $pixels", pixels > 1000)
        assertEquals(300.0, ds!!.maxElevation, 0.01)

        val flat = (0..20).map { GeoPoint(50.0 + it * 0.002, 7.0) }
        // Points built without an altitude must draw no bluish pixel.
        assertEquals(0, profilePixels(flat).first)
    }
}
