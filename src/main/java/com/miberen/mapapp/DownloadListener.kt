package com.miberen.mapapp

/**
 * Told when stored downloads of the bulk-download database change ([BulkDownloadManager.setListener]).
 */
interface DownloadListener {

    enum class DownloadEventType { BLK_DOWNLOAD }

    fun onUpdated(type: DownloadEventType, ids: LongArray)

    fun onDeleted(type: DownloadEventType, ids: LongArray)
}
