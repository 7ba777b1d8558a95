package com.miberen.mapapp

import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.Settings
import android.view.Menu
import android.widget.PopupMenu
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.TimeUnit

/**
 * What the map screen's tests share: a device with storage, an id and the TrackingService binder
 * (as in LcfActivityTest), offline, so the app itself skips the licence check; the network can
 * come back later, its callbacks told as Android does.
 */
object MapScreenHost {

    /** The colour of the map's tile buffer without tiles (0xEEEEEE in RGB_565). */
    const val EMPTY = 0xFFEFEFEF.toInt()

    private val app get() = RuntimeEnvironment.getApplication()
    private val cm get() = app.getSystemService(ConnectivityManager::class.java)

    fun offlineDevice() {
        // the native runtime sets up its JNI constants at their first use, which two threads at once
        // break (tiles decoded in the background abort the JVM): the main thread uses them first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        ShadowStatFs.registerStats("/", 1 shl 20, 1 shl 20, 1 shl 20)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        shadowOf(cm).setActiveNetworkInfo(null)
        val service = Robolectric.buildService(TrackingService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackingService::class.java), service.onBind(Intent(app, TrackingService::class.java)))
    }

    fun networkBack() {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val net = cm.activeNetwork ?: ShadowNetwork.newInstance(0)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(net) }
    }

    /** Waits (real time, the main looper's clock along, background work meanwhile) until [cond] holds; false after 20 s. */
    fun await(cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (cond()) return true
            Thread.sleep(50)
        }
        return false
    }

    /** The map screen's options menu, as it builds it. */
    fun optionsMenu(map: BaseMapActivity): Menu = PopupMenu(map, map.mapView).menu.also { map.onCreateOptionsMenu(it) }

    /** Starts the map screen and waits until its map view shows the start layer. */
    fun startMap(intent: Intent? = null): ActivityController<SovietMilitaryMapsActivity> {
        val ctrl = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java, intent).setup()
        check(await { ctrl.get().mapView.tiledMapLayer != null && ctrl.get().mapView.isReady }) { "map not ready" }
        ShadowLooper.idleMainLooper()
        return ctrl
    }
}
