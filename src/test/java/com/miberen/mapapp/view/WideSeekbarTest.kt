/*
 * Tests the WideSeekbar's value mappers against its inner SeekBar (child 1) and its label (child
 * 0's child 1). A linear mapper turns a value into a bar position, and a bar move into a value for
 * its listener. A percent mapper rounds a preset value. A list mapper sizes the bar to its items
 * and follows the selected item in the label.
 */
package com.miberen.mapapp.view

import android.widget.LinearLayout
import android.widget.SeekBar
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WideSeekbarTest {

    @Test
    fun mapsBarPositionsToValuesAndTellsOnlyBarChanges() {
        val bar = WideSeekbar(RuntimeEnvironment.getApplication(), null)
        val seekBar = bar.getChildAt(1) as SeekBar
        val seen = ArrayList<Float>()
        val mapper = WideSeekbar.LinearValueMapper(1f, 8f)
        mapper.listener = object : WideSeekbar.ValueChangeListener<Float> {
            override fun onValueChanged(value: Float, fromUser: Boolean) {
                seen.add(value)
            }
        }
        bar.valueMapper = mapper
        // For 1..8, 4.5 lies at (4.5 − 1) / (8 − 1) = 0.5 of the range, so the progress is 50.
        mapper.currentValue = 4.5f
        assertEquals(50, seekBar.progress)
        seekBar.progress = 100
        // Only the bar move reaches the listener; setting currentValue in code adds nothing to
        // seen.
        assertEquals(listOf(8f), seen)

        val percent = WideSeekbar.PercentValueMapper()
        bar.setValueMapper(percent)
        percent.setPreset(55.4f)
        // 55.4 becomes progress 55, and reading it back gives 55, not 55.4.
        assertEquals(55, seekBar.progress)
        assertEquals(55f, percent.currentValue)

        val sizes = WideSeekbar.ListValueMapper(listOf("S", "M", "L"), "M")
        bar.valueMapper = sizes
        // Three items give positions 0 to 2.
        assertEquals(2, seekBar.max)
        seekBar.progress = 2
        assertEquals(2, sizes.selectedIndex)
        assertEquals("L", sizes.currentValue)
        // Moving to index 2 also updates the label text to "L".
        assertEquals("L", ((bar.getChildAt(0) as LinearLayout).getChildAt(1) as android.widget.TextView).text)
    }
}
