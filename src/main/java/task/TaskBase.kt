package task

/** The long-running task base under the name the map cache task uses. */
typealias TaskBase = com.miberen.mapapp.lrt.LongRunningTask
