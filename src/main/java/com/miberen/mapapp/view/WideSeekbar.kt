package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A label with the current value above a full-width seek bar. A [RangeValueMapper] turns the bar
 * position into the value its listener receives.
 */
class WideSeekbar(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    interface ValueChangeListener<T> {
        fun onValueChanged(value: T, fromUser: Boolean)
    }

    /**
     * Maps the bar position 0..[steps] to a value. Values set from code move the bar without
     * calling the listener.
     */
    abstract class RangeValueMapper<T>(val steps: Int) {

        @set:JvmName("listener")
        var listener: ValueChangeListener<T>? = null

        var progress = 0
            private set

        internal var seekbar: WideSeekbar? = null

        fun setListener(listener: ValueChangeListener<T>?) {
            this.listener = listener
        }

        abstract fun valueAt(progress: Int): T

        abstract fun progressOf(value: T): Int

        open fun format(value: T): String = value.toString()

        var currentValue: T
            get() = valueAt(progress)
            set(value) {
                progress = progressOf(value).coerceIn(0, steps)
                seekbar?.showProgress()
            }

        internal fun onProgressChanged(progress: Int, fromUser: Boolean) {
            this.progress = progress
            listener?.onValueChanged(currentValue, fromUser)
        }
    }

    /** 0..100 percent in whole steps. */
    class PercentValueMapper : RangeValueMapper<Float>(100) {

        override fun valueAt(progress: Int) = progress.toFloat()

        override fun progressOf(value: Float) = value.roundToInt()

        override fun format(value: Float) = "${value.roundToInt()} %"

        fun setPreset(value: Float) {
            currentValue = value
        }
    }

    /** [min]..[max] in 100 even steps. */
    class LinearValueMapper(private val min: Float, private val max: Float) : RangeValueMapper<Float>(100) {

        init {
            currentValue = min
        }

        override fun valueAt(progress: Int) = min + (max - min) * progress / steps

        override fun progressOf(value: Float) = ((value - min) / (max - min) * steps).roundToInt()

        override fun format(value: Float) = String.format(Locale.getDefault(), "%.1f", value)
    }

    /** One step per entry of [values], starting at [initial]. */
    class ListValueMapper(private val values: List<String>, initial: String) : RangeValueMapper<String>(values.size - 1) {

        init {
            currentValue = initial
        }

        val selectedIndex: Int
            get() = progress

        override fun valueAt(progress: Int) = values[progress]

        override fun progressOf(value: String) = values.indexOf(value)
    }

    private val labelView = TextView(ctx)
    private val valueView = TextView(ctx)
    private val seekBar = SeekBar(ctx)
    private var syncing = false

    var valueMapper: RangeValueMapper<*>? = null
        @JvmName("valueMapper")
        set(mapper) {
            field?.seekbar = null
            field = mapper
            if (mapper != null) {
                mapper.seekbar = this
                seekBar.max = mapper.steps
                showProgress()
            }
        }

    init {
        orientation = VERTICAL
        val row = LinearLayout(ctx)
        row.addView(labelView, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        row.addView(valueView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(seekBar, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // The layout's android:text is the label.
        ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text)).apply { labelView.text = getText(0); recycle() }
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                val mapper = valueMapper ?: return
                if (!syncing) {
                    mapper.onProgressChanged(progress, fromUser)
                }
                showValue(mapper)
            }

            override fun onStartTrackingTouch(bar: SeekBar) {}

            override fun onStopTrackingTouch(bar: SeekBar) {}
        })
    }

    fun setValueMapper(mapper: RangeValueMapper<*>) {
        valueMapper = mapper
    }

    fun setLabel(label: CharSequence?) {
        labelView.text = label
    }

    internal fun showProgress() {
        val mapper = valueMapper ?: return
        syncing = true
        seekBar.progress = mapper.progress
        syncing = false
        showValue(mapper)
    }

    private fun <T> showValue(mapper: RangeValueMapper<T>) {
        valueView.text = mapper.format(mapper.currentValue)
    }
}
