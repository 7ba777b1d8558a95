/*
 * A button built from XML attributes that reads its fade duration from an integer resource when
 * constructed.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import com.miberen.mapapp.R

class FadeButton(ctx: Context, attrs: AttributeSet?) : AppCompatButton(ctx, attrs) {

    private val fadeDuration: Long = resources.getInteger(R.integer.fade_duration).toLong()

}
