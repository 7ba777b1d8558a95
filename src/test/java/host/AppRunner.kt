package host

import android.app.Activity
import android.app.Dialog
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import stubs.StandInServer

/**
 * The start command's host: starts an activity of the app under Robolectric as Android would
 * (the launcher, or -Dapp.activity with -Dapp.action, -Dapp.data, -Dapp.extras=k=v,k=v),
 * follows the activities it starts, runs the steps of -Dapp.steps (separated by ';':
 * tap:ID-or-text, type:ID=text, menu:ID-or-title, back, wait:ms, net:on|off; -Dapp.offline=true
 * starts it with the network off) and after each step prints
 * the screen and writes target/shots/NN.png. The app's outside servers are answered by the
 * stand-in server (stubs/server), which it starts first and sets as the run's HTTP(S) proxy.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppRunner {

    private var controller: ActivityController<out Activity>? = null
    private var shot = 0

    @Test
    fun run() {
        StandInServer.start()
        val app = RuntimeEnvironment.getApplication()
        // the device's storage is this machine's
        val blocks = (File(System.getProperty("java.io.tmpdir")).usableSpace / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        ShadowStatFs.registerStats("/", blocks, blocks, blocks)
        // Android binds the app's services when asked: each one the manifest names, made once
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_SERVICES).services?.forEach {
            val cls = Class.forName(it.name).asSubclass(Service::class.java)
            val service = Robolectric.buildService(cls).create().get()
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                Intent(app, cls), ComponentName(app, cls), service.onBind(Intent(app, cls)))
        }
        if (System.getProperty("app.offline") == "true") network(false)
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
        System.getProperty("app.extras")?.split(',')?.filter { it.contains('=') }?.forEach {
            val (k, v) = it.split('=', limit = 2)
            when {
                v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                v.toLongOrNull() != null -> intent.putExtra(k, v.toLong())
                else -> intent.putExtra(k, v)
            }
        }
        start(intent)
        report("start")
        for (step in (System.getProperty("app.steps") ?: "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val act = controller!!.get()
            val arg = step.substringAfter(':', "")
            when (step.substringBefore(':')) {
                "tap" -> (find(arg) ?: error("no view $arg")).performClick()
                "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
                "menu" -> {
                    val id = idOf(arg)
                    if (id == 0) shadowOf(act).clickMenuItem(titleId(act, arg)) else shadowOf(act).clickMenuItem(id)
                }
                "back" -> ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.cancel() ?: backKey(act)
                "net" -> network(arg == "on")
                "wait" -> {
                    // background work runs in real time; the main looper catches up meanwhile
                    val end = System.currentTimeMillis() + arg.toLong()
                    while (System.currentTimeMillis() < end && shadowOf(act).peekNextStartedActivity() == null) idle()
                }
                else -> error("unknown step $step")
            }
            idle()
            follow()
            report(step)
        }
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

    /** Starts the activity that the current one started, as Android would. */
    private fun follow() {
        val next = shadowOf(controller!!.get()).nextStartedActivity ?: return
        val cn = next.component ?: next.resolveActivity(controller!!.get().packageManager)
        if (cn == null || cn.packageName != controller!!.get().packageName) {
            println("started outside the app: $next")
            return
        }
        next.component = cn
        start(next)
    }

    private fun idle() {
        repeat(5) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun idOf(name: String): Int {
        val app = RuntimeEnvironment.getApplication()
        name.toIntOrNull()?.let { return it }
        return app.resources.getIdentifier(name.removePrefix("id/"), "id", app.packageName)
    }

    private fun titleId(act: Activity, title: String): Int {
        val menu = shadowOf(act).optionsMenu ?: error("no options menu")
        return (0 until menu.size()).map { menu.getItem(it) }.first { it.title.toString() == title }.itemId
    }

    private fun roots(): List<View> {
        val list = mutableListOf(controller!!.get().window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { list.add(it.window!!.decorView) }
        return list
    }

    private fun find(key: String): View? {
        val id = idOf(key)
        for (root in roots().reversed()) {
            if (id != 0) root.findViewById<View>(id)?.let { return it }
            all(root).firstOrNull { it is TextView && it.isShown && it.text.toString().equals(key, true) }?.let { return it }
        }
        return null
    }

    private fun all(v: View): List<View> =
        if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    private fun report(step: String) {
        val act = controller!!.get()
        println("== after '$step': ${act.javaClass.name}${if (act.isFinishing) " (finishing)" else ""}")
        all(act.window.decorView).filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .forEach { println("   text: ${(it as TextView).text}") }
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { d: Dialog ->
            println("   dialog: ${all(d.window!!.decorView).filterIsInstance<TextView>().filter { it.isShown }.joinToString(" | ") { it.text }}")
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
