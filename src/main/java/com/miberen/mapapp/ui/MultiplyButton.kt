package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton

/**
 * Button showing a factor ("x4"); each click doubles it, after 16 it starts again at 1.
 */
class MultiplyButton(ctx: Context, attrs: AttributeSet?) : AppCompatButton(ctx, attrs) {

    private var factor = 1

    init {
        showFactor()
        setOnClickListener {
            setMultiplyFactor(if (factor >= 16) 1 else factor * 2)
        }
    }

    fun getMultiplyFactor(): Int = factor

    fun setMultiplyFactor(factor: Int) {
        this.factor = factor
        showFactor()
    }

    private fun showFactor() {
        text = "x$factor"
    }
}
