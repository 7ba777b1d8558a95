/*
 * Shows a panel over the map for changing the zoom level and, when the map supports it, a base
 * scale between 1 and 4, and lets the user restore both values from when the panel opened.
 * onCreate captures that undo state, either from the map view or from the saved Bundle.
 * onCreateView inflates and binds the views, and onActivityCreated then wires the sliders, which
 * needs both the bound views and the state. Slider moves by the user apply zoom or scale to the
 * activity and redraw the map view. When the view is destroyed, the activity's toolbar and
 * controls are put back.
 */
package com.miberen.mapapp

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.geo.UndoHintHelper
import com.miberen.mapapp.ui.SliderHelper

/**
 * Expects to be hosted by TileMapActivity, which it casts its activity to in several lifecycle
 * methods.
 */
class ZoomUndoFragment : Fragment() {

    /**
     * The zoom and scale captured when the panel first opened; a restored Bundle carries the same
     * pair over, so undo keeps pointing at the original values.
     */
    private var zoomUndo: ZoomUndoState? = null

    private var zoomSlider: SliderHelper.ProgressBinding? = null
    private var scaleSlider: SliderHelper.ProgressBinding? = null

    /**
     * The scale used as the scale slider's initial value; it is set in onCreate, which runs before
     * onActivityCreated reads it.
     */
    private var baseScale = 0f

    private lateinit var undoButton: ImageButton
    private lateinit var zoomMinTV: TextView
    private lateinit var zoomMaxTV: TextView
    private lateinit var zoomValTV: TextView
    private lateinit var zoomSB: SeekBar
    private lateinit var scaleContainer: View
    private lateinit var scaleMinTV: TextView
    private lateinit var scaleMaxTV: TextView
    private lateinit var scaleValTV: TextView
    private lateinit var scaleSB: SeekBar

    /**
     * The slider range, kept here so a recreated fragment reuses the saved range instead of
     * querying the layer again.
     */
    private var zoomMin = 0
    private var zoomMax = 0

    /**
     * Keeps the hint to a single showing per round of edits; the undo click resets it.
     */
    private var hintShown = false

    private fun showUndoHint() {
        if (hintShown) return
        UndoHintHelper.showHint(activity, undoButton)
        hintShown = true
    }

    private fun updateScaleLabel(scale: Float) {
        scaleValTV.text = "${scale}x"
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val ctx = activity as TileMapActivity
        ctx.run {
            setupToolbar()
            updateNorthUpButton()
            hideZoomButtons()
            hideMapControls()
        }

        val mv = ctx.mapView

        // With no tiled layer, both bounds become 0, which gives a one-value zoom range.
        if (null == savedInstanceState) {
            val layer = mv.tiledMapLayer
            zoomMin = layer?.minZoomLevel ?: 0
            zoomMax = layer?.maxZoomLevel ?: 0
        } else {
            zoomMin = savedInstanceState.getInt(BKEY_ZOOM_MIN)
            zoomMax = savedInstanceState.getInt(BKEY_ZOOM_MAX)
        }

        val currentZoom = mv.zoomLevel
        zoomSlider = SliderHelper.attach(
            sb = zoomSB,
            minValue = zoomMin.toFloat(),
            maxValue = zoomMax.toFloat(),
            step = 1f,
            initialValue = currentZoom.toFloat()
        )
        zoomSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic changes are ignored, so only user drags change the map.
                if (!fromUser) return
                zoomSlider?.let { binding ->
                    val rounded = binding.value.toInt()
                    // Levels below uniqueTileZoomLevel are not applied: the label and the map stay
                    // unchanged while the thumb still moves.
                    if (rounded >= mv.uniqueTileZoomLevel) {
                        zoomValTV.text = rounded.toString()
                        ctx.setZoomLevel(rounded)
                        mv.invalidate()
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) { showUndoHint() }
        })

        zoomMinTV.text = zoomMin.toString()
        zoomMaxTV.text = zoomMax.toString()
        zoomValTV.text = mv.zoomLevel.toString()

