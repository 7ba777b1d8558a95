package com.miberen.mapapp

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity

/**
 * Rows of values shown one below the other (e.g. the details of a layer): each
 * [BaseValueView] makes its own row view.
 */
class ValueViewList(private val activity: FragmentActivity) {

    private val rows = ArrayList<BaseValueView>()

    fun add(row: BaseValueView): ValueViewList {
        rows.add(row)
        return this
    }

    /** Makes the rows' views and adds them to [parent]. */
    fun createViews(parent: ViewGroup) {
        val inflater = LayoutInflater.from(activity)
        for (row in rows) {
            row.activity = activity
            parent.addView(row.onCreateView(activity, inflater, parent))
        }
    }

    abstract class BaseValueView {

        /** The activity showing the row, from [createViews] on. */
        var activity: FragmentActivity? = null
            internal set

        abstract fun onCreateView(ctx: Context, inflater: LayoutInflater, container: ViewGroup?): View
    }
}
