package com.miberen.mapapp.download

import android.net.Uri
import java.io.Serializable

/**
 * A file to download: from [url] to the file of [destination], shown as [title]; [contentTypeId]
 * names the kind of file (e.g. "mapsforge").
 */
class DownloadRequest(val url: String, destination: Uri, val title: String, val contentTypeId: String) : Serializable {

    /** The path of the destination file (a Uri is not serializable). */
    val filePath: String = destination.path ?: ""

    var wifiOnly = true
    var validateMountPoint = true
    var updateMediaScanner = true
}
