/*
 * Empties a directory as a long-running task. run lists its entries, deletes them in order and
 * checks for cancellation before each one. It reports progress every 50 entries, then tells the
 * service whether it finished or was cancelled.
 */
package tasks

import android.app.Activity
import android.content.Context
import com.miberen.mapapp.R
import com.miberen.mapapp.lrt.LongRunningTask
import java.io.File

/**
 * Empties a tile cache directory: every file and folder below [dir] goes, the directory stays.
 */
class CacheClearTask(act: Activity, private val dir: File) : LongRunningTask(act) {

    override fun getTitle(ctx: Context): String = "${ctx.getString(R.string.cacheDirectory)}: ${dir.name}"

    override fun run() {
        isRunning = true
        try {
            // Each folder's children come before the folder, so the folder is already empty when
            // it is deleted; dropping dir from the list keeps the root.
            val files = dir.walkBottomUp().filter { it != dir }.toList()
            service.setMaxProgress(this, files.size)
            for ((i, f) in files.withIndex()) {
                if (isCancelled) break
                f.delete()
                if (i % 50 == 0) service.updateProgress(this, i, f.name)
            }
            service.onTaskFinished(this, if (isCancelled) R.string.op_cancelled else R.string.op_finished_successfully, !isCancelled)
        } finally {
            isRunning = false
        }
    }
}
