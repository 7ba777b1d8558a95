package com.miberen.mapapp.views

import android.content.Context
import android.graphics.Color
import android.hardware.SensorManager
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import app.geo.DistanceFormatter
import kotlin.math.floor
import kotlin.math.min

/**
 * Data-field container: a label (android:text) and a unit on top, the value view filling the rest,
 * an optional icon view over its bottom-left corner. Subclasses choose the value and icon views;
 * children from a layout (the field's buttons) lie over them where their layout_gravity puts them.
 */
open class BaseValueView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet?,
    setCompoundDrawablePaddings: Boolean,
    compoundDrawables: Boolean = true
) : FrameLayout(ctx, attrs), Copyable {

    val valueColor: Int = TextView(ctx).currentTextColor

    // label, unit and a bottom-left text are small beside the value, so a field's row fits them
    val labelView: TextView = TextView(ctx).apply { textSize = 10f }

    val unitView: TextView? = AppCompatTextView(ctx).apply { textSize = 10f }

    val valueView: View

    private val iconView: View?

    private val top = LinearLayout(ctx)

    open val bottomLeftIconView: View?
        get() = iconView

    init {
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.text))
        labelView.text = a.getText(0)
        a.recycle()

        val column = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }
        top.addView(labelView)
        top.addView(unitView, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1f))
        // the unit keeps to one line and shrinks to fit it (a coordinate system's name under the label)
        unitView?.apply { gravity = Gravity.END; maxLines = 1; includeFontPadding = false }
        column.addView(top, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        valueView = createValueView(ctx, attrs)
        column.addView(valueView, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(column, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        iconView = if (compoundDrawables) createIconView(ctx, attrs, 0) else null
        iconView?.let { icon ->
            addView(icon, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.START))
        }

        if (setCompoundDrawablePaddings) {
            val pad = (4 * resources.displayMetrics.density).toInt()
            setPadding(pad, pad, pad, pad)
        }
    }

    /** A unit that does not fit beside the label (a coordinate system's name) goes on a line of its own under it. */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val room = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        val wide = labelView.paint.measureText("${labelView.text} ${unitView?.text ?: ""}") > room
        top.orientation = if (wide) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
        // each unit has the label's size, or the one that fits its own text on its line
        unitView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelView.textSize * min(1f, room / labelView.paint.measureText("${unitView.text}")))
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Under the unit's line the value's last line comes down between the bottom-left text and the options button:
        // the value is narrowed, and so sized down, until its widest line (as at its full size) fits between them.
        val value = valueView as? AdjustingTextView ?: return
        var fit = room
        if (wide && room > 0) {
            val full = TextPaint(value.paint).apply { textSize = (room / value.typicalTextLength).toFloat() }
            val lines = StaticLayout(value.text, full, room, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false)
            val em = (0 until lines.lineCount).maxOf { lines.getLineWidth(it) } / full.textSize
            fit = min(room, (value.typicalTextLength * floor((room - 2 * (iconView?.measuredWidth ?: 0)) / em)).toInt())
        }
        val lp = value.layoutParams as MarginLayoutParams
        if (lp.leftMargin != (room - fit) / 2) {
            lp.setMargins((room - fit) / 2, 0, (room - fit) / 2, 0)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    /** The bottom-left icon; an image unless a subclass says otherwise. */
    protected open fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): View? {
        return createImageIconView(context, attrs, defStyleAttr)
    }

    /** The value: a text that sizes itself to the view width. */
    protected open fun createValueView(context: Context, attrs: AttributeSet?): View {
        return AdjustingTextView(context, null).apply {
            gravity = Gravity.CENTER
            setTextColor(valueColor)
        }
    }

    protected fun createImageIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): ImageView {
        return ImageView(context)
    }

    protected fun createTextIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): TextView {
        return TextView(context).apply { textSize = 10f }
    }

    /** Takes over label, unit and a text value of another container. */
    override fun copyStateFrom(src: View) {
        if (src is BaseValueView) {
            labelView.text = src.labelView.text
            unitView?.text = src.unitView?.text
            val from = src.valueView
            val to = valueView
            if (from is TextView && to is TextView) to.text = from.text
        }
    }

    fun setValue(value: CharSequence?) {
        (valueView as? TextView)?.text = value
    }

    /** Shows the number of [value] here and its unit in the unit view. */
    fun setValue(value: DistanceFormatter?) {
        if (value == null) {
            (valueView as? TextView)?.text = null
        } else {
            setValue(value.formatValue(context))
            unitView?.text = value.unitLabel(context)
        }
    }

    /** Colours the value by sensor accuracy (SensorManager.SENSOR_STATUS_*). */
    fun setValueTextColorForAccuracy(accuracy: Int) {
        (valueView as? TextView)?.setTextColor(
            when (accuracy) {
                SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> valueColor
                SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> Color.rgb(0xff, 0xa5, 0x00)
                else -> Color.RED
            }
        )
    }

    fun setTypicalValueViewTextLength(length: Int) {
        (valueView as? AdjustingTextView)?.setTypicalTextLenght(length)
    }
}
