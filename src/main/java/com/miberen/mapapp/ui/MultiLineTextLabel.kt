/*
 * Lays out text with a StaticLayout of capped width and hands its padded size to the anchored base
 * class through halfWidth and halfHeight. Construction, setText and setTextSize each re-run
 * measureText for a non-null text, so the layout and half sizes follow the last non-null text
 * measured. draw only replays that layout.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.miberen.mapapp.R
import kotlin.math.max
import kotlin.math.min

class MultiLineTextLabel(
    ctx: Context,
    text: String?,
    textSize: Float,
    color: Int,
    bgColor: Int,
    private val textAlignment: Layout.Alignment = Layout.Alignment.ALIGN_CENTER,
    hAlign: HorizontalAlign = HorizontalAlign.CENTER,
    vAlign: VerticalAlign = VerticalAlign.TOP,
    outerMargin: Float = ctx.resources.getDimension(R.dimen.labelSpacing),
    private var maxWidth: Int = 0,
    lineSpacingExtra: Float = ctx.resources.getDimension(R.dimen.labelSpacing)
) : AnchoredLabelBase(ctx, bgColor, hAlign, vAlign, outerMargin) {

    private val textBounds = Rect()
    private val paint: TextPaint = TextPaint()
    private val lineSpacing = lineSpacingExtra
    private val textPadding = ctx.resources.getDimension(R.dimen.labelPadding)

    private var textLayout: StaticLayout? = null

    /**
     * True only when a layout has been built and the text is not blank; setText(null) keeps the
     * old layout but makes this false.
     */
    override val hasText: Boolean get() = !(textLayout == null || text.isNullOrBlank())

    override var text: String? = null
        private set

    init {
        paint.color = color
        paint.textSize = textSize
        paint.isAntiAlias = true

        // A value of 0 means no width was given. Example: a 1080x2340 display gives 1080 * 0.71 =
        // 766.8, truncated to 766; with an outerMargin of 8 px the cap is 766 - 16 = 750.
        if (this.maxWidth == 0) {
            // Limit the width to a fraction of the smaller dimension of the display
            val displayMetrics = Resources.getSystem().displayMetrics
            this.maxWidth = (min(displayMetrics.widthPixels, displayMetrics.heightPixels) * 0.71).toInt() -
                    outerMargin.toInt() * 2
        }

        if (null != text) {
            measureText(text)
        }
        this.text = text
    }

    private fun measureLongestLine(t: String): Int {
        var result = 0
        // Trailing empty pieces are dropped, so an empty string measures 0.
        val lines = t.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (line in lines) {
            paint.getTextBounds(line, 0, line.length, textBounds)
            result = max(result, textBounds.width())
        }
        return result
    }

    fun setText(text: String?) {
        if (null != text) {
            measureText(text)
        }
        this.text = text
    }

    fun setTextSize(size: Float) {
        paint.textSize = size
        // recalculate the text layout
        val curText = this.text
        // With null text the new size applies only at the next setText.
        if (null != curText) {
            measureText(curText)
        }
    }

    override fun draw(c: Canvas) {
        textLayout?.draw(c)
    }

    override fun measureText(t: String) {
        val highEnoughTextWidth = measureLongestLine(t) + textPadding.toInt()
        // Lines wider than maxWidth wrap, which raises the height instead of the width.
        val textLayoutWidth = min(maxWidth, highEnoughTextWidth)
        val strLayout: StaticLayout

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            val builder = StaticLayout.Builder.obtain(
                t,
                0,
                t.length,
                paint,
                textLayoutWidth
            ).setAlignment(textAlignment)
                .setLineSpacing(lineSpacing, 1f)
                .setIncludePad(false)
            strLayout = builder.build()
        } else {
            strLayout = StaticLayout(
                t, 0, t.length, paint, textLayoutWidth, textAlignment, 1f, lineSpacing,
                false
            )
        }

        val tmpRect = paddedRect()
        // The box starts at the layout size and grows by padding on every side. For example, a
        // layout width of 200 with padding 10 gives halfWidth (200 + 20) / 2 = 110.
        tmpRect[0f, 0f, strLayout.width.toFloat()] = strLayout.height.toFloat()
        tmpRect.inset(-padding, -padding)
        halfWidth = tmpRect.width() / 2f
        halfHeight = tmpRect.height() / 2f

        this.textLayout = strLayout
    }
}
