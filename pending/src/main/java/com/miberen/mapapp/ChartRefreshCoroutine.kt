/*
 * Builds a time-based path over the points and puts a profile chart fragment into its starting
 * state. It positions the fragment's shared path point at time 0, then adds or reshows the
 * elevation, speed and acceleration markers that the track's data allows. Last, it hands the path
 * to the fragment and places a highlighted position marker on the map.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.DistanceTrackPath
import app.geo.TimeTrackPath
import app.model.TrackPoint as PathPoint
import model.Track2

internal class ChartRefreshCoroutine(
    private val profile: ProfileChartsFragment,
    private val points: ArrayList<PathPoint>,
    private val context: Context,
    private val track: Track2
) {
    fun run() {
        val trackPath = TimeTrackPath(points)
            // This fills profile.pathPoint in place. The markers, map marker and timestamp below
            // all read their first values from it, so this lookup comes first.
            trackPath.getPointAtTime(0, profile.pathPoint)

            if (track.hasProfileData()) {
                profile.elevationDataSet?.let {
                    trackPath.setInterpolator(DistanceTrackPath.ElevationInterpolator(it))
                    // Each marker is created once and kept on the fragment; later runs only make
                    // it visible again.
                    if (profile.elevationLoading == null) {
                        profile.elevationLoading = profile.axisViewElevation.addMarker(context, 0f, profile.pathPoint.getElevation().toFloat())
                    } else profile.elevationLoading?.setVisible(true)
                }

                // Speed needs timestamps, speed values or a duration, while acceleration below
                // needs timestamps alone.
                if (!track.isWithoutTime() || track.hasSpeed() || track.hasDuration()) {
                    trackPath.setSpeedEnabled(true)
                    if (profile.speedLoading == null) {
                        profile.speedLoading = profile.axisViewSpeed.addValueMarker(context, 0f, profile.pathPoint.getSpeed().toFloat())
                    } else {
                        profile.speedLoading?.setVisible(true)
                    }
                }
                if (!track.isWithoutTime()) {
                    trackPath.setSpeedEnabled(true)
                    if (profile.accLoading == null) {
                        profile.accLoading = profile.axisViewAcc.addValueMarker(context, 0f, profile.pathPoint.getAcceleration())
                    } else {
                        profile.accLoading?.setVisible(true)
                    }
                }
            }

            profile.trackPath = trackPath
            profile.mapOverlay = profile.mapFrag.createPositionMarker(context, profile.pathPoint.getLocation()).also {
                it.setHighlighted(true)
            }
            profile.updateTimestamp(profile.pathPoint, profile.dateUtils.formatDateTime(profile.pathPoint.getTime()))
    }
}
