package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Bundle
import app.dialogs.AlertDialogFragment
import waypoints.RouteDatabase
import waypoints.TrackDatabase

/**
 * Asks to start following a track ("type" 0) or route ("type" 1) given by "trackOrRouteId"; the
 * positive button starts it through the tracking service, which the dialog binds while shown.
 */
class TrackOrRouteDialog : AlertDialogFragment() {

    private var trackingSession: TrackingServiceConnection? = null

    override fun configureBuilder(args: Bundle?, builder: AlertDialog.Builder) {
        val id = args?.getLong("trackOrRouteId", -1L) ?: -1L
        val ctx = requireContext()
        trackingSession = TrackingServiceConnection(ctx)
        val name = if (args?.getInt("type") == 1) RouteDatabase.getInstance(ctx).getRouteInfo(id)?.name
        else TrackDatabase.getInstance(ctx).getTrack(id)?.name
        builder.setTitle(R.string.followRoute)
        builder.setMessage(name)
        builder.setPositiveButton(R.string.start_route) { _, _ ->
            val act = activity ?: return@setPositiveButton
            trackingSession?.getService()?.also { TrackingHelper.resumeTrackingById(act, it, id) }
        }
    }

    override fun onDestroy() {
        trackingSession?.unbind()
        super.onDestroy()
    }
}
