/*
 * Divides the space inside the padding into equal cells, once in onMeasure and again in onLayout.
 * Each child is measured to exactly its cell less its margins, then placed at its cell's corner
 * plus its left and top margins. cols and rows have to be set before measuring, and children need
 * GridLayoutParams.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

/**
 * Grid of [cols] x [rows] equal cells; each child sits in the cell of its [GridLayoutParams],
 * inside its margins. The grid takes all the space it is offered.
 */
class AGridLayout(ctx: Context, attrs: AttributeSet?) : ViewGroup(ctx, attrs) {

    /**
     * Both sizes start as MATCH_PARENT, but onMeasure ignores them and uses the cell size.
     */
    class GridLayoutParams(val col: Int, val row: Int) : MarginLayoutParams(MATCH_PARENT, MATCH_PARENT)

    var cols = 1
    var rows = 1

    override fun checkLayoutParams(p: LayoutParams?) = p is GridLayoutParams

    override fun generateDefaultLayoutParams(): LayoutParams = GridLayoutParams(0, 0)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        val h = MeasureSpec.getSize(heightMeasureSpec)
        // Integer division: 1000 px in 3 columns gives cells of 333 px, leaving 1 px empty at the
        // right.
        val cellW = (w - paddingLeft - paddingRight) / cols
        val cellH = (h - paddingTop - paddingBottom) / rows
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            // A margin bigger than the cell gives a size of 0 rather than a negative spec.
            child.measure(
                MeasureSpec.makeMeasureSpec(maxOf(0, cellW - lp.leftMargin - lp.rightMargin), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(maxOf(0, cellH - lp.topMargin - lp.bottomMargin), MeasureSpec.EXACTLY)
            )
        }
        // Whatever the spec mode, the grid takes the full size it is offered.
        setMeasuredDimension(w, h)
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val cellW = (r - l - paddingLeft - paddingRight) / cols
        val cellH = (b - t - paddingTop - paddingBottom) / rows
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as GridLayoutParams
            val left = paddingLeft + lp.col * cellW + lp.leftMargin
            val top = paddingTop + lp.row * cellH + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
        }
    }

    /**
     * Puts the column and row of [v] into [pos]; false if [v] is not a child of this grid.
     */
    fun getViewPosition(v: View, pos: IntArray): Boolean {
        if (v.parent !== this) return false
        val lp = v.layoutParams as GridLayoutParams
        pos[0] = lp.col
        pos[1] = lp.row
        return true
    }

    /**
     * Returns the first child in child order with that column and row, or null; children sharing a
     * cell are not told apart.
     */
    fun getView(col: Int, row: Int): View? {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as GridLayoutParams
            if (lp.col == col && lp.row == row) return child
        }
        return null
    }
}
