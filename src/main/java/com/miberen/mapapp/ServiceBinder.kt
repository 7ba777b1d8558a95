/*
 * Holds a binding to TrackingService that is opened as soon as the object is built. A connection
 * stores the binder and passes it to the listener, and a disconnect clears it. unbind closes the
 * binding and drops the binder.
 */
package com.miberen.mapapp

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

/**
 * Binds to a running [TrackingService] without starting it and hands out its binder once
 * connected. Until then [getService] gives null.
 */
class ServiceBinder(
    private val ctx: Context,
    private val listener: ServiceConnectionListener? = null
) : ServiceConnection {

    interface ServiceConnectionListener {
        fun onServiceAvailable(service: TrackingService.TrackingBinder)
    }

    private var binder: TrackingService.TrackingBinder? = null
    /**
     * The result of bindService is kept so that unbind calls unbindService only when binding
     * succeeded.
     */
    private var bound = ctx.bindService(Intent(ctx, TrackingService::class.java), this, 0)

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
        // Any other binder type, or null, is ignored, so neither the field nor the listener
        // changes.
        val b = service as? TrackingService.TrackingBinder ?: return
        binder = b
        listener?.onServiceAvailable(b)
    }

    override fun onServiceDisconnected(name: ComponentName?) {
        binder = null
    }

    fun getService(): TrackingService.TrackingBinder? = binder

    fun service(): TrackingService.TrackingBinder? = binder

    fun unbind() {
        // A second call skips unbindService because bound is already false.
        if (bound) {
            ctx.unbindService(this)
            bound = false
        }
        binder = null
    }
}
