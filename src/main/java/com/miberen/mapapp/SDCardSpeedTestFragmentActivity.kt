package com.miberen.mapapp

import android.net.Uri
import android.os.Bundle
import android.widget.TextView
import app.geo.DistanceUnits
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.concurrent.thread

/**
 * The storage speed test of the system check: shows the path of the directory passed as Uri in
 * [PathFragment.EXTRA_PATH_URI] ("pUri") and, under it, the speed a test file is written and read
 * there with.
 */
class SDCardSpeedTestFragmentActivity : BaseToolbarActivity(R.layout.activity_speed_test) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = PathFragment().apply { arguments = intent.extras }
            supportFragmentManager.beginTransaction().add(R.id.speedtest_path, fragment).commit()
        }
        val result = findViewById<TextView>(R.id.speedtest_result)
        val dir = intent.getParcelableExtra<Uri>(PathFragment.EXTRA_PATH_URI)?.path ?: return
        result.setText(R.string.speed_test_running)
        thread {
            val text = try {
                val (write, read) = speedTest(File(dir))
                getString(R.string.speed_test_result, DistanceUnits.formatSpeed(write, null).format(this),
                    DistanceUnits.formatSpeed(read, null).format(this))
            } catch (e: IOException) {
                getString(R.string.speed_test_failed, e.message)
            }
            runOnUiThread { result.text = text }
        }
    }

    companion object {
        /**
         * Writes [size] bytes into a test file in [dir] (synced to the storage), reads them back and
         * removes the file; gives the bytes per second written and read.
         */
        fun speedTest(dir: File, size: Int = 8 shl 20): Pair<Double, Double> {
            val file = File(dir, "speedtest.tmp")
            val buf = ByteArray(64 shl 10) { it.toByte() }
            try {
                var start = System.nanoTime()
                FileOutputStream(file).use { out ->
                    repeat(size / buf.size) { out.write(buf) }
                    out.fd.sync()
                }
                val write = size * 1e9 / (System.nanoTime() - start)
                start = System.nanoTime()
                var read = 0L
                FileInputStream(file).use { input ->
                    while (true) read += input.read(buf).takeIf { it > 0 } ?: break
                }
                if (read != size.toLong()) throw IOException("read $read of $size bytes")
                return write to size * 1e9 / (System.nanoTime() - start)
            } finally {
                file.delete()
            }
        }
    }
}
