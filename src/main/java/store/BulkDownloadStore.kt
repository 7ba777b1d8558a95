package store

/** The bulk-download database under the name the download screen uses (beside the task runner lrt.BulkDownloadManager). */
typealias BulkDownloadStore = com.miberen.mapapp.BulkDownloadManager
