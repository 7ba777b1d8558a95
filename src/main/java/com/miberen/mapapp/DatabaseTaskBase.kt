package com.miberen.mapapp

import android.content.Context
import app.geo.closeIfOpen

abstract class DatabaseTaskBase<T : DatabaseProvider>(
    creator: (Context) -> T
) : SingletonHolder<T, Context>(creator) {

    /**
     * Closes the database of the current instance and releases the instance.
     */
    fun close() {
        // Closing and clearing happen under one lock, so callers locking this holder never see
        // them half done.
        synchronized(this) {
            getInstanceOrNull()?.run {
                database?.closeIfOpen()
            }
            clearInstance()
        }
    }
}
