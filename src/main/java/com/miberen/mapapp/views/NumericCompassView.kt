/*
 * Shows the heading as formatted degrees text. It registers with UnitLabels when attached outside
 * edit mode and unregisters on detach. Every heading goes into an eight-sample
 * RunningHeadingAverage, and the text is refreshed at most once per 500 ms. Accuracy changes
 * recolour the value text.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import androidx.core.content.ContextCompat
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.RunningHeadingAverage
import app.geo.UnitLabels
import com.miberen.mapapp.R

/**
 * Numeric compass view.
 */
class NumericCompassView @JvmOverloads constructor(ctx: Context, attrs: AttributeSet?)
    : BaseValueView(ctx, attrs, true), UnitLabels.HeadingListener {

    private val orientationSensor = UnitLabels(ctx)
    private val formatState = DistanceFormatter()

    /**
     * Starting at -1 lets the first heading pass the 500 ms check.
     */
    private var lastUpdateMillis: Long = -1
    private val accuracyFilter = RunningHeadingAverage(8)

    init {
        (bottomLeftIconView as ImageView?)?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass))
    }

    override fun onHeadingChanged(heading: Float, accuracy: Int) {
        // Every reading feeds the average, even those that skip the display update, so the shown
        // value reflects all recent samples.
        val averaged = accuracyFilter.addAngle(heading)
        val now = System.currentTimeMillis()

        if (now - lastUpdateMillis > 500) {
            val degrees = DistanceUnits.formatAngle(averaged, formatState)
            setValue(degrees)
            lastUpdateMillis = now
        }
    }

    override fun onAccuracyChanged(sensor: Int) {
        setValueTextColorForAccuracy(sensor)
    }


    override fun onAttachedToWindow() {
        if (!isInEditMode) {
            val state = orientationSensor.register(this)
            // Without a sensor, a fixed message replaces the value.
            if (state == UnitLabels.SensorState.NO_SENSOR)  setValue("No Sensor!")

            super.onAttachedToWindow()
        }
    }

    override fun onDetachedFromWindow() {
        orientationSensor.unregister(this)
        super.onDetachedFromWindow()
    }
}
