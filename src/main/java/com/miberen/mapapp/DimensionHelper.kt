/*
 * Reads the pixel_size dimension resource as whole pixels for a context.
 */
package com.miberen.mapapp

import android.content.Context

object DimensionHelper {
    fun getPixelSize(ctx: Context): Int {
        return ctx.resources.getDimensionPixelSize(R.dimen.pixel_size)
    }
}