        val scaleEnabled = mv.isScaleAvailable
        // The scale section is hidden entirely, not just disabled, when the map view has no scale
        // support.
        scaleContainer.visibility = if (scaleEnabled) View.VISIBLE else View.GONE
        if (scaleEnabled) {
            // These fixed labels match the 1 to 4 range passed to attach below.
            scaleMinTV.text = "1.0"
            scaleMaxTV.text = "4.0"
            updateScaleLabel(baseScale)
            scaleSlider = SliderHelper.attach(
                sb = scaleSB,
                minValue = 1f,
                maxValue = 4f,
                step = .1f,
                initialValue = baseScale
            )
            scaleSB.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    if (!fromUser) return
                    scaleSlider?.let { binding ->
                        val value = binding.value
                        updateScaleLabel(value)
                        ctx.applyBaseScale(value)
                        mv.invalidate()
                    }
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) {}
                override fun onStopTrackingTouch(seekBar: SeekBar) { showUndoHint() }
            })
        }

        // Updates the labels and the activity directly rather than through the slider listeners,
        // which act only on user changes. Scale sliders are touched only when scaleEnabled,
        // because scaleSlider stays null otherwise.
        undoButton.setOnClickListener {
            zoomUndo?.let { undo ->
                zoomSlider!!.setValue(undo.zoom.toFloat())
                zoomValTV.text = undo.zoom.toString()
                if (scaleEnabled) {
                    scaleSlider!!.setValue(undo.scale)
                    updateScaleLabel(undo.scale)
                }
                ctx.setZoomLevel(undo.zoom)
                if (scaleEnabled) ctx.applyBaseScale(undo.scale)
                // Hides the hint and clears hintShown so the next drag can show it again.
                UndoHintHelper.hideHint(activity, undoButton)
                hintShown = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (null == savedInstanceState) {
            // Reads from the map view as it is at this point, so undo returns to the state from
            // before any change made in this panel.
            val mv = (activity as TileMapActivity?)!!.mapView
            zoomUndo = ZoomUndoState(mv.zoomLevel, mv.baseScale)
            baseScale = mv.baseScale
        } else {
            val zoom = savedInstanceState.getInt(BKEY_UNDO_ZOOM_LEVEL)
            val scale = savedInstanceState.getFloat(BKEY_UNDO_SCALE)
            zoomUndo = ZoomUndoState(zoom, scale)
            baseScale = savedInstanceState.getFloat(BKEY_SCALE)
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {

        val frameLayout = inflater.inflate(R.layout.fragment_zoomundo, container, false)

        zoomMinTV = frameLayout.findViewById(R.id.zoomui_zoom_min_tv)
        zoomMaxTV = frameLayout.findViewById(R.id.zoomui_zoom_max_tv)
        zoomValTV = frameLayout.findViewById(R.id.zoomui_zoom_val_tv)
        zoomSB = frameLayout.findViewById(R.id.zoomui_seekbar)
        scaleContainer = frameLayout.findViewById<View>(R.id.zoomui_scale_slider_container)
        scaleMinTV = frameLayout.findViewById(R.id.zoomui_scale_min_tv)
        scaleMaxTV = frameLayout.findViewById(R.id.zoomui_scale_max_tv)
        scaleValTV = frameLayout.findViewById(R.id.zoomui_scale_val_tv)
        scaleSB = frameLayout.findViewById(R.id.zoomui_scale_seekbar)
        // Removing the fragment leads to onDestroyView, which restores the activity controls.
        frameLayout.findViewById<ImageButton>(R.id.ib_close).setOnClickListener {
            parentFragmentManager.beginTransaction().remove(this).commit()
        }
        undoButton = frameLayout.findViewById(R.id.ib_undo)

        val spacing = resources.getDimensionPixelSize(R.dimen.fragment_margin)
        val parentLP = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT)
        // There is no bottom margin, so the panel sits flush against whatever is below it.
        parentLP.setMargins(spacing, spacing, spacing, 0)
        frameLayout.layoutParams = parentLP

        // viewCreated is a companion field, so it is shared by all instances and reflects
        // whichever view was created or destroyed last.
        viewCreated = true
        return frameLayout
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewCreated = false
        val ctx = activity as TileMapActivity
        // Reverses the toolbar and control changes made in onActivityCreated.
        ctx.restoreToolbar()
        ctx.showZoomButtons()
        ctx.updateNorthUpButton2()
        ctx.hideDatafield()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        zoomUndo?.let {
            outState.putInt(BKEY_UNDO_ZOOM_LEVEL, it.zoom)
            outState.putFloat(BKEY_UNDO_SCALE, it.scale)
            // Saves the live slider value when there is one, so a recreated panel starts where the
            // user left it; otherwise the starting scale is saved.
            outState.putFloat(BKEY_SCALE, scaleSlider?.value ?: baseScale)
        }
        // Saved for every instance, including one with no undo state, so the slider range survives
        // recreation.
        outState.putInt(BKEY_ZOOM_MIN, zoomMin)
        outState.putInt(BKEY_ZOOM_MAX, zoomMax)
    }

    private class ZoomUndoState(
            internal val zoom: Int,
            internal val scale: Float
    )

    companion object {
        private const val BKEY_UNDO_ZOOM_LEVEL = "bkey.zoomundo.zoom"
        private const val BKEY_UNDO_SCALE = "bkey.zoomundo.scale"
        private const val BKEY_SCALE = "bkey.scale"
        private const val BKEY_ZOOM_MIN = "zoom_min"
        private const val BKEY_ZOOM_MAX = "zoom_max"

        /**
         * Global flag that other code can query through isViewCreated without holding a reference
         * to the fragment.
         */
        private var viewCreated = false
        fun isViewCreated() = viewCreated
    }
}
