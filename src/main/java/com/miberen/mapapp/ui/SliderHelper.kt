/*
 * Maps float values onto a SeekBar's integer progress in fixed steps from a minimum. attach sets
 * the bar's size and returns a ProgressBinding that converts in both directions. The two
 * standalone functions use a 0–100 scale instead.
 */
package com.miberen.mapapp.ui

import android.widget.SeekBar
import kotlin.math.roundToInt

object SliderHelper {

    fun attach(sb: SeekBar, minValue: Float, maxValue: Float, step: Float, initialValue: Float): ProgressBinding {
        // For example, min 0, max 10 and step 0.5 give max 20; toInt drops a partial last step.
        sb.max = ((maxValue - minValue) / step).toInt()
        return ProgressBinding(sb, step, minValue, initialValue).apply {
            sb.progress = valueToProgress(initialValue)
        }
    }

    fun progressToValue(progress: Int, minValue: Float, maxValue: Float): Float {
        return (progress.toFloat() / 100) * (maxValue - minValue) + minValue
    }

    fun valueToProgress(value: Float, minValue: Float, maxValue: Float): Int {
        return (((value - minValue) / (maxValue - minValue)) * 100.0).roundToInt()
    }

    class ProgressBinding(
        private val sb: SeekBar,
        step: Float,
        private val minValue: Float,
        private val initValue: Float
    ) {
        private val progressToValueFactor = 1 / step

        private fun progressToValue(progress: Int) = (progress.toFloat() / progressToValueFactor) + minValue

        val value: Float
            get() = progressToValue(sb.progress)

        /**
         * For example, with min 0 and step 0.5, the value 3.2 gives 6.4, which rounds to progress
         * 6.
         */
        fun valueToProgress(value: Float): Int = ((value - minValue) * progressToValueFactor).roundToInt()

        fun setValue(v: Float) {
            sb.progress = valueToProgress(v)
        }

    }
}
