package com.miberen.mapapp.views

import android.graphics.Color
import android.view.View

/**
 * A view that can take over the shown state of another view of its kind (used for the enlarged
 * copy of a trip master field).
 */
interface Copyable {

    fun copyStateFrom(src: View)

    /** The view's background colour; transparent unless the view paints its own. */
    fun getBgColor(): Int = Color.TRANSPARENT
}
