/*
 * Runs one stream of location fixes and builds several modes on top of it: locate-me, going to a
 * single target, following a stored route, navigating a RouteModel, and recording a track. Each
 * mode is a bit in the `state` int. Starting a mode usually sets its WAITING bit, and the first
 * fix swaps that for the active bit. Clients bind, drive everything through TrackingBinder, and
 * hear back through the RemoteCallbackList: state changes go out via fireStateUpdate, fixes via
 * broadcastLocation and broadcastLocationChanged, and route targets and nav states have their own
 * broadcasts. Fixes are passed to a single-thread executor, which updates speed, distances, moving
 * time, target bearing and route progress, and writes track points to TrackDatabase. Notifications
 * follow the active modes, and counters are saved to private preferences in onDestroy and read
 * back in onCreate.
 */
package com.miberen.mapapp

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.location.Location
import android.os.Binder

import androidx.core.app.NotificationCompat
import androidx.core.text.HtmlCompat

import waypoints.TrackDatabase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import model.Track2
import track.TrackMetrics

import app.geo.ShareMenuHelper
import app.geo.NetworkChecker
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.RemoteCallbackList
import android.os.RemoteException
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.lifecycle.LifecycleService
import androidx.preference.PreferenceManager
import com.miberen.mapapp.R
import waypoints.RouteDatabase
import model.GeoPoint
import model.LocationUpdate
import model.Waypoint
import navigation.NavState
import navigation.RouteCalculator
import navigation.RouteModel
import notification.ActionIntentBuilder
import notification.NotificationSpec
import provider.LocationProvider
import location.AndroidLocationProvider
import app.geo.DateFormatHelper
import app.geo.DistanceFormatter
import app.geo.DistanceUnits
import app.geo.LocationProvider as LocationHelper
import app.geo.Logger
import app.geo.UnitLabels
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

/**
 * Besides being a LifecycleService, the class is its own listener for location fixes, heading
 * changes, audio focus, TextToSpeech init and preference changes. onProviderStatusChanged, onInit
 * and onAudioFocusChange have empty bodies.
 */
