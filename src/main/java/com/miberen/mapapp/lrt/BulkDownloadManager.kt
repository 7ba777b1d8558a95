package com.miberen.mapapp.lrt

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.miberen.mapapp.R

/**
 * A screen's handle on the [LongRunningTaskService]: binds to it on creation, passes the
 * service's task events to [listener] and tells [downloadListener] once the service is there.
 * [pause] (or [stop]) lets the service go again.
 */
class BulkDownloadManager @JvmOverloads constructor(
    private val activity: Activity,
    private val listener: LongRunningTaskService.TaskListener? = null,
    private val downloadListener: BulkDownloadListener? = null
) {

    interface BulkDownloadListener {
        fun onDownloadReady()
    }

    private var service: LongRunningTaskService? = null

    private var bound = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val s = (binder as LongRunningTaskService.LocalBinder).service
            service = s
            listener?.let { s.addTaskListener(it) }
            downloadListener?.onDownloadReady()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            service = null
        }
    }

    init {
        bound = activity.bindService(Intent(activity, LongRunningTaskService::class.java), connection, Context.BIND_AUTO_CREATE)
    }

    /** The task the service runs (or ran last); null before the service is bound. */
    fun currentTask(): LongRunningTask? = service?.currentTask

    /**
     * Starts [task] in the service (kept alive while it runs): 0, or -1 when the service is not
     * bound or another task is still running (which is said in a toast unless [quiet]).
     */
    @JvmOverloads
    fun start(act: Activity, fm: FragmentManager?, task: LongRunningTask, quiet: Boolean = false): Int {
        val s = service ?: return -1
        act.startService(Intent(act, LongRunningTaskService::class.java))
        if (!s.startTask(task)) {
            if (!quiet) Toast.makeText(act, R.string.lrt_task_running, Toast.LENGTH_SHORT).show()
            return -1
        }
        return 0
    }

    fun startTask(act: Activity, fm: FragmentManager?, task: LongRunningTask): Int = start(act, fm, task)

    fun pause() {
        listener?.let { service?.removeTaskListener(it) }
        if (bound) activity.unbindService(connection)
        bound = false
        service = null
    }

    fun stop() = pause()
}
