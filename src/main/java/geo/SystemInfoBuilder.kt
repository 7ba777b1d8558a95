package geo

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import app.geo.Logger
import java.util.Locale

/**
 * Labels and values describing the device and the app, for the system info dialog.
 */
object SystemInfoBuilder {

    /**
     * @param sendTracker also writes the info to the app log, so it goes along with a log report
     * @return the labels and the values, in the same order
     */
    fun build(ctx: Context, sendTracker: Boolean): Pair<ArrayList<String>, ArrayList<String>> {
        val labels = ArrayList<String>()
        val values = ArrayList<String>()
        fun add(label: String, value: Any?) {
            labels.add(label)
            values.add(value?.toString() ?: "-")
        }

        val pm = ctx.packageManager
        val pi = try { pm.getPackageInfo(ctx.packageName, 0) } catch (e: Exception) { null }
        add("App", ctx.packageName)
        add("Version", pi?.versionName)
        add("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        add("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
        val dm = ctx.resources.displayMetrics
        add("Screen", "${dm.widthPixels} x ${dm.heightPixels} px, ${dm.densityDpi} dpi")
        add("Locale", Locale.getDefault().toString())
        val am = ctx.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        add("Memory class", am?.memoryClass?.let { "$it MB" })
        val rt = Runtime.getRuntime()
        add("Heap", "${(rt.totalMemory() - rt.freeMemory()) / 1048576} / ${rt.maxMemory() / 1048576} MB")
        add("Storage", ctx.getExternalFilesDir(null)?.absolutePath ?: ctx.filesDir.absolutePath)

        if (sendTracker) {
            for (i in labels.indices) Logger.logInfo("SystemInfo", labels[i] + ": " + values[i])
        }
        return labels to values
    }
}
