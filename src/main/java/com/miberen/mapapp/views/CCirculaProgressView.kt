/*
 * A compass-style container whose value view is a CirculaProgressValueView and which has no icon
 * view, because createIconView returns null.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View

class CCirculaProgressView : BaseCompassView {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs, true)

    override fun copyStateFrom(src: View) {
        super.copyStateFrom(src)

        // State is copied only from the same type; the cast holds because createValueView always
        // builds a CirculaProgressValueView.
        if (src is CCirculaProgressView) {
            (valueView as CirculaProgressValueView).copyStateFrom(src.valueView)
        }
    }

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): View? {
        return null
    }

    override fun createValueView(context: Context, attrs: AttributeSet?): CirculaProgressValueView {
        return CirculaProgressValueView(context, attrs)
    }
}
