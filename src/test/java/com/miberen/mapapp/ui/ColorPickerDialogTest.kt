/*
 * Shows the colour picker dialog with the route palette over a bare FragmentActivity. A plain
 * Fragment implementing ColorSelectListener is set as its target. The palette is laid out as one
 * row of eight 48 dp cells, and a single ACTION_UP in the third cell must deliver that palette
 * entry to the target and dismiss the dialog.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import colorpicker.ColorSelectListener
import com.miberen.mapapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

/** Route style: the colour tapped in the palette reaches the preference screen and the picker closes. */
@RunWith(RobolectricTestRunner::class)
class ColorPickerDialogTest {

    /**
     * Keeps the last colour passed to onColorSelected; it stays null if the dialog never calls
     * back.
     */
    class Target : Fragment(), ColorSelectListener {
        var picked: Int? = null
        override fun onColorSelected(color: Int) {
            picked = color
        }
    }

    @Test
    fun tappedColourGoesToTheTargetAndTheDialogCloses() {
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val target = Target()
        // commitNow attaches the target at once, so it is a live fragment when the dialog takes it
        // as target.
        act.supportFragmentManager.beginTransaction().add(target, "t").commitNow()
        val dlg = ColorPickerDialog().apply {
            arguments = Bundle().apply { putInt("colorpalette", R.array.routeColorPalette) }
            setTargetFragment(target, 0)
        }
        dlg.show(act.supportFragmentManager, "cp")
        shadowOf(Looper.getMainLooper()).idle()

        val palette = dlg.requireView().findViewById<ColorPaletteView>(R.id.colorPalette)
        // One cell is 48 dp in pixels. At density 1 that is 48 px, so the row is 384 px wide and
        // 48 px high.
        val cell = 48 * act.resources.displayMetrics.density
        palette.layout(0, 0, (8 * cell).toInt(), cell.toInt())
        val t = SystemClock.uptimeMillis()
        // x = 2.5 cells (120 px at density 1) is the middle of cell index 2. Only an up event is
        // sent.
        palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 2.5f * cell, 0.5f * cell, 0))
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(act.resources.getIntArray(R.array.routeColorPalette)[2], target.picked)
        // A dismissed dialog leaves no fragment under its tag "cp".
        assertNull(act.supportFragmentManager.findFragmentByTag("cp"))
    }
}
