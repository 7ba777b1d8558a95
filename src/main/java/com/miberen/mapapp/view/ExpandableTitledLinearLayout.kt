package com.miberen.mapapp.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Vertical layout under a title (android:title) that expands and collapses when the title is
 * tapped. Only taps tell the listener; [isExpanded] set from code does not.
 */
class ExpandableTitledLinearLayout(ctx: Context, attrs: AttributeSet?) : LinearLayout(ctx, attrs) {

    interface ExpandedStateChangedListener {
        fun onExpandedStateChanged(expanded: Boolean)
    }

    private val titleView = TextView(ctx)
    private val title: CharSequence?
    private var listener: ExpandedStateChangedListener? = null

    var isExpanded = false
        set(value) {
            field = value
            showState()
        }

    init {
        orientation = VERTICAL
        val a = ctx.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.title))
        title = a.getText(0)
        a.recycle()
        addView(titleView, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        titleView.setOnClickListener {
            isExpanded = !isExpanded
            listener?.onExpandedStateChanged(isExpanded)
        }
        showState()
    }

    fun setExpandedStateChangedListener(listener: ExpandedStateChangedListener?) {
        this.listener = listener
    }

    override fun onViewAdded(child: View) {
        super.onViewAdded(child)
        if (child !== titleView) child.visibility = if (isExpanded) View.VISIBLE else View.GONE
    }

    private fun showState() {
        titleView.text = "${if (isExpanded) "\u25BE" else "\u25B8"} ${title ?: ""}"
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !== titleView) child.visibility = if (isExpanded) View.VISIBLE else View.GONE
        }
    }
}
