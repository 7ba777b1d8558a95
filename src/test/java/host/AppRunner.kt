package host

import android.app.Activity
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import libcore.content.type.MimeMap
import java.io.File
import java.io.FileOutputStream
import stubs.StandInServer

/**
 * The start command's host: starts an activity of the app under Robolectric as Android would
 * (the launcher, or -Dapp.activity with -Dapp.action, -Dapp.data, -Dapp.extras=k=v,k=v),
 * follows the activities it starts (and goes back to the one under a finished one, with its
 * result), runs the steps of -Dapp.steps (separated by ';': tap:ID-or-text, row:text,
 * type:ID=text, menu:ID-or-title, back, wait:ms, net:on|off, allow, gps:on|off|lat,lon, touch:ID[@x,y],
 * hold:ID[@x,y], drag:ID@x1,y1,x2,y2, notify:TITLE, drawer, key:NAME, restart, start:CLASS[,k=v...], open:URI; -Dapp.offline=true starts it with the network off;
 * README says what each does) and after each step prints
 * the screen and writes target/shots/NN.png. The app's outside servers are answered by the
 * stand-in server (stubs/server), which it starts first and sets as the run's HTTP(S) proxy.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    private var controller: ActivityController<out Activity>? = null
    private var shot = 0
    /** The activities under the current one, each with the intent it started the next with. */
    private val under = mutableListOf<Pair<ActivityController<out Activity>, Intent>>()
    private var lastFix: Location? = null
    /** The last request the app sent outside itself (e.g. to the system's file picker) and who sent it. */
    private var outside: Pair<Activity, Intent>? = null

    @Test
    fun run() {
        // the device's clock reads this machine's time (and runs along with it, see idle)
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // the native runtime sets up its JNI constants at their first use, which two threads at once
        // break (a tile decoded in the background aborts the JVM): the main thread uses them first
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4))
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // the file types a device knows: Android's table (kml, kmz, csv, txt, json ...) and gpx
        val types = MimeMap.getDefault().buildUpon().addMimeMapping("application/gpx+xml", "gpx").build()
        MimeMap.setDefaultSupplier { types }
        // the device's storage is this machine's
        val blocks = (File(System.getProperty("java.io.tmpdir")).usableSpace / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats("/", blocks, blocks, blocks)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Android creates the app's content providers, each one the manifest names
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            Robolectric.buildContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java)).create(it)
        }
        // Android binds the app's services when asked: each one the manifest names, made once
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services?.forEach {
            val cls = Class.forName(it.name).asSubclass(Service::class.java)
            val service = Robolectric.buildService(cls).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, cls), ComponentName(app, cls), service.onBind(Intent(app, cls)))
        }
        if (System.getProperty("app.offline") == "true") network(false)
        // a phone with a GPS receiver, switched on
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // a device has an id
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        val intent = Intent(System.getProperty("app.action") ?: Intent.ACTION_MAIN)
        val name = System.getProperty("app.activity")
        if (name != null) intent.component = ComponentName(app, name)
        else {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            val info = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo
            intent.component = ComponentName(app, info.name)
        }
        System.getProperty("app.data")?.let { intent.data = Uri.parse(it) }
        putExtras(intent, System.getProperty("app.extras"))
        start(intent)
        report("start")
        for (step in (System.getProperty("app.steps") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val act = controller!!.get()
            val arg = step.substringAfter(':', "")
            var did = ""
            when (step.substringBefore(':')) {
                "tap" -> (find(arg) ?: error("no view $arg")).performClick()
                "row" -> did = row(arg)
                "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
                "menu" -> {
                    val id = idOf(arg)
                    if (id == 0) shadowOf(act).clickMenuItem(titleId(act, arg)) else shadowOf(act).clickMenuItem(id)
                }
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.cancel() ?: backKey(act)
                "net" -> network(arg == "on")
                "pick" -> {
                    // the user picks this file in the picker the app opened outside itself
                    val (a, request) = outside ?: error("no picker open")
                    shadowOf(a).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(arg))))
                    did = "picked $arg"
                }
                "wait" -> {
                    // background work runs in real time; the main looper catches up meanwhile
                    val end = System.currentTimeMillis() + arg.toLong()
                    while (System.currentTimeMillis() < end && shadowOf(act).peekNextStartedActivity() == null && !act.isFinishing) idle()
                }
                "allow" -> {
                    // the user taps "Allow" on what the activity asked last
                    val asked = shadowOf(act).lastRequestedPermission ?: error("no permission asked")
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*asked.requestedPermissions)
                    act.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                        IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
                    did = "granted " + asked.requestedPermissions.joinToString { it.substringAfterLast('.') }
                }
                "gps" -> did = if (arg == "on" || arg == "off") { shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
                    .setProviderEnabled(LocationManager.GPS_PROVIDER, arg == "on"); "" } else gps(arg.substringBefore(',').toDouble(), arg.substringAfter(',').toDouble())
                "touch", "hold" -> did = touch(arg, step.startsWith("hold"))
                "drag" -> did = drag(arg)
                "notify" -> did = notify(arg)
                "drawer" -> {
                    // the toolbar's navigation button
                    val bar = all(act.window.decorView).first { it is Toolbar && it.isShown } as Toolbar
                    all(bar).first { it is ImageButton && it.drawable === bar.navigationIcon }.performClick()
                }
                "key" -> {
                    val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_" + arg.uppercase()))
                    require(down.keyCode != KeyEvent.KEYCODE_UNKNOWN) { "no key $arg" }
                    did = "handled: " + act.dispatchKeyEvent(down) + "/" + act.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
                }
                // another app (or a shortcut) opens this screen of the app by its intent, on top of the current one
                "start" -> act.startActivity(putExtras(Intent().setClassName(act, arg.substringBefore(',')), arg.substringAfter(',', "")))
                // another app opens the link (a file manager the file, of any type) with this app, on top of the current screen
                "open" -> act.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(arg),
                    if (arg.startsWith("content:") || arg.startsWith("file:")) "*/*" else null).setPackage(act.packageName))
                "restart" -> {
                    // the user leaves the screen, Android reclaims it; coming back makes it anew
                    val state = Bundle()
                    controller!!.pause().stop().saveInstanceState(state).destroy()
                    controller = Robolectric.buildActivity(act.javaClass, act.intent).setup(state)
                }
                else -> error("unknown step $step")
            }
            idle()
            follow()
            report(step, did)
        }
    }

    /** Puts extras `key=value,...` into [intent]: true/false, whole numbers, numbers with a point, else text. */
    private fun putExtras(intent: Intent, extras: String?): Intent {
        extras?.split(',')?.filter { it.contains('=') }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                v.toLongOrNull() != null -> intent.putExtra(k, v.toLong())
                v.toDoubleOrNull() != null -> intent.putExtra(k, v.toDouble())
                else -> intent.putExtra(k, v)
            }
        }
        return intent
    }

    /** The back key as Android delivers it: key down and up to the activity, back pressed if it does not take it. */
    private fun backKey(act: Activity) {
        val down = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)
        if (!act.dispatchKeyEvent(down)) act.onBackPressed()
        else act.dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP))
    }

    /** Turns the device's network on (wifi) or off and tells the app's network callbacks, as Android does. */
    private fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        if (!on) shadowOf(cm).setActiveNetworkInfo(null)
        else shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val net = cm.activeNetwork ?: ShadowNetwork.newInstance(0)
        shadowOf(cm).networkCallbacks.forEach { if (on) it.onAvailable(net) else it.onLost(net) }
    }

    private fun start(intent: Intent) {
        controller = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup()
        idle()
        follow()
    }

    /**
     * As Android does: starts the activity that the current one started (the current one pauses,
     * stops, and is destroyed if it finishes), and when the current one finishes, goes back to
     * the one under it and delivers its result.
     */
    private fun follow() {
        while (true) {
            val cur = controller!!
            val act = cur.get()
            val next = shadowOf(act).nextStartedActivity
            if (next == null) {
                if (!act.isFinishing || under.isEmpty()) return
                val (prev, request) = under.removeAt(under.size - 1)
                cur.pause()
                prev.restart()
                // only a start for a result gets one (Robolectric knows no request code otherwise)
                runCatching { shadowOf(prev.get()).receiveResult(request, shadowOf(act).resultCode, shadowOf(act).resultIntent) }
                prev.resume()
                cur.stop().destroy()
                controller = prev
                idle()
                continue
            }
            val cn = next.component ?: next.resolveActivity(act.packageManager)
            if (cn == null || cn.packageName != act.packageName) {
                println("started outside the app: $next")
                outside = act to next
                continue
            }
            // one under this asked for again (CLEAR_TOP, SINGLE_TOP): those above it finish, it gets the intent
            val back = under.indexOfLast { it.first.get().javaClass.name == cn.className }
            val top = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (back >= 0 && next.flags and top == top) {
                cur.pause().stop().destroy()
                while (under.size > back + 1) under.removeAt(under.size - 1).first.destroy()
                controller = under.removeAt(back).first.apply { newIntent(Intent(next).setComponent(cn)); restart(); resume() }
                idle()
                continue
            }
            cur.pause()
            controller = Robolectric.buildActivity(Class.forName(cn.className).asSubclass(Activity::class.java), Intent(next).setComponent(cn)).setup()
            if (act.isFinishing) cur.stop().destroy() else under.add(cur.stop() to next)
            idle()
        }
    }

    /** A GPS fix (GPS turned on first) as a receiver gives it: accuracy 5 m, the speed since the last fix, the time now. */
    private fun gps(lat: Double, lon: Double): String {
        val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        tick()
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lon; accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        lastFix?.let { fix.speed = it.distanceTo(fix) * 1e3f / (fix.time - it.time).coerceAtLeast(1) }
        shadowOf(lm).simulateLocation(fix)
        lastFix = fix
        return "fix $lat,$lon, speed ${fix.speed} m/s, to ${shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size} listeners"
    }

    /** A finger's down and up at x,y (pixels in the view; its centre if not given), held for a long press if [hold]. */
    private fun touch(arg: String, hold: Boolean): String {
        val v = find(arg.substringBefore('@')) ?: error("no view $arg")
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val x = at[0] + (if ('@' in arg) arg.substringAfter('@').substringBefore(',').toFloat() else v.width / 2f)
        val y = at[1] + (if ('@' in arg) arg.substringAfter(',').toFloat() else v.height / 2f)
        val t = SystemClock.uptimeMillis()
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        // a list first waits the tap timeout, then the long-press timeout
        if (hold) ShadowLooper.idleMainLooper(ViewConfiguration.getTapTimeout() + ViewConfiguration.getLongPressTimeout() + 100L, java.util.concurrent.TimeUnit.MILLISECONDS)
        v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        return "at $x,$y of the window"
    }

    /** A finger's move across a view: down at x1,y1 (pixels in the view), moves in frames of 16 ms, up at x2,y2. */
    private fun drag(arg: String): String {
        val v = find(arg.substringBefore('@')) ?: error("no view $arg")
        val at = IntArray(2).also { v.getLocationInWindow(it) }
        val (x1, y1, x2, y2) = arg.substringAfter('@').split(',').map { it.trim().toFloat() }
        val t = SystemClock.uptimeMillis()
        fun event(action: Int, f: Float) = v.rootView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), action,
            at[0] + x1 + (x2 - x1) * f, at[1] + y1 + (y2 - y1) * f, 0))
        event(MotionEvent.ACTION_DOWN, 0f)
        for (i in 1..20) {
            ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS)
            event(MotionEvent.ACTION_MOVE, i / 20f)
        }
        // the finger rests before it lifts, so the move ends without a fling
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        event(MotionEvent.ACTION_MOVE, 1f)
        event(MotionEvent.ACTION_UP, 1f)
        return "from ${at[0] + x1},${at[1] + y1} to ${at[0] + x2},${at[1] + y2} of the window"
    }

    /** The user presses the action titled [title] of a notification the app posted (in the shade). */
    private fun notify(title: String): String {
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        fun actions() = shadowOf(nm).allNotifications.flatMap { it.actions?.toList() ?: emptyList() }
        val action = actions().firstOrNull { it.title.toString().equals(title, true) } ?: error("no notification action $title among " + actions().map { it.title })
        action.actionIntent.send()
        idle()
        return "pressed ${action.title}; the notifications' actions now: " + actions().joinToString { it.title }
    }

    /** Clicks the row (list, spinner, preference, dialog list, popup menu, grid) that shows [text], as a finger would. */
    private fun row(text: String): String {
        repeat(10) {
            for (root in roots().reversed()) {
                var v: View = all(root).firstOrNull { it is TextView && it.isShown && it.getGlobalVisibleRect(android.graphics.Rect()) && it.text.toString().equals(text, true) } ?: continue
                while (true) {
                    val p = v.parent
                    if (v.isClickable) return "clicked ${v.javaClass.simpleName}: " + v.performClick()
                    if (p is AdapterView<*>) {
                        val pos = p.getPositionForView(v)
                        return "item $pos of ${p.javaClass.simpleName}: " + p.performItemClick(v, pos, p.getItemIdAtPosition(pos))
                    }
                    v = p as? View ?: error("no row shows $text")
                }
            }
            // not on the screen: the finger swipes the shown lists on by half their height
            val lists = roots().flatMap { all(it) }.filter { it.isShown && it.canScrollVertically(1) &&
                (it is androidx.recyclerview.widget.RecyclerView || it is android.widget.AbsListView) }
            if (lists.isEmpty()) error("no row shows $text")
            lists.forEach { if (it is android.widget.AbsListView) it.scrollListBy(it.height / 2) else it.scrollBy(0, it.height / 2) }
            idle()
        }
        error("no row shows $text")
    }

    /**
     * A second in frames, background work meanwhile; each frame runs the main looper to the time
     * now and scrolls the views as a drawn frame does (a drawer's slide runs in computeScroll).
     */
    private fun idle() {
        val end = System.currentTimeMillis() + 1000
        while (System.currentTimeMillis() < end) {
            tick()
            roots().forEach { root -> all(root).forEach { it.computeScroll() } }
            Thread.sleep(15)
        }
    }

    /** The device's clock catches up with this machine's, the main looper running what falls due. */
    private fun tick() = ShadowLooper.idleMainLooper((System.currentTimeMillis() - SystemClock.uptimeMillis()).coerceAtLeast(0),
        java.util.concurrent.TimeUnit.MILLISECONDS)

    private fun idOf(name: String): Int {
        val app = RuntimeEnvironment.getApplication()
        name.toIntOrNull()?.let { return it }
        return app.resources.getIdentifier(name.removePrefix("id/"), "id", app.packageName)
    }

    /** The id of the options-menu item (or submenu item) titled [title], as the activity builds its menu. */
    private fun titleId(act: Activity, title: String): Int {
        val menu = shadowOf(act).optionsMenu ?: android.widget.PopupMenu(act, act.window.decorView).menu
            .also { act.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, it); act.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, it) }
        fun items(m: android.view.Menu): List<android.view.MenuItem> = (0 until m.size()).map { m.getItem(it) }
            .flatMap { listOf(it) + (it.subMenu?.let { sub -> items(sub) } ?: emptyList()) }
        return items(menu).first { it.title.toString() == title }.itemId
    }

    /** The activity's window, then its dialogs, then popups (spinner lists, popup menus). */
    private fun roots(): List<View> {
        val list = mutableListOf(controller!!.get().window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.distinct().forEach { list.add(it.window!!.decorView) }
        val wm = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
        @Suppress("UNCHECKED_CAST")
        val views = wm.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wm) as List<View>
        views.filter { it.isShown && (it.layoutParams as? WindowManager.LayoutParams)?.type in
            WindowManager.LayoutParams.FIRST_SUB_WINDOW..WindowManager.LayoutParams.LAST_SUB_WINDOW }.forEach { list.add(it) }
        return list
    }

    private fun find(key: String): View? {
        val id = idOf(key)
        for (root in roots().reversed()) {
            if (id != 0) root.findViewById<View>(id)?.let { return it }
            // a text, or the description a button without text has (e.g. "More options", the overflow)
            all(root).firstOrNull { it.isShown && ((it as? TextView)?.text ?: it.contentDescription)?.toString().equals(key, true) }?.let { return it }
        }
        return null
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun report(step: String, did: String = "") {
        val act = controller!!.get()
        println("== after '$step'${if (did.isEmpty()) "" else " ($did)"}: ${act.javaClass.name}${if (act.isFinishing) " (finishing)" else ""}")
        all(act.window.decorView).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .forEach { println("   text: ${(it as TextView).text}") }
        roots().drop(1).forEach { d ->
            println("   dialog: ${all(d).filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text }}")
        }
        ShadowToast.getLatestToast()?.let { println("   toast: ${ShadowToast.getTextOfLatestToast()}") }
        val dir = File("target/shots").apply { mkdirs() }
        val v = roots().last()
        val b = Bitmap.createBitmap(v.width.coerceAtLeast(320), v.height.coerceAtLeast(480), Bitmap.Config.ARGB_8888)
        v.draw(Canvas(b))
        val f = File(dir, "%02d.png".format(shot++))
        FileOutputStream(f).use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $f")
    }
}
