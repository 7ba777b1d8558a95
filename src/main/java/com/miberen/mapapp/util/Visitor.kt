package com.miberen.mapapp.util

/**
 * Receives the items of a walk (see app.geo.FileUtils.visitFiles) until it reports itself cancelled.
 */
interface Visitor<T> {

    fun visit(t: T)

    fun isCancelled(): Boolean
}
