/*
 * Maps an integer view type to the widget that displays it, the number of grid cells it spans and
 * its widget class. The three when blocks must stay in step: each type that createView lists
 * explicitly is listed in the same group in getViewClass. A new type therefore needs entries in
 * every block.
 */
package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.miberen.mapapp.ui.ElevationProfileView
import com.miberen.mapapp.views.CCompassView2
import com.miberen.mapapp.views.CDirectionView
import com.miberen.mapapp.views.CFlatCompassView
import com.miberen.mapapp.views.CLabel
import com.miberen.mapapp.views.CLabelWithBottomLeftTextView
import com.miberen.mapapp.views.Compass2ValueView
import com.miberen.mapapp.views.FlatCompassValueView
import com.miberen.mapapp.views.FullWidthValueView
import com.miberen.mapapp.views.MultilineCLabel
import com.miberen.mapapp.views.NumericCompassView
import com.miberen.mapapp.views.CSpeedometerView

class ViewFactory(private val inflater: LayoutInflater) {

    fun createView(ctx: Context, viewType: Int): View {
        return when (viewType) {
            // Because the parent is null, layout attributes on the inflated layout's root are not
            // applied.
            7, 8, 33 -> inflater.inflate(R.layout.clabel_with_bottom_left_text, null)
            // The cast throws ClassCastException if the layout's root is some other view class.
            16 -> inflater.inflate(R.layout.direction_view, null) as CDirectionView
            18 -> inflater.inflate(R.layout.flat_compass_view, null) as CFlatCompassView
            19 -> inflater.inflate(R.layout.compass_view2, null) as CCompassView2
            // Types 20 and 64 are built in code, and these are the only branches that use ctx.
            20 -> FullWidthValueView(ctx)
            22 -> inflater.inflate(R.layout.speed_gauge_view, null)
            55 -> inflater.inflate(R.layout.numeric_compass_view, null)
            // Every type in this group gets the multiline label layout and, in getViewClass,
            // MultilineCLabel.
            2193,
            3348,
            3347,
            3006,
            23,
            40,
            41,
            62,
            4283,
            25832,
            25831,
            25830,
            2263,
            52,
            28992,
            27700,
            100000
            -> inflater.inflate(R.layout.multiline_clabel, null)

            64 -> ElevationProfileView(ctx, null)

            else -> inflater.inflate(R.layout.clabel, null)
        }
    }

    fun getViewSpan(viewType: Int): Int {
        // Returns 2 for each multiline type and for 16, 18, 19, 20, 22 and 55, and 1 for 30 and
        // 12. Every other type gets 0, including 7, 8, 33 and 64.
        return when (viewType) {
            16, 18, 19, 20, 22, 55 -> 2
            30, 12 -> 1
            23 -> 2
            2193 -> 2
            3006 -> 2
            3347 -> 2
            2263,
            25830 -> 2
            25831 -> 2
            25832 -> 2
            41, 40 -> 2
            3348,
            4283 -> 2
            62 -> 2
            52 -> 2
            28992 -> 2
            100000 -> 2
            27700 -> 2

            else -> 0
        }
    }

    fun getViewClass(viewType: Int): Class<*> {
        // Unlisted types fall back to CLabel, which matches the default clabel layout in
        // createView.
        return when (viewType) {
            7, 8, 33 -> CLabelWithBottomLeftTextView::class.java
            16 -> CDirectionView::class.java
            18 -> CFlatCompassView::class.java
            19 -> CCompassView2::class.java
            20 -> FullWidthValueView::class.java
            22 -> CSpeedometerView::class.java
            55 -> NumericCompassView::class.java
            64 -> ElevationProfileView::class.java
            2193,
            3348,
            3347,
            3006,
            23,
            40,
            41,
            62,
            2263,
            25830,
            25831,
            25832,
            4283,
            52,
            28992,
            100000,
            27700
            -> MultilineCLabel::class.java
            else -> CLabel::class.java
        }
    }
}
