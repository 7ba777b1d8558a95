package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.Context
import app.geo.Logger
import com.miberen.mapapp.R

/**
 * Let the user create multiple tasks organized as a compound task.
 *
 * @param activity The activity that creates the task.
 * @param id The ID of the task.
 * @param title The task's title.
 * @param tasks The one task or many tasks.
 */
open class CompoundTask protected constructor(
    activity: Activity,
    id: String,
    private val title: String,
    vararg tasks: LongRunningTask
) : LongRunningTask(activity, id) {

    private var subTasks: Array<LongRunningTask> = arrayOf(*tasks)
    private val appContext: Context = activity.applicationContext

    override fun getTitle(ctx: Context) = title

    protected fun addTask(task: LongRunningTask) {
        subTasks = subTasks.plus(task)
    }

    override fun run() {
        isRunning = true
        var failed = false
        try {
            // The count is one more than the number of sub-tasks, while progress only reaches the
            // sub-task count. With 3 sub-tasks the count is 4 and progress reports 1, 2 and 3.
            taskService.setTaskCount(this, subTasks.size + 1)

            for (index in subTasks.indices) {
                val task = subTasks[index]
                // Progress is still reported for sub-tasks skipped after cancel(), so the counter
                // always advances to the end.
                taskService.updateProgress(this, (index + 1).toLong(), task.getTitle(appContext))
                if (!isCancelled) {
                    task.run()
                }
            }
        } catch (e: Exception) {
            Logger.log(e)
            failed = true
        } finally {
            // This runs after an exception too, and reports it as an error. An exception ends the
            // loop, so the remaining sub-tasks never run.
            taskService.updateStatus(
                this,
                if (this.isCancelled) R.string.op_cancelled else if (failed) R.string.an_error_occurred else R.string.op_finished_successfully,
                (true)
            )
            isRunning = false
        }
    }
}
