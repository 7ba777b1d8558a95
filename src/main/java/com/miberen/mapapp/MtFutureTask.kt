/*
 * Runs a TileTask2 as a FutureTask with a null result; cancel sets the task's own flag before
 * cancelling the future.
 */
package com.miberen.mapapp

import java.util.concurrent.FutureTask

class MtFutureTask(val task: TileTask2) : FutureTask<Any?>(task, null) {
    val isLoaded: Boolean
        get() = this.task.isLoaded()

    override fun cancel(abort: Boolean): Boolean {
        this.task.cancel()
        return super.cancel(abort)
    }

    override fun toString(): String = this.task.toString()
}
