package com.miberen.mapapp

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.geo.UndoHintHelper

/**
 * The datafields over the map (layout datafield_container, inflated from the map's ViewStub): a
 * row (portrait) or column (landscape) of value fields run by a [TrackInfoPanel]. The field set
 * follows the tracking mode ([updateMode]) with the panel's per-mode defaults ([PanelConfig]);
 * while shown, the values are refreshed every 500 ms like the trip master's.
 */
class OnMapDatafieldContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    /** The size of the container across the map ([size] px) and its number of fields. */
    class Metrics(val size: Int, val count: Int)

    companion object {
        private const val UPDATE_INTERVAL = 500L

        fun metricsFor(ctx: Context): Metrics {
            val dm = ctx.resources.displayMetrics
            val landscape = ctx.resources.getBoolean(R.bool.isLandscape)
            // A field takes about 96 dp along the container, 64 dp across it. At most 6 fields:
            // the per-mode defaults of PanelConfig give 6, and a mode switch keeps the count.
            val along = if (landscape) dm.heightPixels else dm.widthPixels
            val count = (along / (96 * dm.density)).toInt().coerceIn(1, 6)
            return Metrics((64 * dm.density).toInt(), count)
        }
    }

    /** Adds fields to and changes fields of the shown panel. */
    inner class DatafieldController(private val panel: TrackInfoPanel) {

        fun addField(id: Int) {
            val view = panel.viewFactory.createView(context, id)
            addView(view, slotParams())
            panel.registerViewId(view, id)
            panel.updateAll()
        }

        fun replaceFieldType(from: Int, to: Int) {
            panel.replaceFieldType(from, to)
        }
    }

    var datafieldController: DatafieldController? = null
        private set

    private var panel: TrackInfoPanel? = null

    private var paused = true

    private val handler = Handler(Looper.getMainLooper())

    private val updater = object : Runnable {
        override fun run() {
            panel?.updateAll()
            handler.postDelayed(this, UPDATE_INTERVAL)
        }
    }

    val shown: Boolean
        get() = visibility == View.VISIBLE

    /** Landscape puts the container at the left side, so the fields stand in a column. */
    fun setPositionInfo(position: UndoHintHelper.PopupPosition) {
        orientation = if (position == UndoHintHelper.PopupPosition.Left) VERTICAL else HORIZONTAL
    }

    fun hasVisibleDatafields(): Boolean = shown && childCount > 0

    /** Shows the fields of [mode] with values from [service]. */
    fun updateMode(ctx: Context, service: TrackingService.TrackingBinder, mode: DefaultModeKeys.Mode) {
        val current = panel
        if (current == null) {
            val p = TrackInfoPanel(ctx, LayoutInflater.from(ctx), configFor(ctx, mode, createSlots(ctx)))
            panel = p
            datafieldController = DatafieldController(p)
        } else {
            current.applyConfig(configFor(ctx, mode, current.config.views))
        }
        panel?.setService(service)
        refresh()
    }

    private fun createSlots(ctx: Context): ArrayList<View> {
        removeAllViews()
        val views = ArrayList<View>()
        repeat(metricsFor(ctx).count) {
            val slot = FrameLayout(ctx)
            addView(slot, slotParams())
            views.add(slot)
        }
        return views
    }

    private fun slotParams(): LayoutParams =
        if (orientation == VERTICAL) LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f)
        else LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)

    private fun configFor(ctx: Context, mode: DefaultModeKeys.Mode, views: ArrayList<View>): PanelConfig =
        when (mode) {
            DefaultModeKeys.Mode.Goto -> PanelConfig.DefaultFieldsGoto(ctx, views)
            DefaultModeKeys.Mode.Route -> PanelConfig.DefaultFieldsRoute(ctx, views)
            DefaultModeKeys.Mode.LocateMe -> PanelConfig.DefaultFieldsLocation(ctx, views)
            else -> PanelConfig.DefaultFieldsMain(ctx, views, "omDfRec")
        }

    fun show() {
        visibility = View.VISIBLE
        resume()
    }

    fun hide() {
        visibility = View.GONE
        stopUpdates()
    }

    /** Updates the values now and shows the fields (the map menu's "Show data fields"). */
    fun refresh() {
        panel?.updateAll()
        show()
    }

    /** Stops the updates and stores the field order; [show] or [refresh] resume them. */
    fun pause() {
        stopUpdates()
        panel?.saveFieldOrder()
    }

    private fun resume() {
        if (!paused || panel == null) return
        paused = false
        handler.post(updater)
    }

    private fun stopUpdates() {
        paused = true
        handler.removeCallbacks(updater)
    }

    override fun onDetachedFromWindow() {
        stopUpdates()
        super.onDetachedFromWindow()
    }
}
