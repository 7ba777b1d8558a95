package com.miberen.mapapp

import android.app.AlertDialog
import android.os.Looper
import android.webkit.WebView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * A link to a file on the page of the download screen asks to download it; the answer fetches it
 * into the given folder, shows the progress and closes the screen when done.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadWebTest {

    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 60000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(50)
        }
    }

    @Test
    fun linkedFileIsDownloadedAfterTheQuestion() {
        stubs.StandInServer.start()
        val dir = File(RuntimeEnvironment.getApplication().filesDir, "maps")
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val frag = DownloadWebFragment().apply {
            arguments = bundleOf("url" to "https://tiles.example/index.html", "dl.dir" to dir.path, "dl.fext" to ".png")
        }
        act.supportFragmentManager.beginTransaction().add(android.R.id.content, frag).commitNow()
        val web = frag.requireView() as WebView
        // the user taps a link to a file of the wanted kind
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "https://tiles.example/terrain/5/17/10.png"))
        until { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        until { act.isFinishing }
        assertTrue(act.isFinishing)
        assertTrue(File(dir, "10.png").length() > 0)
    }
}
