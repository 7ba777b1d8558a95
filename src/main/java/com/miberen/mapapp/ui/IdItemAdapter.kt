/*
 * Treats the items of an ArrayAdapter as DBItem records, so that positions and database ids can be
 * mapped both ways. Both lookups scan the items in order, and the optional ResultCallback is kept
 * here for subclasses to use.
 */
package com.miberen.mapapp.ui

import android.content.Context
import android.widget.ArrayAdapter
import model.DBItem
import com.miberen.mapapp.ResultCallback
import app.geo.Logger

/**
 * A [ArrayAdapter] for items inheriting [DBItem].
 */
open class IdItemAdapter<T>: ArrayAdapter<T> {

    constructor(ctx: Context): super(ctx, -1)
    constructor(ctx: Context, items: ArrayList<T>): super(ctx, -1, items)
    constructor(ctx: Context, items: List<T>, resource: Int): super(ctx, resource, items)

    internal var listener: ResultCallback? = null

    /**
     * Returns the item's id, or -1 when the position is past the end, the item is null, or the
     * list shrinks during the lookup.
     */
    @SuppressWarnings("unchecked")
    override fun getItemId(pos: Int): Long {
        var id = -1L
        try {
            count
            if (pos < count) {
                val dbItem = getItem(pos) as DBItem?
                if (dbItem != null) id = dbItem.id
            }
        } catch (e: IndexOutOfBoundsException) {
            Logger.logException(e)
        }

        return id
    }

    fun setListener(l: ResultCallback) {
        listener = l
    }

    protected fun getListener(): ResultCallback? = listener

    /**
     * Stable ids depend on getItemId returning each item's DBItem id.
     */
    override fun hasStableIds(): Boolean {
        return true
    }

    @SuppressWarnings("unchecked")
    fun findItemById(id: Long): DBItem? {
        val count = count
        for (ix in 0 until count) {
            val dbItem = getItem(ix) as DBItem?
            if (dbItem != null && dbItem.id == id) return dbItem
        }
        return null
    }

    @SuppressWarnings("unchecked")
    fun indexOfId(id: Long): Int {
        val count = count
        for (ix in 0 until count) {
            val dbItem = getItem(ix) as DBItem
            if (dbItem.id == id) return ix
        }
        return -1
    }
}
