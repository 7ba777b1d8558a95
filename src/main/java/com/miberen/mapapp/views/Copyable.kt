package com.miberen.mapapp.views

import android.view.View

/**
 * A data-field view that can take over the displayed state of another view of its kind (the
 * popup copy of a tapped field, a container copying its value view).
 */
interface Copyable {
    fun copyStateFrom(src: View)
}
