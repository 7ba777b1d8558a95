/*
 * Keeps one task and its progress inside a bound service. startTask records the task, resets the
 * progress maximum and hands the run to a single worker thread. The task then reports back through
 * setMaxProgress, updateProgress and onTaskFinished and their alias overloads. Each report first
 * rewrites the single notification and then goes out to each registered listener, on the thread
 * that makes the report. The progress maximum is state shared by all reports, so updates that come
 * before any setMaxProgress show no bar and report a total of 0.
 */
package com.miberen.mapapp.lrt

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.geo.Logger
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Runs one [LongRunningTask] at a time on a background thread and shows its progress in a
 * notification (which opens the task's pending intent). Screens bind to it (see
 * [BulkDownloadManager]) to follow the task through a [TaskListener].
 */
class LongRunningTaskService : Service() {

    /**
     * Callbacks for bound screens: onTaskChanged comes from startTask on the caller's thread, and
     * the other two come from the thread that reports.
     */
    interface TaskListener {
        fun onTaskFinished(title: String?, details: String?, finished: Boolean)

        fun onTaskProgress(title: String?, downloaded: Long, total: Long, message: CharSequence?)

        fun onTaskChanged(newTask: LongRunningTask?)
    }

    /**
     * Works only within the same process: BulkDownloadManager casts the binder to this class to
     * reach the service object directly.
     */
    inner class LocalBinder : Binder() {
        val service: LongRunningTaskService
            get() = this@LongRunningTaskService
    }

    private val binder = LocalBinder()

    /**
     * Copy-on-write, so listeners can be added or removed while a report iterates over them;
     * addIfAbsent keeps one registration per listener.
     */
    private val listeners = CopyOnWriteArrayList<TaskListener>()

    /**
     * A single thread runs queued work one item at a time; startTask also refuses a second task
     * while the first runs.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** The task started last, while it runs. */
    @Volatile
    var currentTask: LongRunningTask? = null
        private set

    /**
     * The total that progress is measured against; it is reset to 0 at each start, so no bar shows
     * until the task sets a maximum.
     */
    private var maxProgress = 0L

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onDestroy() {
        // Asks the current task to cancel, then shutdownNow interrupts the worker thread and drops
        // any queued run.
        currentTask?.cancel()
        executor.shutdownNow()
        super.onDestroy()
    }

    fun addTaskListener(l: TaskListener) {
        listeners.addIfAbsent(l)
    }

    fun removeTaskListener(l: TaskListener) {
        listeners.remove(l)
    }

    /**
     * Starts [task] unless another task is still running; false then.
     */
    @Synchronized
    fun startTask(task: LongRunningTask): Boolean {
        // Only isRunning decides: a task that has finished or never ran lets a new one take its
        // place.
        if (currentTask?.isRunning == true) return false
        // The task needs this reference before run starts, since it reports through the service.
        task.taskService = this
        task.startTime = System.currentTimeMillis()
        maxProgress = 0
        currentTask = task
        // Listeners hear about the new task before it runs.
        for (l in listeners) l.onTaskChanged(task)
        executor.execute {
            // Exceptions are logged and not rethrown, so the worker thread stays for the next
            // task; elapsedTime is set in finally even when run throws.
            try {
                task.run()
            } catch (e: Exception) {
                Logger.logException(e)
            } finally {
                task.elapsedTime = System.currentTimeMillis() - task.startTime
            }
        }
        return true
    }

    /**
     * Posts an ongoing notification at 0, which shows an empty bar when max is above 0.
     */
    fun setMaxProgress(task: LongRunningTask, max: Long) {
        maxProgress = max
        notify(task, 0, null, true)
    }

    /**
     * setMaxProgress with an Int, setTaskCount and onTaskStarted all do the same: they set the
     * total from an Int.
     */
    fun setMaxProgress(task: LongRunningTask, max: Int) = setMaxProgress(task, max.toLong())

    fun setTaskCount(task: LongRunningTask, count: Int) = setMaxProgress(task, count.toLong())

    fun onTaskStarted(task: LongRunningTask, count: Int) = setMaxProgress(task, count.toLong())

    /**
     * The notification comes first, then each listener gets the title and the current total.
     */
    fun updateProgress(task: LongRunningTask, progress: Long, message: CharSequence?) {
        notify(task, progress, message, true)
        val title = task.getTitle(this)
        for (l in listeners) l.onTaskProgress(title, progress, maxProgress, message)
    }

    fun updateProgress(task: LongRunningTask, progress: Int, message: CharSequence?) =
        updateProgress(task, progress.toLong(), message)

    fun onTaskProgress(task: LongRunningTask, progress: Long, message: CharSequence?) =
        updateProgress(task, progress, message)

    /**
     * The task ended: [resId] is the text of its result, [finished] tells whether it got done.
     */
    fun onTaskFinished(task: LongRunningTask, resId: Int, finished: Boolean) = onTaskFinished(task, getString(resId), finished)

    /** The task ended with the text [details] as its result. */
    fun onTaskFinished(task: LongRunningTask, details: String, finished: Boolean) {
        // Passes the full total as progress but not ongoing, so no bar is drawn and the done icon
        // shows.
        notify(task, maxProgress, details, false)
        val title = task.getTitle(this)
        for (l in listeners) l.onTaskFinished(title, details, finished)
    }

    /**
     * finishTask and updateStatus both go to onTaskFinished, so each of them posts the final,
     * not-ongoing notification.
     */
    fun finishTask(task: LongRunningTask, resId: Int, finished: Boolean) = onTaskFinished(task, resId, finished)

    fun updateStatus(task: LongRunningTask, resId: Int, finished: Boolean) = onTaskFinished(task, resId, finished)

    private fun notify(task: LongRunningTask, progress: Long, text: CharSequence?, ongoing: Boolean) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26 on; the channel is created once and named after the title of
        // the task that first notifies.
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, task.getTitle(this), NotificationManager.IMPORTANCE_LOW))
        }
        val b = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(if (ongoing) android.R.drawable.stat_sys_download else android.R.drawable.stat_sys_download_done)
            .setContentTitle(task.getTitle(this))
            .setContentText(text)
            .setOngoing(ongoing)
            .setContentIntent(task.pendingIntent)
        // With maxProgress 250000 and progress 50000 the bar gets 50000 * 1000 / 250000 = 200 of
        // 1000.
        if (ongoing && maxProgress > 0) {
            // the progress bar takes ints: large counts are scaled to per mille
            b.setProgress(1000, (progress * 1000 / maxProgress).toInt().coerceIn(0, 1000), false)
        }
        // The same ID every time, so each update replaces the one notification.
        nm.notify(NOTIFICATION_ID, b.build())
    }

    companion object {
        private const val CHANNEL_ID = "lrt"
        private const val NOTIFICATION_ID = 4711
    }
}
