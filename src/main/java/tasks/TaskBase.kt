package tasks

/** The long-running task base under the names the export task and the download screen use. */
typealias TaskBase = com.miberen.mapapp.lrt.LongRunningTask
typealias FlatCompassValueView = com.miberen.mapapp.lrt.LongRunningTask
