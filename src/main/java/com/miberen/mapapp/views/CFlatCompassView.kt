/*
 * A compass container with a FlatCompassValueView as its value and an image icon, with compound
 * drawables and their paddings both turned on. The compass drawable is put into the bottom-left
 * icon during init.
 */
package com.miberen.mapapp.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R

class CFlatCompassView(context: Context, attrs: AttributeSet?) : BaseCompassView(context, attrs, setCompoundDrawablePaddings = true, compoundDrawables = true) {

    init {
        // Runs after the base constructor, so the icon already exists when there is one.
        bottomLeftIconView?.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_compass))
    }

    override fun copyStateFrom(src: View) {
        super.copyStateFrom(src)

        // Value state is copied only from another CFlatCompassView; the cast relies on
        // createValueView.
        if (src is CFlatCompassView) {
            (valueView as FlatCompassValueView).copyStateFrom(src.valueView)
        }
    }

    override fun createIconView(context: Context, attrs: AttributeSet?, defStyleAttr: Int): ImageView {
        return createImageIconView(context, attrs, defStyleAttr)
    }

    override fun createValueView(context: Context, attrs: AttributeSet?): FlatCompassValueView {
        return FlatCompassValueView(context, attrs)
    }
}
