/*
 * Declares a map format by name and file extensions, and creates the loader for a given file.
 */
package com.miberen.mapapp

import android.content.Context

import java.io.File

/**
 * Describes a specific map format.
 */
interface MapFormatHandler {

    val name: String

    val supportedExtensions: Array<String>

    fun createLoader(context: Context, file: File, coordinateTransformer: ProjectionManager?): MapLoader

    /**
     * Called with no arguments, it reports success with no message.
     */
    class LoadStatus(val isSuccess: Boolean = true, val message: String? = null)
}
