package tasks

/** The long-running task base under the name the export task uses. */
typealias TaskBase = com.miberen.mapapp.lrt.LongRunningTask
