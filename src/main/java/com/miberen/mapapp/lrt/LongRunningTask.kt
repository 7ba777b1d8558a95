package com.miberen.mapapp.lrt

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.miberen.mapapp.MapApplication

/**
 * Models a long-running task to be run by the [LongRunningTaskService] and its task notification.
 *
 * @param startingActivity The activity that was used to create/initialize the long running task.
 */
abstract class LongRunningTask : Parcelable, Runnable {

    var isRunning = false

    /**
     * This must be assigned before run() or getMapApplication(), or access throws
     * UninitializedPropertyAccessException.
     */
    lateinit var taskService: LongRunningTaskService

    var exception: Exception? = null
        protected set

    /**
     * An optional message that will be presented in a dialog if the user opens the task notification.
     */
    var resultMessage: String? = null
        private set

    var elapsedTime = 0L

    protected var isCancelled = false

    val startingActivityClass: Class<out Activity>

    /**
     * This ID is used by the task notification to send it when the user has selected
     * this task in the task list and opens its dialog.
     */
    val id: String

    /**
     * This [PendingIntent] is part of the notification and will be filled in clicking to a task.
     */
    var pendingIntent: PendingIntent? = null

    protected constructor(startingActivity: Activity) {
        this.context = startingActivity.applicationContext
        // Only the activity's class is kept, so the task holds no reference to the activity
        // instance.
        this.startingActivityClass = startingActivity.javaClass
        // This is the runtime subclass name, so every instance of one subclass built this way gets
        // the same id.
        this.id = javaClass.name
    }

    protected constructor(startingActivity: Activity, id: String) {
        this.context = startingActivity.applicationContext
        this.startingActivityClass = startingActivity.javaClass
        this.id = id
    }

    /**
     * This throws ClassCastException if the service's application is not a MapApplication.
     */
    protected fun getMapApplication() = taskService.application as MapApplication

    abstract fun getTitle(ctx: Context): String

    /**
     * Cancels the task (if this is possible). Preferably you might override this to implement useful behaviour.
     * By default only the [.isCancelled] flag will be set.
     */
    open fun cancel() {
        // Only the flag changes here. A running task stops only where its run() checks
        // isCancelled.
        isCancelled = true
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {

    }

    /**
     * The application context of the starting activity.
     */
    val context: Context

    /**
     * The service running the task, under the name the tasks use.
     */
    val service: LongRunningTaskService
        get() = taskService

    fun getTaskManager(): LongRunningTaskService = taskService

    /**
     * When the service started the task (System.currentTimeMillis()), 0 before.
     */
    var startTime = 0L

    val isCanceled: Boolean
        get() = isCancelled

    fun setCanceled(canceled: Boolean) {
        isCancelled = canceled
    }

    fun isTaskCancelled(): Boolean = isCancelled

    fun stop() = cancel()

    fun getContentIntent(): PendingIntent? = pendingIntent

    fun setContentIntent(intent: PendingIntent?) {
        pendingIntent = intent
    }

    companion object {
        @JvmField
        var creator: Parcelable.Creator<out LongRunningTask>? = null
    }
}