class TrackingService : LifecycleService(), LocationProvider.LocationUpdateListener,
    UnitLabels.SensorListener, AudioManager.OnAudioFocusChangeListener, TextToSpeech.OnInitListener,
    SharedPreferences.OnSharedPreferenceChangeListener {

    inner class TrackingBinder : Binder() {
        /**
         * Set only by startTrackRoute when the route has points; it stays -1 until then and is not
         * reset by stopRouting.
         */
        var routeId = -1L
            private set
        /**
         * Taken from the goto target waypoint, so it is -1 whenever no goto target is set.
         */
        val trackId: Long
            get() = gotoTarget?.getId() ?: -1L
        val initialMaxSpeed: Float
            get() = maxSpeed

        /**
         * This is the bearing updateTrackLocation stores when a fix has moved farther than the two
         * fixes' summed accuracy, so it stays unchanged while standing still.
         */
        val gpsDelta: Float
            get() = gpsDeltaValues.bearing

        val acceleration: Float
            get() = this@TrackingService.acceleration

        val lastLocation: Location?
            get() = this@TrackingService.lastLocation

        val length: Float
            get() = this@TrackingService.length

        val distanceTrack: Float
            get() = this@TrackingService.distanceTrack

        val stateFlags: Int
            get() = state

        val currentSpeed: Float
            get() = this@TrackingService.currentSpeed

        val maxSpeedTrack: Float
            get() = this@TrackingService.maxSpeedTrack

        val navRoute: RouteModel?
            get() = this@TrackingService.navRoute

        /**
         * Prefers the goto target's name. Otherwise it falls back to the route tracker's waypoint
         * label, and gives null when neither exists.
         */
        val routeName: String?
            get() {
                val target = gotoTarget
                if (target != null) {
                    val name = target.getName()
                    if (name != null) {
                        return name
                    }
                }

                return routeTracker?.getWaypointLabel()
            }

        /**
         * While recording, this is the elapsed time of the current segment plus the time banked by
         * earlier pauses. For example, 60000 ms banked and a segment started 30 s ago gives 90000.
         * Paused or waiting returns only the banked time; any other state returns 0.
         */
        val timeTrackMillis: Long
            get() = when {
                hasStateFlag(STATE_FLAG_TRACK_RECORD) -> System.currentTimeMillis() - trackStartTime + timeTrackSoFar
                hasStateFlag(STATE_FLAG_TRACK_RECORD_PAUSE or STATE_FLAG_TRACK_RECORD_WAITING) -> timeTrackSoFar
                else -> 0L
            }

        /**
         * movingTime only holds moving spans that have already ended; processLocation adds to it
         * when movement stops. While moving, the open span since stateChangeTime is added. For
         * example, 120000 ms stored and moving for the last 10 s gives 130000.
         */
        fun getMovingTimeMillis(): Long {
            return if (!moving || stateChangeTime <= 0L) {
                movingTime
            } else movingTime + (System.currentTimeMillis() - stateChangeTime)
        }

        /**
         * While locate-me, routing, goto or recording is set and distance has been counted, this
         * divides distanceAccum by whole seconds since firstFixTime; for example, 500 m over 100 s
         * gives 5 m/s. Otherwise it uses the totals that stopTrackRecord folds into
         * avgSpeedDistance and avgSpeedTime.
         */
        val averageSpeed: Float
            get() {
                if (hasStateFlag(STATE_FLAG_LOCATE_ME or STATE_FLAG_ROUTING or STATE_FLAG_GOTO or STATE_FLAG_TRACK_RECORD)
                    && distanceAccum > 0f
                ) {
                    val secs = (System.currentTimeMillis() - firstFixTime) / 1000L
                    if (secs > 0L) {
                        return distanceAccum / secs
                    }
                }
                // avgSpeedTime is in milliseconds, so it is cut to whole seconds before dividing.
                return if (avgSpeedTime != 0L) avgSpeedDistance / (avgSpeedTime / 1000L) else 0f
            }

        val targetPoint: GeoPoint?
            get() = this@TrackingService.targetPoint

        /**
         * Returns the shared locationValues object, refilled on each read: GPS delta bearing while
         * moving, magnetometer heading otherwise. A caller that keeps the reference sees it
         * overwritten on the next read.
         */
        val values: LocationUpdate
            get() {
                if (moving) {
                    locationValues.copyFrom(gpsDeltaValues)
                } else {
                    locationValues.copyFrom(magValues)
                }

                return locationValues
            }

        val targetLocation: Location?
            get() = gotoTarget?.toLocation()

        val targetBearing: Float
            get() = this@TrackingService.targetBearing

        val targetDistance: Float
            get() = this@TrackingService.targetDistance

        /**
         * Computes total length minus (tracker remaining length plus distance to the current
         * target), clamped to [0, total]. For example, total 1000, remaining 600 and target 100
         * away gives 1000 - 700 = 300.
         */
        val routeRemaining: Float
            get() {
                val routeTracker = routeTracker ?: return 0f
                val remaining = (routeTracker.getRemainingLength() + targetDistance).toFloat()

                return max(0.0, min(routeTracker.getTotalLength(), routeTracker.getTotalLength() - remaining))
                    .toFloat()
            }

        /**
         * The tracker's remaining length plus the straight-line distance to its current target, or
         * 0 when no route is loaded.
         */
        val routeProgress: Float
            get() {
                val routeTracker = routeTracker ?: return 0f
                return (routeTracker.getRemainingLength() + targetDistance).toFloat()
            }

        /**
         * Stops the locate-me mode before another mode starts.
         *
         * @return true if the state changed.
         */
        private fun restartLocating(): Boolean {
            // The state is captured first so the result can report whether clearing the locate-me
            // bits changed anything.
            val oldState = state
            if (hasStateFlag(STATE_FLAG_LOCATE_ME_WAITING)) {
                clearStateFlagFor(STATE_FLAG_LOCATE_ME_WAITING)
            }
            if (hasStateFlag(STATE_FLAG_LOCATE_ME)) {
                clearStateFlagFor(STATE_FLAG_LOCATE_ME)
            }
            // stopFollowPosition only stops the provider when no bits remain in `state`. If
            // another mode is still set, the provider keeps running for it.
            stopFollowPosition()
            cancelNotificationById(TRACK_NOTIFICATION_ID_LOCATE_ME)
            return oldState != state
        }

        /**
         * Zeroes distanceTrack only when no mode, including a paused recording, is set. Starting a
         * second mode therefore does not wipe the distance of one already running.
         */
        private fun resetDistanceTrack() {
            if (hasStateFlag(
                    STATE_FLAG_LOCATE_ME or STATE_FLAG_NAV or STATE_FLAG_ROUTING or STATE_FLAG_GOTO or
                            STATE_FLAG_TRACK_RECORD_PAUSE or STATE_FLAG_TRACK_RECORD
                )
            ) {
                return
            }
            this@TrackingService.distanceTrack = 0f
        }

        fun setMapBounds(
            topLat: Double,
            leftLon: Double,
            bottomLat: Double,
            rightLon: Double
        ) {
        }

        /**
         * Starts the location updates.
         *
         * @return 0... all fine, 1... another mode is running, 2... locating is already running, 3... locating could not be started.
         */
        fun startLocating(): Int {
            // Only the active bits of routing, goto and recording (plus pause) block locate-me
            // here; their WAITING bits do not.
            if (hasStateFlag(STATE_FLAG_ROUTING or STATE_FLAG_GOTO or STATE_FLAG_TRACK_RECORD_PAUSE or STATE_FLAG_TRACK_RECORD)) {
                return 1
            }

            if (hasStateFlag(STATE_FLAG_LOCATE_ME or STATE_FLAG_LOCATE_ME_WAITING)) {
                return 2
            }

            // By this point none of the blocking modes is set, so distanceTrack is usually cleared
            // unless navigation or its waiting bit is set.
            resetDistanceTrack()

            // read the last known location
            CoroutineScope(Dispatchers.IO).launch {
                val location = getBestLocation()
                // publishLastKnownLocation may show a Toast, so it is switched back to the main
                // thread after the IO lookup.
                withContext(Dispatchers.Main) {
                    publishLastKnownLocation(location, true)
                }
            }

            // The 0, 2 or 3 result of the service's startLocateMe is passed through unchanged.
            return startLocateMe()
        }

        /**
         * Stops any following position mode.
         */
        fun stopLocateMe() {
            // Both locate-me bits are cleared. fireStateUpdate then notifies the callbacks only if
            // `state` differs from the last state they were sent.
            if (hasStateFlag(STATE_FLAG_LOCATE_ME_WAITING)) {
                clearStateFlagFor(STATE_FLAG_LOCATE_ME_WAITING)
            }
            if (hasStateFlag(STATE_FLAG_LOCATE_ME)) {
                clearStateFlagFor(STATE_FLAG_LOCATE_ME)
            }
            if (followingPosition) {
                stopFollowPosition()
            }
            fireStateUpdate()

            cancelNotificationById(TRACK_NOTIFICATION_ID_LOCATE_ME)
        }

        /**
         * Starts following the route with the given id.
         *
         * @param routeId
         */
        fun startTrackRoute(routeId: Long): Boolean {
            // Refuses while a goto is set or waiting, so route following and goto never run
            // together from this side.
            if (hasStateFlag(STATE_FLAG_GOTO or STATE_FLAG_GOTO_WAITING)) {
                return false
            }

            restartLocating()
            startForegroundNotification(TRACK_NOTIFICATION_ID_ROUTING)

            // The route points are read synchronously on the calling thread. A null or empty list
            // leaves routeId and the tracker unchanged and returns false.
            val wptList = RouteDatabase.getInstance(this@TrackingService).getRoutePoints(routeId)
            if (wptList != null && wptList.size != 0) {
                this.routeId = routeId
                resetDistanceTrack()
                // A new tracker replaces any previous one, so restarting a route begins again at
                // its first waypoint.
                this@TrackingService.routeTracker = RouteProgressTracker(wptList)
                val firstWpt = this@TrackingService.routeTracker?.getCurrentWaypoint()
                if (firstWpt != null) {
                    setTargetPoint(firstWpt)
                    startGpsListener()
                    // Only the WAITING bit is set here; processLocation turns it into ROUTING on
                    // the next fix.
                    addStateFlagFor(STATE_FLAG_ROUTING_WAITING)
                    fireStateUpdate()
                    return true
                }
            }

            return false
        }

        /**
         * reroute = true skips posting the notification and starting GPS, since both are already
         * running from the first call.
         */
        fun startNavRoute(navRoute: RouteModel, reroute: Boolean = false) {
            restartLocating()

            // complexRouting is a constant true, so TTS is created on every call. initTts only
            // builds it once.
            if (complexRouting) {
                initTts()
            }

            if (!reroute) {
                startForegroundNotification(TRACK_NOTIFICATION_ID_NAV)
                startGpsListener()
            }

            this@TrackingService.navRoute = navRoute

            // Navigation starts active at once only if another mode already holds a fix with
            // accuracy under 200 m. In every other case it waits for the first fix, like the other
            // modes.
            if (hasStateFlag(STATE_FLAG_NAV or STATE_FLAG_GOTO or STATE_FLAG_TRACK_RECORD) && lastLocation != null) {
                if (lastLocation!!.accuracy < 200f) {
                    addStateFlagFor(STATE_FLAG_NAV)
                } else {
                    addStateFlagFor(STATE_FLAG_NAV_WAITING)
                }
            } else {
                addStateFlagFor(STATE_FLAG_NAV_WAITING)
            }

            // A fresh RouteCalculator is made for each call, and processLocation feeds it fixes
            // while NAV is set.
            routeCalculator = RouteCalculator(navRoute)

            fireStateUpdate()
        }

        fun startGotoTarget(
            lat: Double,
            lon: Double,
            label: String,
            id: Long
        ): Boolean {
            // Refuses while route following is set or waiting, which mirrors the goto check in
            // startTrackRoute.
            if (hasStateFlag(STATE_FLAG_ROUTING or STATE_FLAG_ROUTING_WAITING)) {
                return false
            }

            restartLocating()
            startForegroundNotification(TRACK_NOTIFICATION_ID_GOTO)
            startGpsListener()

            resetDistanceTrack()

            // The target is held as a Waypoint so that trackId, routeName and targetLocation can
            // read it back.
            gotoTarget = Waypoint(id, label, lat, lon, System.currentTimeMillis(), 12)
            addStateFlagFor(STATE_FLAG_GOTO_WAITING)

            fireStateUpdate()

            return true
        }

        /**
         * Start recording a track.
         */
        fun startTrackRecord() {
            // Resets every per-track counter before GPS starts, so the first fix of the new
            // recording counts from zero.
            restartLocating()
            startForegroundNotification(TRACK_NOTIFICATION_ID_TRACKRECORD)
            distanceAccum = 0f
            this@TrackingService.maxSpeedTrack = 0f
            this@TrackingService.distanceTrack = 0f
            firstFixTime = 0L
            setTimeTrackSoFar(0L)
            lastDistanceLocation = null
            lastRouteLocation = null
            startGpsListener()
            // If navigation, routing or goto already has a fix better than 200 m, recording starts
            // at once with a fresh start time. Otherwise it waits and processLocation sets the
            // start time on the next fix.
            if (hasStateFlag(STATE_FLAG_NAV or STATE_FLAG_ROUTING or STATE_FLAG_GOTO) && lastLocation != null) {
                if (lastLocation!!.accuracy < 200f) {
                    addStateFlagFor(STATE_FLAG_TRACK_RECORD)
                    setTimeTrackSoFar(0L)
                    setTrackStartTimeFor(System.currentTimeMillis())
                } else {
                    addStateFlagFor(STATE_FLAG_TRACK_RECORD_WAITING)
                }
            } else {
                addStateFlagFor(STATE_FLAG_TRACK_RECORD_WAITING)
            }
            fireStateUpdate()
        }

        fun resumeTrackRecord(): Boolean {
            // Returns false without changes unless a recording is paused.
            if (hasStateFlag(STATE_FLAG_TRACK_RECORD_PAUSE)) {
                clearStateFlagFor(STATE_FLAG_TRACK_RECORD_PAUSE)
                startGpsListener()

                val location = lastLocation
                // Same shortcut as startTrackRecord: an existing fix under 200 m from routing or
                // goto resumes at once. Otherwise the segment timer starts on the next fix.
                if (hasStateFlag(STATE_FLAG_ROUTING or STATE_FLAG_GOTO) && location != null && location.accuracy < 200f) {
                    addStateFlagFor(STATE_FLAG_TRACK_RECORD)
                    setTrackStartTimeFor(System.currentTimeMillis())
                } else {
                    addStateFlagFor(STATE_FLAG_TRACK_RECORD_WAITING)
                }

                fireStateUpdate()
                return true
            }
            return false
        }

        fun stopTrackRecord() {
            val last = lastLocation
            // Stores the last fix as a final track point unless it was already the last stored
            // point or the state is exactly a paused recording.
            if (last != null && last != lastRouteLocation && state != STATE_FLAG_TRACK_RECORD_PAUSE) {
                trackDatabase?.addTrackPoint(last, currentSpeed, gpsDeltaValues.bearing)
            }
            // The session's distance and elapsed time are folded into the totals that averageSpeed
            // falls back to. For example, 1200 m over 600 s adds 1200 to avgSpeedDistance and
            // 600000 to avgSpeedTime.
            if (firstFixTime != 0L) {
                lastTickTime = System.currentTimeMillis()
                avgSpeedDistance += distanceAccum
                avgSpeedTime += lastTickTime - firstFixTime
                firstFixTime = 0L
                distanceAccum = 0f
                lastDistanceLocation = null
                lastRouteLocation = null
            }
            clearStateFlagFor(STATE_FLAG_TRACK_RECORD_WAITING)
            clearStateFlagFor(STATE_FLAG_TRACK_RECORD_PAUSE)
            clearStateFlagFor(STATE_FLAG_TRACK_RECORD)
            // GPS is kept only if another mode still needs it.
            stopGpsIfIdle()
            fireStateUpdate()
            // updateForeground leaves the foreground, or promotes another mode's notification,
            // depending on which bits remain.
            updateForeground(TRACK_NOTIFICATION_ID_TRACKRECORD)
        }

        fun stopAndSave(trackName: String?) {
            // Stopping runs synchronously first, so the final point is written before the save
            // starts on the IO thread.
            stopTrackRecord()

            // save to db
            CoroutineScope(Dispatchers.IO).launch {
                trackDatabase?.saveTrack(trackName)
            }
        }

        /**
         * Adds the callback object to the list.
         *
         * @param cb
         */
        fun registerCallback(cb: TrackingServiceCallback) {
            // Locks the same list that every broadcast loop locks, so registration never overlaps
            // a beginBroadcast/finishBroadcast pair.
            synchronized(callbacks) { callbacks.register(cb) }
        }

        /**
         * Removes the callback object from the list.
         *
         * @param cb
         */
        fun unregisterCallback(cb: TrackingServiceCallback) {
            synchronized(callbacks) {
                callbacks.unregister(cb)
            }
        }

        @Synchronized
        fun stopGoto() {
            clearStateFlagFor(STATE_FLAG_GOTO_WAITING)
            clearStateFlagFor(STATE_FLAG_GOTO)
            stopGpsIfIdle()
            lastGotoLocation = null
            fireStateUpdate()
            updateForeground(TRACK_NOTIFICATION_ID_GOTO)
        }

        fun stopNavRoute() {
            // resetTracking clears both nav bits, drops the calculator and route, and updates the
            // notifications.
            resetTracking()
        }

        @Synchronized
        fun stopRouting() {
            this@TrackingService.routeTracker = null
            clearStateFlagFor(STATE_FLAG_ROUTING_WAITING)
            clearStateFlagFor(STATE_FLAG_ROUTING)
            stopGpsIfIdle()
            fireStateUpdate()
            updateForeground(TRACK_NOTIFICATION_ID_ROUTING)
        }

        /**
         * Stops only the modes still waiting for a first fix; active modes are left running.
         */
        fun stopByFlags() {
            if (hasFlags(stateFlags, STATE_FLAG_LOCATE_ME_WAITING)) {
                stopLocateMe()
            }
            if (hasFlags(stateFlags, STATE_FLAG_GOTO_WAITING)) {
                stopGoto()
            }
            if (hasFlags(stateFlags, STATE_FLAG_TRACK_RECORD_WAITING)) {
                stopTrackRecord()
            }
            if (hasFlags(stateFlags, STATE_FLAG_ROUTING_WAITING)) {
                stopRouting()
            }
            if (hasFlags(stateFlags, STATE_FLAG_NAV_WAITING)) {
                stopNavRoute()
            }
        }

        fun stopAll() {
            // Does nothing while a recording is active, so an ongoing recording cannot be ended
            // this way. A paused recording is not protected.
            if (hasStateFlag(STATE_FLAG_TRACK_RECORD)) {
                return
            }

            if (hasStateFlag(STATE_FLAG_NAV or STATE_FLAG_NAV_WAITING)) {
                stopNavRoute()
            }

            if (hasStateFlag(STATE_FLAG_ROUTING or STATE_FLAG_ROUTING_WAITING)) {
                stopRouting()
            }

            if (hasStateFlag(STATE_FLAG_GOTO or STATE_FLAG_GOTO_WAITING)) {
                stopGoto()
            }

            if (hasStateFlag(STATE_FLAG_LOCATE_ME or STATE_FLAG_LOCATE_ME_WAITING)) {
                stopLocateMe()
            }

            // Clears every bit that is left, including TRACK_RECORD_PAUSE and any bit the stop
            // calls did not handle.
            state = STATE_FLAG_NONE

            // Stops the provider even if stopGpsIfIdle already did; stopLocationUpdates also sets
            // gpsActive to false.
            stopLocationUpdates()
        }

        /**
         * Pauses the running track recording.
         */
        fun pauseTracking(): Boolean {
            // Returns false unless recording is active. A waiting or already paused recording is
            // left alone.
            if (hasStateFlag(STATE_FLAG_TRACK_RECORD)) {
                clearStateFlagFor(STATE_FLAG_TRACK_RECORD)
                addStateFlagFor(STATE_FLAG_TRACK_RECORD_PAUSE)
                stopGpsIfIdle()
                trackDatabase?.onTrackPaused()
                // Banks the current segment. For example, 60000 ms banked and a segment started 45
                // s ago leaves 105000 ms, which timeTrackMillis reports while paused.
                setTimeTrackSoFar(timeTrackSoFar + (System.currentTimeMillis() - trackStartTime))
                fireStateUpdate()
                // Rebuilding the notification while the pause bit is set swaps its Pause button
                // for Resume.
                showNotificationFromResource(
                    TRACK_NOTIFICATION_ID_TRACKRECORD,
                    R.string.track_record_paused
                )
                return true
            }
            return false
        }

        @Synchronized
        fun resetByFlags(flags: Int) {
            if ((flags and 0x01) == 0x01) {
                lastDistanceLocation = null
                this@TrackingService.length = 0.0f
            }
            if ((flags and 0x02) == 0x02) {
                lastDistanceLocation = null
                avgSpeedDistance = 0.0f
                // The chained assignments zero distanceAccum together with avgSpeedDistance, and
                // firstFixTime together with avgSpeedTime.
                distanceAccum = avgSpeedDistance
                avgSpeedTime = 0L
                firstFixTime = avgSpeedTime
            }
            if ((flags and 0x04) == 0x04) {
                maxSpeed = 0.0f
            }
            if ((flags and 0x08) == 0x08) {
                speedCorrection = 0.0f
            }
        }

        /**
         * A cached fix younger than 5 minutes (300000 ms) wins. If it is older, the provider's
         * last known fix is used when it is newer. For example, a cached fix 10 minutes old loses
         * to a system fix 2 minutes old.
         */
        private fun getBestLocation(): Location? {
            val last = lastLocation
            if (last != null) {
                if (System.currentTimeMillis() - last.time < 5 * 60 * 1000L) {
                    return last
                }

                val lastFix = LocationHelper.getLastKnownLocation(this@TrackingService)
                if (lastFix != null && lastFix.time > last.time) {
                    return lastFix
                }
            }

            // Reached when there is no cached fix, or when the cached fix is stale and the system
            // fix is not newer.
            return LocationHelper.getLastKnownLocation(this@TrackingService)
        }

        fun updateLastLocation() {
            CoroutineScope(Dispatchers.Main).launch {
                val loc: Location? = withContext(Dispatchers.IO) {
                    getBestLocation()
                }
                // 4096 is 0x1000, the value of STATE_FLAG_LOCATE_ME. While locate-me is active,
                // live fixes are already broadcast, so the last known fix is not published over
                // them.
                if (loc != null && !this@TrackingService.hasStateFlag(4096)) {
                    this@TrackingService.publishLastKnownLocation(loc, true)
                }
            }
        }

        /**
         * Creates a new track row named after the given name, or the current date and time when it
         * is blank. It loads the row back to build its metrics on IO, then posts a "track saved"
         * notification on the main thread.
         */
        fun showTrackSavedNotification(preSetTrackName: String?) {
            CoroutineScope(Dispatchers.Main).launch {
                var trackName: String? = null
                var summary: TrackMetrics? = null

                // the track is created and loaded off the main thread
                val itId = withContext(Dispatchers.IO) {
                    val dba = TrackDatabase.getInstance(this@TrackingService.applicationContext)
                    trackName = if (preSetTrackName.isNullOrBlank())
                        DateFormatHelper.formatNow() else preSetTrackName
                    val trackId = dba.createTrack(Track2(trackName!!, "", ""))
                    val track1 = dba.getTrack(trackId)
                    if (track1 != null) {
                        summary = TrackMetrics(track1)
                    }

                    trackId
                }

                // -1 from createTrack is treated as a failed insert, and no notification is shown.
                if (itId != -1L) {

                    val b = this@TrackingService.createNotificationBuilder()
                    val context: Context = this@TrackingService
                    b.setLargeIcon(
                        BitmapFactory.decodeResource(
                            context.resources,
                            R.mipmap.ic_launcher
                        )
                    )
                    b.setSmallIcon(R.drawable.ic_notification)
                    b.setContentTitle("${context.getString(R.string.track_saved)} ($trackName)")
                    summary?.let { s ->
                        b.setContentText(HtmlCompat.fromHtml(ShareMenuHelper.describeMetrics(context, s), 0))
                    }

                    val intent = Intent(context, TrackDetailsFragmentActivity::class.java)
                    intent.putExtra("trackId", itId)
                    // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0
                    // for this activity, so the trackId extra is always the current one.
                    val pi =
                        PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT)
                        )

                    b.setContentIntent(pi)
                    b.setAutoCancel(true)
                    val action = NotificationCompat.Action(
                        R.drawable.ic_view,
                        context.getString(R.string.view), pi
                    )
                    b.addAction(action)

                    val notManager = this@TrackingService.notificationManager
                    // Id 6 is the same value as TRACK_NOTIFICATION_ID_RESERVED, which onDestroy
                    // also cancels.
                    notManager.notify(6, b.build())
                }
            }
        }

        /**
         * Sends made-up values (at the last known position) to the callbacks, so the datafields
         * can be tried without a fix.
         */
        fun sendTestValues(speed: Double, altitude: Double, bearing: Double, accuracy: Double) {
            // Copies the last known system fix, or starts from an empty "test" location, so the
            // made-up values sit at a real position when there is one.
            val loc = Location(LocationHelper.getLastKnownLocation(this@TrackingService) ?: Location("test"))
            loc.speed = speed.toFloat()
            loc.altitude = altitude
            loc.bearing = bearing.toFloat()
            loc.accuracy = accuracy.toFloat()
            loc.time = System.currentTimeMillis()
            // The values argument is null, so callbacks only get the Location itself.
            broadcastLocation(loc, null)
        }

        /**
         * Go to the stored route point [pointId], named by its label; false if there is no such
         * point or a route is being calculated.
         */
        fun startNavigation(pointId: Long): Boolean {
            // Returns false if the point does not exist. A missing label becomes an empty string,
            // and startGotoTarget still refuses while routing.
            val p = RouteDatabase.getInstance(this@TrackingService).getPoint(pointId) ?: return false
            return startGotoTarget(p.latitude, p.longitude, p.getStringAttribute("label") ?: "", pointId)
        }
    }

    /**
     * Pairs a built Notification with the NotificationSpec describing it. Only
     * buildTrackingNotification fills in the spec; buildForegroundNotification leaves it null.
     */
    private class TrackingNotification(val notification: Notification) {
        var action: NotificationSpec? = null
    }

    private var vibrator: Vibrator? = null
    private var vibrateOnFix = false
    private lateinit var audioMan: AudioManager

    private var focusRequest: AudioFocusRequest? = null

    private var soundPool: SoundPool? = null
    private var soundStart = 0
    private var soundBeep = 0
    private var beepOnFix = false
    /**
     * Timestamp of the last sound played; playSound skips any request within 2000 ms of it.
     */
    private var lastSoundTime: Long = 0

    /**
     * Built by setTargetPoint from the current route waypoint. The routing branch of
     * processLocation runs only while it is non-null.
     */
    private var targetLocation: Location? = null
    private var targetPoint: GeoPoint? = null
    private var targetBearing = 0f
    private var targetDistance = 0f

    /**
     * Constant true, so startNavRoute always creates the TextToSpeech engine.
     */
    private val complexRouting = true

    private lateinit var appPreferences: SharedPreferences
    private var handler: Handler? = null
    private val binder = TrackingBinder()
    private val callbacks = RemoteCallbackList<TrackingServiceCallback>()
    /**
     * A reusable buffer returned by TrackingBinder.values. It is overwritten on every read of that
     * property.
     */
    private val locationValues = LocationUpdate()
    /**
     * A buffer into which publishLastKnownLocation copies magValues before broadcasting them.
     */
    private val gpsValues = LocationUpdate()
    /**
     * Bearing and fix quality come from updateTrackLocation. This is what callbacks get while
     * moving.
     */
    private var gpsDeltaValues = LocationUpdate(LocationUpdate.Source.GPS_DELTA)
    /**
     * Heading from onHeadingChanged. It starts with fix quality 0, and the code only treats
     * quality 3 as good enough to broadcast.
     */
    private var magValues = LocationUpdate(LocationUpdate.Source.MAG_SENSOR).apply { setFixQuality(0) }

    private var tts: TextToSpeech? = null

    private var gotoTarget: Waypoint? = null
    private var lastGotoLocation: Location? = null
    /**
     * Distance in meters at which a goto ends by itself. -1 turns this off; it is read from
     * preferences in onCreate.
     */
    private var gotoStopDistance = -1

    private var routeTracker: RouteProgressTracker? = null
    private var routeCalculator: RouteCalculator? = null
    private var navRoute: RouteModel? = null

    /**
     * A single thread, so processLocation and updateLocationStub never run at the same time. It is
     * shut down in onDestroy, after which onLocationUpdate drops fixes.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private var locationProvider: LocationProvider? = null
    private var gpsListener: UnitLabels? = null
    private var stopReceiver: BroadcastReceiver? = null

    private val locationSettings = RouteSummary().apply { setEnabled(false) }
    private val distanceFormatter = DistanceFormatter()

    /**
     * moving comes from currentSpeed > 0. wasMoving is the value from the last processed fix and
     * is used to spot changes.
     */
    private var moving = false
    private var wasMoving = false
    /**
     * Time the current moving span began. movingTime is the sum of moving spans that have already
     * ended.
     */
    private var stateChangeTime: Long = 0
    private var movingTime = 0L

    private var length = 0.0f // the distance in meters of the current movement
    private var distanceAccum = 0.0f // accumulates distance for avg calculations based on fix times
    private var distanceTrack = 0f // used to accumulate the distance of the current track recording
    private var avgSpeedDistance = 0.0f
    private var avgSpeedTime: Long = 0
    /**
     * The anchor fix for bearing updates. It moves only when a fix leaves the two fixes' combined
     * accuracy range.
     */
    private var trackingLocation: Location? = null
    private var lastLocation: Location? = null
    /**
     * The fix before the current one, used for the time step in the acceleration calculation.
     */
    private var previousLocation: Location? = null
    /**
     * The distance anchor used when not recording; it advances only after more than 4 m of
     * movement.
     */
    private var lastDistanceLocation: Location? = null
    /**
     * The last fix stored as a track point. The next point is stored only 4 m or more away from
     * it.
     */
    private var lastRouteLocation: Location? = null
    /**
     * Time of the last broadcast fix. onHeadingChanged sends heading-only updates only after 3 s
     * without a fix.
     */
    private var lastLocationTime: Long = -1L
    private var lastBroadcastTime = 0L
    private var speed = 0.0f
    private var maxSpeed = 0.0f
    private var currentSpeed = 0f
    private var acceleration = 0.0f
    private var speedCorrection = 0.0f
    private var firstFixTime: Long = 0
    private var maxSpeedTrack = 0f
    private var lastTickTime: Long = 0
    private var timeTrackSoFar = 0L
    private var trackStartTime = 0L

    /**
     * A bitmask of STATE_FLAG_* values. notifiedState is the last mask sent to the callbacks, and
     * fireStateUpdate compares the two.
     */
    private var state = 0
    private var notifiedState = 0

    private var gpsActive = false
    private var followingPosition = false
    private var channelCreated = false
    /**
     * True once startForeground has run. Later modes post their own notifications instead of
     * calling it again.
     */
    private var foregroundStarted = false

    private var trackDatabase: TrackDatabase? = null
    /**
     * lastNotificationId is the most recent mode notification posted beside the foreground one.
     * foregroundNotificationId is the mode whose content the foreground notification (id 11)
     * shows. Both are -1 when unset.
     */
    private var lastNotificationId = -1
    private var foregroundNotificationId = -1

    /**
     * A private preference file named after the class, kept apart from the default preferences
     * that hold the user settings.
     */
    private val appPrefs: SharedPreferences by lazy { getSharedPreferences(javaClass.name, 0) }

    override fun onBind(intent: Intent): IBinder {
        // LifecycleService needs super.onBind to run for its lifecycle dispatch, even though its
        // result is not used.
        super.onBind(intent)
        return binder
    }

    override fun onCreate() {
        super.onCreate()

        // Runs first, so the saved counters and a paused recording bit are in place before any
        // client can bind.
        loadState()

        val ctx = applicationContext
        locationProvider = createLocationProvider()

        audioMan = getSystemService(AUDIO_SERVICE) as AudioManager
        trackDatabase = TrackDatabase.getInstance(this)

        appPreferences = PreferenceManager.getDefaultSharedPreferences(ctx)

        beepOnFix = appPreferences.getBoolean(PREF_BEEP_ON_FIX, true)
        // The sound pool is built only if beeps are on at creation time. Turning the preference on
        // later only changes beepOnFix, and playSound then has no pool to play.
        if (beepOnFix) initSoundPool()

        var stopDistance = -1
        // A value that is not a number is logged, and the goto stop distance stays -1 (off).
        try {
            val stopDistanceStr = appPreferences.getString("pref_goto_stop_dist", "-1")
            if (stopDistanceStr != null) {
                stopDistance = Integer.parseInt(stopDistanceStr)
            }
        } catch (e: NumberFormatException) {
            Logger.error(e)
        }
        gotoStopDistance = stopDistance

        appPreferences.registerOnSharedPreferenceChangeListener(this)

        initLocationListener()

        // The receiver handles the broadcast actions attached to the notification buttons. The
        // actions added here must match the cases in StopActionReceiver.
        stopReceiver = StopActionReceiver()
        val intFilt = IntentFilter()
        intFilt.addAction(ACTION_STOP_LOCATE_ME)
        intFilt.addAction(ACTION_STOP_GOTO_TARGET)
        intFilt.addAction(ACTION_STOP_ROUTING)
        intFilt.addAction(ACTION_STOP_TRACKRECORD)
        intFilt.addAction(ACTION_PAUSE_TRACKRECORD)
        intFilt.addAction(ACTION_CONTINUE_TRACKRECORD)
        intFilt.addAction(ACTION_START_TRACKRECORD)

        NetworkChecker.registerReceiver(this, stopReceiver!!, intFilt, true)

        vibrator = NetworkChecker.getVibrator(this)
    }

    /**
     * Watches the beep_on_fix preference and switches the location provider
     * if it changed while the service is idle.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) {
        // Only two keys matter. A provider change is applied only while no mode is set, so a
        // running mode never loses its provider mid-stream.
        if (prefs == null || key == null) return
        if (key == PREF_BEEP_ON_FIX) {
            beepOnFix = prefs.getBoolean(PREF_BEEP_ON_FIX, true)
        } else if (key == PREF_LOCATION_PROVIDER && state == STATE_FLAG_NONE) {
            val id = prefs.getString(PREF_LOCATION_PROVIDER, DEFAULT_LOCATION_PROVIDER_ID)
                ?: DEFAULT_LOCATION_PROVIDER_ID
            if (id != locationProvider?.getId()) {
                locationProvider = createLocationProvider()
            }
        }
    }

    /**
     * Creates one of the available location providers.
     *
     * @return a [LocationProvider] instance, never null.
     */
    private fun createLocationProvider(): LocationProvider {
        val ctx = applicationContext
        val prefs = PreferenceManager.getDefaultSharedPreferences(ctx)
        val specs = MapAppSpecificsLoader.getInstance(ctx)
        val providerId =
            prefs.getString(PREF_LOCATION_PROVIDER, DEFAULT_LOCATION_PROVIDER_ID)
                ?: DEFAULT_LOCATION_PROVIDER_ID

        // Falls back to AndroidLocationProvider when no provider matches the saved id.
        return specs.getLocationProviders().getProvider(ctx, providerId)
            ?: AndroidLocationProvider(ctx)
    }

    private fun initTts() {
        if (tts == null) {
            tts = TextToSpeech(this, this)
        }
    }

    private fun handleNotificationAction(action: NotificationSpec) {}

    private fun onNotificationCancelled(id: Int) {
        // Noop
    }

    /**
     * Shows the notification by the given resource id.
     *
     * @param notificationId
     * @param stringResId
     */
    private fun showNotificationFromResource(notificationId: Int, stringResId: Int) {
        showNotification(notificationId, getString(stringResId))
    }

    /**
     * Creates a [Notification] to start as foreground service.
     *
     * @return the [Notification]
     */
    private fun buildForegroundNotification(): TrackingNotification {
        val notificationBuilder = createNotificationBuilder()
        notificationBuilder.setSmallIcon(R.mipmap.ic_launcher)
        notificationBuilder.setOngoing(true)
        notificationBuilder.setContentTitle(getString(R.string.track_record_tracking))
        notificationBuilder.setContentText(getString(R.string.app_name))

        val ctx = applicationContext
        val specs = MapAppSpecificsLoader.getInstance(ctx)
        val i = Intent(ctx, specs.settingsActivityClass)
        val launchApp = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE)
        notificationBuilder.setContentIntent(launchApp)

        notificationBuilder.extend(NotificationCompat.WearableExtender())
        return TrackingNotification(notificationBuilder.build())
    }

    private val notificationManager: NotificationManager
        get() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /**
     * Starts the service as a foreground service.
     */
    private fun startForegroundNotification(notificationId: Int) {
        // The first mode to start makes the service foreground under id 11 and records itself as
        // the foreground mode. Any later mode posts its own notification under its id and is
        // remembered in lastNotificationId. Failures are logged and swallowed.
        try {
            val notification = buildForegroundNotification()
            if (!foregroundStarted) {
                startForeground(TRACK_NOTIFICATION_ID_FOREGROUND, notification.notification)
                foregroundNotificationId = notificationId
                foregroundStarted = true
            } else {
                notificationManager.notify(notificationId, notification.notification)
                lastNotificationId = notificationId
            }

            val action = notification.action
            if (action != null) {
                handleNotificationAction(action)
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Removes the service from the foreground.
     */
    @Suppress("DEPRECATION")
    private fun stopForegroundService() {
        stopForeground(true)
    }

    /**
     * Creates a [Notification] for the given notification id.
     *
     * @param notificationId one of the `TRACK_NOTIFICATION_ID_*` values.
     * @return the notification or null
     */
    private fun buildTrackingNotification(
        notificationId: Int,
        displayName: String
    ): TrackingNotification? {
        // Picks the icon and the action buttons by notification id. Each button is a broadcast of
        // one of the ACTION_* strings, which StopActionReceiver handles. All of them use request
        // code -1, and they stay distinct PendingIntents only because their actions differ.
        try {
            val actions = ArrayList<NotificationCompat.Action>()
            val action = ActionIntentBuilder()
            action.setTitle(getString(R.string.stop))
            val notificationBuilder = createNotificationBuilder()

            val smallIcon = when (notificationId) {
                TRACK_NOTIFICATION_ID_TRACKRECORD -> {
                    val smallIcon = R.drawable.ic_track_record
                    notificationBuilder.setSmallIcon(smallIcon)

                    action.setActionName(ACTION_STOP_TRACKRECORD)
                    val stopPI = PendingIntent.getBroadcast(
                        applicationContext,
                        -1,
                        Intent().setAction(action.getActionName()),
                        NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                    )
                    actions.add(
                        NotificationCompat.Action(
                            R.drawable.ic_stop,
                            getString(R.string.stop),
                            stopPI
                        )
                    )

                    // The button follows the pause bit at build time, so the notification has to
                    // be rebuilt after pausing or resuming to flip between Pause and Resume.
                    if (!hasStateFlag(STATE_FLAG_TRACK_RECORD_PAUSE)) {
                        val pausePI = PendingIntent.getBroadcast(
                            applicationContext,
                            -1,
                            Intent().setAction(ACTION_PAUSE_TRACKRECORD),
                            NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                        )
                        actions.add(
                            NotificationCompat.Action(
                                R.drawable.ic_pause,
                                getString(R.string.track_record_pause),
                                pausePI
                            )
                        )
                    } else {
                        val continuePI = PendingIntent.getBroadcast(
                            applicationContext,
                            -1,
                            Intent().setAction(ACTION_CONTINUE_TRACKRECORD),
                            NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                        )
                        actions.add(
                            NotificationCompat.Action(
                                R.drawable.ic_resume,
                                getString(R.string.resume_label),
                                continuePI
                            )
                        )
                    }

                    smallIcon
                }

                TRACK_NOTIFICATION_ID_ROUTING -> {
                    val smallIcon = R.drawable.ic_routing
                    notificationBuilder.setSmallIcon(smallIcon)
                    action.setActionName(ACTION_STOP_ROUTING)

                    actions.add(
                        NotificationCompat.Action(
                            R.drawable.ic_stop,
                            getString(R.string.stop),
                            PendingIntent.getBroadcast(
                                applicationContext,
                                -1,
                                Intent().setAction(action.getActionName()),
                                NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                            )
                        )
                    )

                    smallIcon
                }

                TRACK_NOTIFICATION_ID_GOTO -> {
                    val smallIcon = R.drawable.ic_goto
                    notificationBuilder.setSmallIcon(smallIcon)
                    action.setActionName(ACTION_STOP_GOTO_TARGET)

                    actions.add(
                        NotificationCompat.Action(
                            R.drawable.ic_stop,
                            getString(R.string.stop),
                            PendingIntent.getBroadcast(
                                applicationContext,
                                -1,
                                Intent().setAction(action.getActionName()),
                                NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                            )
                        )
                    )

                    smallIcon
                }

                TRACK_NOTIFICATION_ID_LOCATE_ME -> {
                    val smallIcon = R.drawable.ic_locate_me
                    notificationBuilder.setSmallIcon(smallIcon)
                    action.setActionName(ACTION_STOP_LOCATE_ME)

                    actions.add(
                        NotificationCompat.Action(
                            R.drawable.ic_stop,
                            getString(R.string.stop),
                            PendingIntent.getBroadcast(
                                applicationContext,
                                -1,
                                Intent().setAction(action.getActionName()),
                                NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                            )
                        )
                    )

                    smallIcon
                }

                else -> {
                    val smallIcon = R.drawable.ic_track_record
                    notificationBuilder.setSmallIcon(smallIcon)
                    action.setActionName(ACTION_STOP_TRACKRECORD)

                    actions.add(
                        NotificationCompat.Action(
                            R.drawable.ic_stop,
                            getString(R.string.stop),
                            PendingIntent.getBroadcast(
                                applicationContext,
                                -1,
                                Intent().setAction(action.getActionName()),
                                NetworkChecker.pendingIntentFlags(PendingIntent.FLAG_ONE_SHOT)
                            )
                        )
                    )

                    smallIcon
                }
            }

            val wearableExtender = NotificationCompat.WearableExtender()
            val largeIconBm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
            notificationBuilder.setLargeIcon(largeIconBm)
            notificationBuilder.setOngoing(true)
            notificationBuilder.setContentTitle(displayName)
            notificationBuilder.setContentText(getString(R.string.app_name))
            val activityClass = MapAppSpecificsLoader.getInstance(applicationContext).settingsActivityClass
            val mainPI = PendingIntent.getActivity(
                this,
                0,
                Intent(this, activityClass),
                NetworkChecker.pendingIntentFlags(0)
            )
            notificationBuilder.setContentIntent(mainPI)
            // The vibration pattern is 0 ms delay, 100 ms on, 50 ms off, 100 ms on.
            notificationBuilder.setVibrate(longArrayOf(0L, 100L, 50L, 100L))
            for (a in actions) {
                notificationBuilder.addAction(a)
            }
            notificationBuilder.extend(wearableExtender)
            val notification = notificationBuilder.build()
            val trackingNotification = TrackingNotification(notification)
            // The spec repeats the title, text, icons and stop action in a plain form that is
            // handed to handleNotificationAction.
            trackingNotification.action = NotificationSpec(
                notificationId,
                displayName, // title
                getString(R.string.app_name), // text
                R.mipmap.ic_launcher, // largeIcon
                smallIcon,
                arrayOf(action)
            )
            return trackingNotification
        } catch (e: Exception) {
            Logger.error(e)
        }

        return null
    }

    /**
     * Shows the notification for the given id to the user.
     *
     * @param notificationId one of the `TRACK_NOTIFICATION_ID_*` values.
     * @param displayName the text to be displayed for the current state.
     */
    private fun showNotification(notificationId: Int, displayName: String) {
        try {
            val tNotification: TrackingNotification? =
                buildTrackingNotification(notificationId, displayName)
            if (tNotification != null) {
                // A mode that owns the foreground notification updates id 11 rather than posting a
                // second notification under its own id.
                val id = if (notificationId == foregroundNotificationId) {
                    TRACK_NOTIFICATION_ID_FOREGROUND
                } else {
                    notificationId
                }
                notificationManager.notify(id, tNotification.notification)
                val action = tNotification.action
                if (action != null) {
                    handleNotificationAction(action)
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Shows the notification for the given id as the foreground notification.
     *
     * @param notificationId the notification id to show.
     */
    private fun showNotificationForState(notificationId: Int) {
        try {
            val tNotification: TrackingNotification? =
                buildTrackingNotification(notificationId, getStateLabel(notificationId))

            if (tNotification != null) {
                // use the same id for all notifications
                notificationManager.notify(TRACK_NOTIFICATION_ID_FOREGROUND, tNotification.notification)

                val action = tNotification.action
                if (action != null) {
                    handleNotificationAction(action)
                }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * @param foregroundId the notification id of the stopped mode.
     */
    private fun updateForeground(foregroundId: Int) {
        // If no foreground bit remains, the service leaves the foreground and resets the ids.
        // Otherwise a mode that had its own notification is promoted. For example, goto starts
        // first (foreground mode 4), then recording posts id 1; when goto stops, id 1 is cancelled
        // and its content is shown under id 11, with foregroundNotificationId = 1.
        val notMan = notificationManager

        if (!isGpsActive()) {
            stopForegroundService()
            foregroundStarted = false
            lastNotificationId = -1
            foregroundNotificationId = -1
        } else if (lastNotificationId != -1) {
            notMan.cancel(lastNotificationId)
            if (lastNotificationId != foregroundId) {
                showNotificationForState(lastNotificationId)
                foregroundNotificationId = lastNotificationId
            }
        }
    }

    /**
     * Cancels the notification of the given id.
     *
     * @param notificationId
     */
    private fun cancelNotificationById(notificationId: Int) {
        notificationManager.cancel(notificationId)
        onNotificationCancelled(notificationId)
    }

    /**
     * Gives an empty label for ids other than recording, routing and goto.
     */
    private fun getStateLabel(notificationId: Int): String {
        var stateStr = ""
        when (notificationId) {
            TRACK_NOTIFICATION_ID_TRACKRECORD -> {
                stateStr = if (hasStateFlag(STATE_FLAG_TRACK_RECORD_PAUSE)) {
                    getString(R.string.track_record_paused)
                } else {
                    getString(R.string.track_record_recording)
                }
            }
            TRACK_NOTIFICATION_ID_ROUTING -> {
                stateStr = getString(R.string.route_following_track)
            }
            TRACK_NOTIFICATION_ID_GOTO -> {
                stateStr = getString(R.string.goto_would_ya_like)
            }
        }

        return stateStr
    }

    private fun createNotificationBuilder(): NotificationCompat.Builder {
        // Channels exist only from API 26 (O). createNotificationChannel registers one at most
        // once per service instance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel()
        }
        return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel() {
        if (!channelCreated) {
            val name = getString(R.string.notification_channel_tracking)
            val channel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT)
            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            // The channel has no sound, so beeps come only from the SoundPool in playSound.
            channel.setSound(null, null)
            notificationManager.createNotificationChannel(channel)
            channelCreated = true
        }
    }

    /**
     * Posts a toast to the UI thread.
     *
     * @param resId
     * @param length
     */
    private fun postToast(resId: Int, length: Int = Toast.LENGTH_SHORT) {
        try {
            // handler is only created in onStartCommand. If the service was only bound, it is null
            // and the toast is dropped.
            val handler = handler
            if (handler != null) {
                handler.post { Toast.makeText(applicationContext, resId, length).show() }
            }
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    @Synchronized
    private fun stopGpsIfIdle() {
        // hasActiveState counts every bit except pause, so a WAITING or locate-me bit also keeps
        // GPS running.
        if (gpsActive && !hasActiveState(state)) {
            stopLocationUpdates()
        }
    }

    @Synchronized
    private fun stopLocationUpdates() {
        // gpsActive is cleared in finally, so startGpsListener can retry even if stop() threw.
        try {
            locationProvider?.stop()
        } finally {
            gpsActive = false
        }
    }

    /**
     * Starts the follow position mode.
     *
     * @return 0 if everything is fine, 2 if a follow position is already in progress,
     * 3 if it could not be started
     */
    @Synchronized
    private fun startLocateMe(): Int {
        if (followingPosition) {
            return 2
        }

        try {
            val prefs = appPreferences
            // Both preferences are strings. Minutes time is given in seconds and turned into
            // milliseconds (for example, "5" becomes 5000), and both default to 0 when missing or
            // invalid.
            val minTimeStr = prefs.getString("cb_locate_me_size_min_time_list", null)
            val minDistanceStr = prefs.getString("cb_locate_me_size_min_dist_list", null)
            var minTime = 0
            var minDist = 0f

            try {
                if (minTimeStr != null) minTime = Integer.parseInt(minTimeStr) * 1000
                if (minDistanceStr != null) minDist = java.lang.Float.parseFloat(minDistanceStr)
            } catch (e: NumberFormatException) {
                Logger.error(e)
            }

            val alwaysUseNetwork = prefs.getBoolean("cb_always_use_network", false)

            val ctx = applicationContext
            // Returns 3 when there is no provider, or when it does not support following the
            // position.
            val provider = locationProvider ?: return 3

            if (provider.isSupported(ctx, LocationProvider.UsageScenario.FollowPosition)) {
                addStateFlagFor(STATE_FLAG_LOCATE_ME_WAITING)
                // The flag is set before start(), so a synchronous first fix already finds
                // locate-me in progress.
                followingPosition = true
                provider.start(
                    ctx,
                    this,
                    LocationProvider.UsageScenario.FollowPosition,
                    LocationProvider.Profile(minTime, minDist, alwaysUseNetwork)
                )

                fireStateUpdate()
                return 0
            }
            return 3
        } catch (e: Exception) {
            Logger.error(e)
            return 3
        }
    }

    /**
     * Saves the current values to the preferences.
     */
    private fun saveState() {
        val editor = getPrefs().edit()
        editor.putFloat("length", length)
        editor.putFloat("dist_track", distanceTrack)
        editor.putFloat("speed_max", maxSpeed)
        editor.putFloat("speed_avg_dist_old", avgSpeedDistance)
        editor.putLong("speed_avg_time_old", avgSpeedTime)

        // A paused recording is kept as a boolean and restored as TRACK_RECORD_PAUSE by loadState.
        // Active or waiting modes are not restored.
        if (hasStateFlag(STATE_FLAG_TRACK_RECORD_PAUSE)) {
            editor.putBoolean("tr_paused", true)
        } else {
            editor.remove("tr_paused")
        }

        editor.apply()
        val ctx: Context? = applicationContext
        if (ctx != null) {
            locationProvider?.prepare(ctx)
        }
    }

    private fun loadState() {
        val prefs = getPrefs()
        length = prefs.getFloat("length", 0.0f)
        distanceTrack = prefs.getFloat("dist_track", 0f)
        maxSpeed = prefs.getFloat("speed_max", 0.0f)
        avgSpeedDistance = prefs.getFloat("speed_avg_dist_old", 0.0f)
        avgSpeedTime = prefs.getLong("speed_avg_time_old", 0)

        if (prefs.getBoolean("tr_paused", false)) {
            // notifiedState stays 0, so the next fireStateUpdate reports the restored pause bit to
            // the callbacks.
            addStateFlagFor(STATE_FLAG_TRACK_RECORD_PAUSE)
        }
    }

    private fun getPrefs(): SharedPreferences {
        return appPrefs
    }

    /**
     * Stops the navigation of a [RouteModel].
     */
    private fun resetTracking() {
        cancelNotificationById(TRACK_NOTIFICATION_ID_NAV)
        clearStateFlagFor(STATE_FLAG_NAV_WAITING)
        clearStateFlagFor(STATE_FLAG_NAV)
        stopGpsIfIdle()
        fireStateUpdate()
        updateForeground(TRACK_NOTIFICATION_ID_NAV)
        // The calculator and route are dropped after the notifications are updated;
        // processLocation skips navigation once NAV is cleared.
        routeCalculator = null
        navRoute = null
    }

    /**
     * Cancels the follow position updates.
     */
    @Synchronized
    private fun stopFollowPosition() {
        if (followingPosition) {
            // The provider is shared with the other modes, so it is stopped only when no mode bit
            // is left.
            if (state == STATE_FLAG_NONE) {
                locationProvider?.stop()
            }
            followingPosition = false
        }
    }

    @Synchronized
    private fun startGpsListener() {
        Logger.debug("TrackingService#initGPSListener()")
        // Idempotent: a second mode reuses the running provider. gpsActive is set only if start()
        // did not throw.
        if (gpsActive) {
            return
        }

        try {
            locationProvider?.start(
                applicationContext, this, LocationProvider.UsageScenario.TrackRecord
            )
            gpsActive = true
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    /**
     * Initializes the sensor listener.
     */
    private fun initLocationListener() {
        // Registers this service on a new UnitLabels instance. detachLocationListener removes it
        // again in onDestroy.
        val gpsListener = UnitLabels(applicationContext)
        gpsListener.addListener(this)
        this.gpsListener = gpsListener
    }

    /**
     * Removes the sensor listener.
     */
    private fun detachLocationListener() {
        gpsListener?.removeListener(this)
    }

    private fun fireStateUpdate(): Boolean {
        Logger.debug("fireStateUpdate: $state")

        // Returns false and sends nothing when the state has not changed since the last
        // notification. Callers use the true result to know a change went out.
        if (state == notifiedState) {
            return false
        }

        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        // Each callback gets the new state and the one sent before it. A failure
                        // in one callback is logged and does not stop the others.
                        callbacks.getBroadcastItem(i).onProgress(state, notifiedState)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }
            } finally {
                // RemoteCallbackList needs every beginBroadcast matched by finishBroadcast, hence
                // the finally.
                callbacks.finishBroadcast()
            }
            notifiedState = state
        }

        return true
    }

    /**
     * Sends the location update to all registered callbacks.
     *
     * @param location
     * @param locationValues
     */
    private fun broadcastLocation(location: Location?, locationValues: LocationUpdate?) {
        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        callbacks.getBroadcastItem(i).onLocationUpdate(location, locationValues)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }

        // Only real fixes update lastLocationTime. Heading-only broadcasts with a null location
        // leave it alone.
        location?.let { lastLocationTime = location.time }
    }

    /**
     * Sends the location change to all registered callbacks.
     *
     * @param location
     * @param locationValues
     * @param withPoint - was the location also added to the current track
     */
    private fun broadcastLocationChanged(
        location: Location,
        locationValues: LocationUpdate?,
        withPoint: Boolean
    ) {
        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        callbacks.getBroadcastItem(i).onTrackPoint(location, locationValues, withPoint)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    private fun broadcastNavUpdate(state: NavState) {
        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        callbacks.getBroadcastItem(i).onTrackInfo(state)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Sends the new target point to all registered callbacks.
     *
     * @param target
     */
    private fun broadcastTargetPoint(target: GeoPoint) {
        synchronized(callbacks) {
            try {
                val count = callbacks.beginBroadcast()
                for (i in 0 until count) {
                    try {
                        callbacks.getBroadcastItem(i).onStateChanged(target)
                    } catch (e: Exception) {
                        Logger.error(e)
                    }
                }
            } finally {
                callbacks.finishBroadcast()
            }
        }
    }

    /**
     * Broadcasts the given last known location and optionally shows a toast with its details.
     */
    private fun publishLastKnownLocation(location: Location?, showToast: Boolean) {
        if (location == null) {
            return
        }
        lastLocation = location
        // Magnetometer values go along only when their fix quality is 3; otherwise callbacks get
        // the location alone.
        broadcastLocation(location, if (magValues.getFixQuality() == 3) gpsValues.copyFrom(magValues) else null)
        if (!showToast) {
            return
        }
        val builder = StringBuilder()
        builder.append(getString(R.string.last_known_location_from, CM.getProviderLabel(location.provider)))
        builder.append("\n")
        builder.append(DateFormatHelper.formatDateTime(location.time))
        if (location.hasAccuracy()) {
            builder.append("\n")
            val accuracy = DistanceUnits.toDistanceValue(location.accuracy, distanceFormatter)
            builder.append(
                LabelFormatter.joinLabel(
                    this,
                    R.string.accuracy,
                    arrayOf(": ", accuracy.format(applicationContext))
                )
            )
        }
        Toast.makeText(applicationContext, builder.toString(), Toast.LENGTH_LONG).show()
    }

    /**
     * Called on the provider's thread. The locate-me WAITING-to-active switch happens here
     * synchronously, and the rest of the work goes to the executor.
     */
    override fun onLocationUpdate(location: Location, list: List<*>?) {
        Logger.debug("locationUpdate()")
        Logger.debug("state: ${HiState.getStateName(applicationContext, state)}")

        if (executor.isShutdown || executor.isTerminated) {
            return
        }

        if (hasStateFlag(STATE_FLAG_LOCATE_ME_WAITING or STATE_FLAG_LOCATE_ME)) {
            if (hasStateFlag(STATE_FLAG_LOCATE_ME_WAITING)) {
                clearStateFlagFor(STATE_FLAG_LOCATE_ME_WAITING)
                addStateFlagFor(STATE_FLAG_LOCATE_ME)
                playBeep()

                val msg = getString(R.string.locating)
                showNotification(TRACK_NOTIFICATION_ID_LOCATE_ME, msg)

                Logger.debug("onLocationChangedLocateMeAsync: $state")
                fireStateUpdate()
            }
            // Locate-me only needs speed, bearing and a broadcast. Distance counting, targets and
            // track points are left to processLocation.
            executor.submit(Runnable {
                updateLocationStub(location)
            })
        } else {
            executor.submit(Runnable {
                processLocation(location)
            })
        }
    }

    override fun onProviderStatusChanged(status: Int) {
        // n0p
    }

    override fun onHeadingChanged(heading: Float, accuracy: Int) {
        magValues.updateHeading(heading, accuracy)

        // Heading-only updates are sent only in locate-me with heading accuracy 2 or 3, at most
        // every 300 ms, and only after 3 s without a fix. For example, a fix 1 s ago blocks them.
        if (hasStateFlag(STATE_FLAG_LOCATE_ME) && (accuracy == 3 || accuracy == 2)) {
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastLocationTime > 3000L && currentTime - lastBroadcastTime >= 300L) {
                broadcastLocation(null, magValues)
                lastBroadcastTime = currentTime
            }
        }
    }

    private fun processLocation(location: Location) {
        Logger.debug("onLocationChangedAsync()")

        try {
            location.accuracy
            val locateFlag = hasStateFlag(STATE_FLAG_LOCATE_ME_WAITING)
            val trackFlag = hasStateFlag(STATE_FLAG_TRACK_RECORD_WAITING)
            val gotoFlag = hasStateFlag(STATE_FLAG_GOTO_WAITING)
            val routeFlag = hasStateFlag(STATE_FLAG_ROUTING_WAITING)
            val navFlag = hasStateFlag(STATE_FLAG_NAV_WAITING)
            var pointAdded = true

            // Every WAITING bit becomes its active bit on this fix, and each mode posts its
            // notification text.
            if (locateFlag || trackFlag || gotoFlag || routeFlag || navFlag) {
                if (trackFlag) {
                    clearStateFlagFor(STATE_FLAG_TRACK_RECORD_WAITING)
                    addStateFlagFor(STATE_FLAG_TRACK_RECORD)
                    setTrackStartTimeFor(System.currentTimeMillis())
                    showNotificationFromResource(
                        TRACK_NOTIFICATION_ID_TRACKRECORD,
                        R.string.track_record_recording
                    )
                }
                if (gotoFlag) {
                    clearStateFlagFor(STATE_FLAG_GOTO_WAITING)
                    addStateFlagFor(STATE_FLAG_GOTO)
                    showNotificationFromResource(
                        TRACK_NOTIFICATION_ID_GOTO,
                        R.string.goto_would_ya_like
                    )
                }
                if (routeFlag) {
                    clearStateFlagFor(STATE_FLAG_ROUTING_WAITING)
                    addStateFlagFor(STATE_FLAG_ROUTING)
                    showNotificationFromResource(
                        TRACK_NOTIFICATION_ID_ROUTING,
                        R.string.route_following_track
                    )
                }
                if (navFlag) {
                    clearStateFlagFor(STATE_FLAG_NAV_WAITING)
                    addStateFlagFor(STATE_FLAG_NAV)
                    showNotificationFromResource(
                        TRACK_NOTIFICATION_ID_ROUTING,
                        R.string.route_following_track
                    )
                }

                if (fireStateUpdate() && beepOnFix && !hasFlags(notifiedState, STATE_FLAGS_ACTIVE)) {
                    playBeep()
                }
            }
            // These are read after the WAITING bits are switched, so the first fix already counts
            // for goto and recording.
            val gotoActive = hasStateFlag(STATE_FLAG_GOTO) && gotoTarget != null
            val recordActive = hasStateFlag(STATE_FLAG_TRACK_RECORD)

            lastLocation = location

            speed = location.speed
            val tmpSpeed = location.speed
            if (previousLocation != null) {
                val acc = tmpSpeed - currentSpeed
                // currentSpeed still holds the previous fix's speed here, because it is updated
                // below. The time step is in whole seconds (long division); for example, a rise of
                // 2 m/s over 2000 ms gives 1 m/s².
                acceleration = acc / ((location.time - previousLocation!!.time) / 1000)
            }

            var distance = 0f
            // Speeds below 0.8 m/s count as standing still. Speeds of 300 m/s or more are ignored,
            // and the previous currentSpeed is kept; for example, 350 keeps the old value.
            if (tmpSpeed < 0.8f) {
                currentSpeed = 0.0f
            } else if (tmpSpeed < 300f) {
                currentSpeed = tmpSpeed
            }

            moving = currentSpeed > 0.0f

            // The time is stamped when movement starts. When it stops, the span since that stamp
            // is added to movingTime. getMovingTimeMillis adds the open span while moving.
            if (wasMoving != moving) {
                val currentTime = System.currentTimeMillis()

                if (moving) {
                    stateChangeTime = currentTime
                } else if (stateChangeTime > 0) {
                    movingTime += currentTime - stateChangeTime
                }

                wasMoving = moving
            }

            // When not recording, distance is counted against lastDistanceLocation, only while
            // moving and only for steps over 4 m. Recording counts its own distance below, so
            // nothing is added twice.
            if (!recordActive) {
                val last1 = lastDistanceLocation
                if (last1 == null) {
                    lastDistanceLocation = location
                } else if (moving) {
                    val movedDistance = location.distanceTo(last1)
                    if (movedDistance > 4.0f) {
                        distanceTrack += movedDistance
                        length += movedDistance
                        distanceAccum += movedDistance

                        lastDistanceLocation = location
                    }
                }
            }

            // Stamped on the first processed fix after a reset; averageSpeed measures elapsed time
            // from here.
            if (firstFixTime == 0L) {
                firstFixTime = System.currentTimeMillis()
            }

            maxSpeed = max(currentSpeed, maxSpeed)
            maxSpeedTrack = max(currentSpeed, maxSpeedTrack)

            // Runs before the broadcast so gpsDeltaValues already holds this fix's bearing and
            // quality.
            updateTrackLocation(location)

            // if there is a target do the checks and broadcast the values for the visuals
            if (gotoActive) {
                val target = gotoTarget
                if (target != null) {
                    targetBearing = location.bearingTo(target.toLocation())
                    targetDistance = location.distanceTo(target.toLocation())
                }
            } else if (hasStateFlag(STATE_FLAG_ROUTING) && routeTracker != null && targetLocation != null) {
                try {
                    // When the tracker reports true, it moves on to its next waypoint, or ends
                    // route following once it is finished.
                    if (routeTracker!!.onLocationUpdate(location)) {
                        if (!routeTracker!!.finished) {
                            val nextWpt = routeTracker!!.getCurrentWaypoint()
                            if (nextWpt != null) {
                                setTargetPoint(nextWpt)
                                playBeep()
                                broadcastTargetPoint(nextWpt)
                            }
                        } else {
                            clearStateFlagFor(STATE_FLAG_ROUTING)
                            stopGpsIfIdle()
                            fireStateUpdate()
                            playStart()
                            cancelNotificationById(TRACK_NOTIFICATION_ID_ROUTING)
                            postToast(R.string.msg_end_of_route_reached, Toast.LENGTH_LONG)
                        }
                    }

                    // The bearing and distance are measured to the current target, which may just
                    // have been replaced above.
                    val targetLoc = targetLocation
                    if (targetLoc != null) {
                        targetBearing = location.bearingTo(targetLoc)
                        targetDistance = location.distanceTo(targetLoc)
                    }
                } catch (e: Exception) {
                    Logger.error(e)
                }
            } else if (hasStateFlag(STATE_FLAG_NAV)) {
                val navState = routeCalculator?.onLocationChanged(applicationContext, location)

                if (navState != null) {
                    // A rerouting state ends navigation through resetTracking, and the user is
                    // told by toast and speech. The hint and state are still sent out.
                    if (navState.rerouting) {
                        resetTracking()
                        postToast(R.string.rerouting)
                        speak(getString(R.string.rerouting))
                    } else {
                        navState.finished
                    }
                    navState.hint?.let { speak(it) }
                    broadcastNavUpdate(navState)
                }
            }

            if (recordActive) {
                val lastRouteLoc = lastRouteLocation
                if (lastRouteLoc != null) {
                    distance = lastRouteLoc.distanceTo(location)
                }

                // add a track point if it is far enough from the last one or if there is no last one
                if (lastRouteLoc == null || distance >= 4.0f) {
                    trackDatabase?.addTrackPoint(location, speed, gpsDeltaValues.bearing)
                    distanceTrack += distance; length += distance; distanceAccum += distance
                    lastRouteLocation = location
                } else {
                    pointAdded = false
                }
            } else {
                pointAdded = false
            }

            Logger.debug("isMoving: $moving")
            // Callbacks get gpsDeltaValues while moving, or when the magnetometer is not at
            // quality 3; otherwise they get magValues.
            broadcastLocationChanged(
                location,
                if (moving || magValues.getFixQuality() != 3) gpsDeltaValues else magValues,
                pointAdded
            )

            // check for the stop distance to reach
            val target = gotoTarget
            // Goto ends by itself inside the stop distance. For example, a stop distance of 20 and
            // a target 15 m away ends it.
            if (gotoStopDistance != -1 && target != null && hasStateFlag(STATE_FLAG_GOTO)
                && location.distanceTo(target.toLocation()) < gotoStopDistance
            ) {
                clearStateFlagFor(STATE_FLAG_GOTO)
                fireStateUpdate()
                playStart()
                cancelNotificationById(TRACK_NOTIFICATION_ID_GOTO)
                postToast(R.string.goto_you_have_reached_target)
                stopGpsIfIdle()
            }

            previousLocation = location
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    private fun playBeep() {
        playSound(soundBeep)
    }

    private fun playStart() {
        playSound(soundStart)
    }

    private fun playSound(res: Int) {
        if (beepOnFix) {
            val currentTime = System.currentTimeMillis()
            // Sounds closer than 2000 ms together are skipped. lastSoundTime changes only when
            // focus was granted and the sound was started.
            if (currentTime - lastSoundTime < 2000L) {
                return
            }

            if (requestAudioFocus() == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                soundPool?.play(res, 1f, 1f, 1, 0, 1f)
                // Focus is released as soon as play() returns; it is only held while the sound is
                // being started.
                abandonAudioFocus()
                lastSoundTime = currentTime
            }
        }

        if (vibrateOnFix) {
            NetworkChecker.vibrate(vibrator)
        }
    }

    /**
     * From API 26 (O) a new AudioFocusRequest is built on every call and kept so abandonAudioFocus
     * can release that exact request. Older versions use the stream-based call with transient,
     * duck-allowed focus.
     */
    private fun requestAudioFocus(): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setAcceptsDelayedFocusGain(false)
                .build()

            val request = focusRequest ?: return 0
            return audioMan.requestAudioFocus(request)
        }
        @Suppress("DEPRECATION")
        return audioMan.requestAudioFocus(
            this,
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        )
    }

    private fun abandonAudioFocus() {
        val request = focusRequest
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && request != null) {
            audioMan.abandonAudioFocusRequest(request)
        } else {
            @Suppress("DEPRECATION")
            audioMan.abandonAudioFocus(this)
        }
    }

    private fun initSoundPool() {
        try {
            val builder = SoundPool.Builder()
            // One stream is enough because sounds are at least 2 s apart. load() returns the
            // sample ids that playSound passes to play().
            builder.setMaxStreams(1)
            val attrBuilder = AudioAttributes.Builder()
            attrBuilder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            attrBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            builder.setAudioAttributes(attrBuilder.build())
            val pool = builder.build()
            soundStart = pool.load(applicationContext, R.raw.sound_finish, 1)
            soundBeep = pool.load(applicationContext, R.raw.sound_beep, 1)
            soundPool = pool
        } catch (e: Exception) {
            Logger.error(e)
        }
    }

    override fun onInit(status: Int) {
        // n0p
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // The main-thread handler used by postToast is only created when the service is started,
        // not when it is just bound. START_STICKY asks the system to restart the service if it is
        // killed.
        handler = Handler(Looper.getMainLooper())
        return START_STICKY
    }

    override fun onAudioFocusChange(focusChange: Int) {
        // n0p
    }

    override fun onDestroy() {
        // Tear-down order: the receiver and preference listener go first so no command arrives
        // mid-shutdown. Counters are saved before the provider stops, and the executor is shut
        // down so late fixes are dropped.
        stopReceiver?.let { unregisterReceiver(it) }

        appPreferences.unregisterOnSharedPreferenceChangeListener(this)
        saveState()
        stopLocationUpdates()
        locationProvider?.stop()
        detachLocationListener()

        callbacks.kill()

        soundPool?.release()

        tts?.run {
            stop()
            shutdown()
        }

        notificationManager.apply {
            // Every mode's notification id is cancelled, including 6, which
            // showTrackSavedNotification also uses.
            cancel(TRACK_NOTIFICATION_ID_FOREGROUND)
            cancel(TRACK_NOTIFICATION_ID_TRACKRECORD)
            cancel(TRACK_NOTIFICATION_ID_ROUTING)
            cancel(TRACK_NOTIFICATION_ID_GOTO)
            cancel(TRACK_NOTIFICATION_ID_LOCATE_ME)
            cancel(TRACK_NOTIFICATION_ID_RESERVED)
            cancel(TRACK_NOTIFICATION_ID_NAV)
        }

        executor.shutdown()

        // The last state mask is written to the default preferences under KEY_ON_PAUSE_STATEFLAGS;
        // loadState does not read this key.
        PreferenceManager.getDefaultSharedPreferences(applicationContext)
            .edit()
            .putInt(KEY_ON_PAUSE_STATEFLAGS, state)
            .apply()

        super.onDestroy()
    }

    /**
     * Reacts on the actions of the notification buttons.
     */
    private inner class StopActionReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) return

            try {
                // Maps each notification button action onto the matching binder call. Stop on a
                // recording also saves it under a generated name.
                when (intent.action) {
                    ACTION_PAUSE_TRACKRECORD -> binder.pauseTracking()
                    ACTION_STOP_LOCATE_ME -> binder.stopLocateMe()
                    ACTION_CONTINUE_TRACKRECORD -> binder.resumeTrackRecord()
                    ACTION_STOP_TRACKRECORD -> binder.stopAndSave(null)
                    ACTION_STOP_ROUTING -> binder.stopRouting()
                    ACTION_START_TRACKRECORD -> binder.startTrackRecord()
                    ACTION_STOP_GOTO_TARGET -> binder.stopGoto()
                }
            } catch (e: RemoteException) {
                Logger.error(e)
            }
        }
    }

    private fun speak(str: String) {
        // QUEUE_ADD plays after any utterance already queued. Nothing happens when no TTS engine
        // was created.
        tts?.speak(str, TextToSpeech.QUEUE_ADD, null, null)
    }

    @Synchronized
    private fun clearStateFlagFor(flag: Int) {
        // Removes only the given bits; for example, state 0x82 with flag 0x2 becomes 0x80.
        state = flag.inv() and state
    }

    @Synchronized
    private fun addStateFlagFor(flag: Int) {
        state = flag or state
    }

    private fun hasStateFlag(flag: Int): Boolean {
        // True if any of the given bits is set; for example, GOTO_WAITING or GOTO is true with
        // only 0x10 set. The highest bit is 0x1000, so the mask is never negative.
        return (flag and state) > 0
    }

    private fun hasFlags(flags: Int, flag: Int): Boolean {
        return (flags and flag) > 0
    }

    /**
     * @return true if any mode except a paused track recording is set.
     */
    private fun hasActiveState(flags: Int): Boolean {
        // For example, 0x100 (paused only) gives false, and 0x104 (paused plus locate-me waiting)
        // gives true.
        return (flags and STATE_FLAG_TRACK_RECORD_PAUSE.inv()) > 0
    }

    private fun isGpsActive(): Boolean {
        // Checks the foreground bit set, not the provider itself. Locate-me and a paused recording
        // alone do not count.
        return hasStateFlag(STATE_FLAGS_FOREGROUND)
    }

    private fun setTimeTrackSoFar(time: Long) {
        Logger.debug("timeTrackSoFar: $time")
        timeTrackSoFar = time
    }

    private fun setTrackStartTimeFor(time: Long) {
        Logger.debug("timeTrackStart: $time")
        trackStartTime = time
    }

    /**
     * Handles a location while locating me: updates the speed values and broadcasts the location.
     *
     * @param location
     */
    private fun updateLocationStub(location: Location) {
        // Unlike processLocation, this counts no distance, checks no target and stores no track
        // points.
        updateSpeed(location)
        lastLocation = location
        broadcastLocation(
            location,
            if (moving) gpsDeltaValues else if (magValues.getFixQuality() == 3) magValues else null
        )
        previousLocation = location
    }

    /**
     * Updates the bearing and fix quality of the GPS delta values if the location moved
     * further than the summed accuracy.
     *
     * @param location
     * @return true if the values were updated
     */
    private fun updateTrackLocation(location: Location): Boolean {
        val tl = trackingLocation
        if (tl == null) {
            // A copy is kept because tl.set(location) later changes the anchor in place.
            trackingLocation = Location(location)
            return false
        }

        // For example, accuracies 5 m and 8 m sum to 13. A 20 m step exceeds that, so the bearing
        // updates, and calcFixQuality rates it 3 since 20 > 1.3 × 13 = 16.9.
        val accumulated = sumAccuracy(location, tl)
        val distance = location.distanceTo(tl)

        if (distance > accumulated) {
            gpsDeltaValues.bearing = tl.bearingTo(location)
            gpsDeltaValues.setFixQuality(calcFixQuality(location, tl, distance))
            // set the new location
            tl.set(location)
            return true
        }

        return false
    }

    private fun setTargetPoint(target: GeoPoint) {
        targetPoint = target

        // Kept as a Location so that bearingTo and distanceTo can be used against each fix.
        val location = Location("trackingservice")
        location.latitude = target.getLatitude()
        location.longitude = target.getLongitude()
        targetLocation = location
    }

    /**
     * Helper method to add up the accuracy of 2 location fixes.
     *
     * @param location
     * @param location2
     * @return
     */
    private fun sumAccuracy(location: Location, location2: Location): Float {
        // A fix without accuracy counts as 6 m.
        return (if (location.hasAccuracy()) location.accuracy else 6f) +
                (if (location2.hasAccuracy()) location2.accuracy else 6f)
    }

    /**
     * Rates the distance between the two locations in regards to their accuracy.
     *
     * @param location
     * @param compare
     * @param distance the distance between the locations, or -1 to use Location.distanceTo()
     * @return 1 no hit, 2 inaccurate but with hit, 3 accurate hit
     */
    private fun calcFixQuality(location: Location, compare: Location, distance: Float): Int {
        // -1 is the sentinel for measuring the distance here instead of taking it from the caller.
        val myDistance = if (distance == -1f) {
            location.distanceTo(compare)
        } else {
            distance
        }
        val accumulated = sumAccuracy(location, compare).toDouble()
        val dist = myDistance.toDouble()

        // With a combined accuracy of 10 m: more than 13 m gives 3, 6.6 to 13 m gives 2, and less
        // gives 1.
        return if (dist > 1.3 * accumulated) {
            3
        } else if (dist >= accumulated * 0.66) {
            2
        } else {
            1
        }
    }

    /**
     * Updates the current speed and the tracking location.
     *
     * @param location
     */
    private fun updateSpeed(location: Location) {
        val locationSpeed = location.speed
        // Uses the same 0.8 m/s and 300 m/s limits as processLocation, so both paths agree on when
        // the user is moving.
        when {
            locationSpeed < 0.8f -> {
                currentSpeed = 0.0f
            }
            locationSpeed < 300f -> {
                currentSpeed = locationSpeed
            }
        }

        moving = currentSpeed > 0.0f
        updateTrackLocation(location)
    }

    companion object {
        /**
         * Each WAITING bit has a matching active bit. Pause is its own bit and is not counted by
         * hasActiveState.
         */
        private const val STATE_FLAG_NONE = 0
        private const val STATE_FLAG_TRACK_RECORD_WAITING = 0x2
        private const val STATE_FLAG_LOCATE_ME_WAITING = 0x4
        private const val STATE_FLAG_GOTO_WAITING = 0x10
        private const val STATE_FLAG_ROUTING_WAITING = 0x20
        private const val STATE_FLAG_NAV_WAITING = 0x40
        private const val STATE_FLAG_TRACK_RECORD = 0x80
        private const val STATE_FLAG_TRACK_RECORD_PAUSE = 0x100
        private const val STATE_FLAG_GOTO = 0x200
        private const val STATE_FLAG_ROUTING = 0x400
        private const val STATE_FLAG_NAV = 0x800
        private const val STATE_FLAG_LOCATE_ME = 0x1000

        /**
         * Together these are 0xE80: the modes that are actively using fixes.
         */
        private const val STATE_FLAGS_ACTIVE = STATE_FLAG_NAV or
                STATE_FLAG_ROUTING or
                STATE_FLAG_GOTO or
                STATE_FLAG_TRACK_RECORD

        // modes that keep the service in the foreground
        private const val STATE_FLAGS_FOREGROUND = STATE_FLAGS_ACTIVE or
                STATE_FLAG_NAV_WAITING or
                STATE_FLAG_ROUTING_WAITING or
                STATE_FLAG_GOTO_WAITING or
                STATE_FLAG_TRACK_RECORD_WAITING

        private const val NOTIFICATION_CHANNEL_ID = "tracking_channel"

        /**
         * 11 is the id the foreground notification always uses. The others are per mode and are
         * posted beside it or promoted onto it.
         */
        private const val TRACK_NOTIFICATION_ID_FOREGROUND = 11
        private const val TRACK_NOTIFICATION_ID_TRACKRECORD = 1
        private const val TRACK_NOTIFICATION_ID_NAV = 2
        private const val TRACK_NOTIFICATION_ID_ROUTING = 3
        private const val TRACK_NOTIFICATION_ID_GOTO = 4
        private const val TRACK_NOTIFICATION_ID_LOCATE_ME = 5
        private const val TRACK_NOTIFICATION_ID_RESERVED = 6

        /**
         * These must match both the IntentFilter built in onCreate and the cases in
         * StopActionReceiver.
         */
        private const val ACTION_STOP_LOCATE_ME = "com.miberen.mapapp.ts_stop_locate_me"
        private const val ACTION_STOP_GOTO_TARGET = "com.miberen.mapapp.ts_stop_goto"
        private const val ACTION_STOP_ROUTING = "com.miberen.mapapp.ts_stop_routing"
        private const val ACTION_STOP_TRACKRECORD = "com.miberen.mapapp.ts_stop_trackrecord"
        private const val ACTION_START_TRACKRECORD = "com.miberen.mapapp.ts_start_trackrecord"
        private const val ACTION_PAUSE_TRACKRECORD = "com.miberen.mapapp.ts_pause_trackrecord"
        private const val ACTION_CONTINUE_TRACKRECORD = "com.miberen.mapapp.ts_continue_trackrecord"

        private const val PREF_BEEP_ON_FIX = "cb_beep_on_fix"
        private const val PREF_LOCATION_PROVIDER = "location_provider_typeid"
        /**
         * Used when the provider preference is not set, both in createLocationProvider and in
         * onSharedPreferenceChanged.
         */
        private const val DEFAULT_LOCATION_PROVIDER_ID = "ALocationProviderALM"
        /**
         * onDestroy writes the last state mask to the default preferences under this key.
         */
        private const val KEY_ON_PAUSE_STATEFLAGS = "ts_state_onpause"
    }
}
