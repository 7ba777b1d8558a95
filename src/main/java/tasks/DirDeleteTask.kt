/*
 * Removes a directory tree as a long-running task, deleting entries in order, stopping early on
 * cancellation and reporting the outcome to the service.
 */
package tasks

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.R
import com.miberen.mapapp.lrt.LongRunningTask
import java.io.File

/**
 * Deletes a directory with everything in it, deepest entries first; [id] names the task to its
 * listeners.
 */
class DirDeleteTask(act: Activity, id: String, private val dir: File) : LongRunningTask(act, id) {

    override fun getTitle(ctx: Context): String = "${ctx.getString(R.string.delete)}: ${dir.name}"

    override fun run() {
        isRunning = true
        try {
            // Unlike the cache clear, dir itself stays in the list and comes last, once its
            // contents are gone.
            val files = dir.walkBottomUp().toList()
            service.setMaxProgress(this, files.size)
            for ((i, f) in files.withIndex()) {
                if (isCancelled) break
                f.delete()
                // With 120 entries, progress is reported at indexes 0, 50 and 100.
                if (i % 50 == 0) service.updateProgress(this, i, f.name)
            }
            service.onTaskFinished(this, if (isCancelled) R.string.op_cancelled else R.string.op_finished_successfully, !isCancelled)
        } finally {
            isRunning = false
        }
    }
}
