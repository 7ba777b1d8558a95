/*
 * Starts secondary activities and dialogs under Robolectric and checks what they show or start.
 * Work the screens post is run by idling the main looper before each check, and started intents
 * are read from the shadow activity or application. Wi-Fi is faked by giving the active network a
 * capabilities shadow with the Wi-Fi transport. State a screen writes, such as the rating flag, is
 * read back through the default shared preferences.
 */
package com.miberen.mapapp

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.WebView
import android.graphics.Bitmap
import android.widget.GridView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.dialogs.MessageDialogFragment
import app.geo.PhotoHelper
import com.miberen.mapapp.exp.ImageGridViewFragmentActivity
import com.miberen.mapapp.whatsnew.Message
import com.miberen.mapapp.whatsnew.ViewFullMessageFragmentActivity
import com.miberen.mapapp.whatsnew.WhatsNewFragmentActivity
import com.miberen.mapapp.whatsnew.WhatsNewManager
import org.robolectric.fakes.RoboMenuItem
import java.io.File
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Help and the asset pages show their page, the recommendation shares the store link, the rating prompt keeps a "no"
 * and comes on the map screen's fourth start, build info lists its values, the image grid and What's New list theirs.
 */
@RunWith(RobolectricTestRunner::class)
class OtherScreensTest {

    /**
     * Idles the main looper first so that a load posted during setup has run; returns null if the
     * WebView loaded nothing.
     */
    private fun shownUrl(act: FragmentActivity): String? {
        ShadowLooper.idleMainLooper()
        return shadowOf(act.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    }

    @Test
    fun helpAndPrivacyPagesShowTheirAssets() {
        assertEquals("file:///android_asset/help.html", shownUrl(Robolectric.buildActivity(HelpActivity::class.java).setup().get()))
        assertEquals("file:///android_asset/privacy_policy.html",
            shownUrl(Robolectric.buildActivity(PrivacyPolicyFragmentActivity::class.java).setup().get()))
    }

    @Test
    fun recommendationSharesTheStoreLink() {
        // setup() drives the activity to resumed; by then it must have started the chooser and
        // marked itself finishing.
        val act = Robolectric.buildActivity(AppRecommendationActivity::class.java).setup().get()
        val chooser = shadowOf(act).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the actual share intent as its EXTRA_INTENT extra.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains(UnitConverter.getAppStoreUrl(act, true)))
        assertTrue(act.isFinishing)
    }

    @Test
    fun ratingPromptAfterThreeLaunchesUntilDeclined() {
        val app = RuntimeEnvironment.getApplication()
        // Fakes a Wi-Fi connection on the active network before any prompt is asked for, as onWifi
        // below does.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val act = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // Idles the looper so pending fragment transactions commit, then counts the rating dialog
        // fragments.
        fun prompts(): Int {
            ShadowLooper.idleMainLooper()
            return act.supportFragmentManager.fragments.count { it is RatingDialogFragment }
        }

        // A count of 3 shows nothing and 4 shows one dialog; after the negative button removes it,
        // even 25 shows none, so the decline is kept.
        RatingDialogFragment.maybeShowRating(act, 3)
        assertEquals(0, prompts())
        RatingDialogFragment.maybeShowRating(act, 4)
        assertEquals(1, prompts())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertEquals(0, prompts())
        RatingDialogFragment.maybeShowRating(act, 25)
        assertEquals(0, prompts())
    }

    @Test
    fun rateWithoutReviewServiceOpensTheStorePage() {
        val app = RuntimeEnvironment.getApplication()
        // a store app, but no review service: the review request fails
        val store = ComponentName("com.android.vending", "com.android.vending.AssetBrowserActivity")
        // Registers an activity that accepts VIEW intents with the market scheme, so the store
        // link the screen falls back to can resolve.
        shadowOf(app.packageManager).addActivityIfNotPresent(store)
        shadowOf(app.packageManager).addIntentFilterForActivity(store, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
        Robolectric.buildActivity(RatingForwardActivity::class.java).setup()
        // Polls for up to 10 seconds, idling the main looper every 50 ms, until a started activity
        // appears; on timeout next stays null and the !! fails the test.
        val end = System.currentTimeMillis() + 10_000
        var next: Intent? = null
        while (next == null && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(50)
            next = shadowOf(app).nextStartedActivity
        }
        assertEquals(UnitConverter.getAppStoreUrl(app), next!!.dataString)
        // The fallback also stores app_rated as true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("app_rated", false))
    }

    private fun onWifi() {
        val cm = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    @Test
    fun fourthStartOfTheMapScreenAsksForARating() {
        // offlineDevice comes first and Wi-Fi is set on top of it; app_sc is preset to 4, the
        // count at which maybeShowRating showed its dialog above.
        MapScreenHost.offlineDevice()
        onWifi()
        val app = RuntimeEnvironment.getApplication()
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("app_sc", 4).commit()
        val act = Robolectric.buildActivity(SovietMilitaryMapsActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(act.supportFragmentManager.fragments.any { it is RatingDialogFragment })
    }

    @Test
    fun buildInfoListsReleaseConstantsAndFeatures() {
        val act = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        BuildInfoDialog.showDebugInfo(act)
        ShadowLooper.idleMainLooper()
        // single() requires exactly one message dialog; its text is read from the msg argument it
        // was created with.
        val msg = act.supportFragmentManager.fragments.single { it is MessageDialogFragment }.requireArguments().getString("msg")!!
        assertTrue(msg, msg.contains("licenseCheck:\ttrue"))
        assertTrue(msg, msg.contains("FEATURE_MBTILES: true"))
    }

    @Test
    fun imageGridListsThePhotos() {
        val app = RuntimeEnvironment.getApplication()
        // One 8 by 8 PNG is written into the photo directory before the activity starts, so the
        // grid should hold exactly one entry.
        File(PhotoHelper.getPhotoDir(app), "p1.png").outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val act = Robolectric.buildActivity(ImageGridViewFragmentActivity::class.java).setup().get()
        assertEquals(1, act.findViewById<GridView>(android.R.id.list).adapter.count)
    }

    @Test
    fun whatsNewListsTheMessagesAndOpensOne() {
        val act = Robolectric.buildActivity(WhatsNewFragmentActivity::class.java).setup().get()
        val list = act.findViewById<ListView>(android.R.id.list)
        // The list fills after setup, so the test waits for two entries before reading them.
        assertTrue(MapScreenHost.await { list.adapter?.count == 2 })
        assertTrue(WhatsNewManager.getInstance(act).countMessages() == 2)
        // each row shows its message's text
        val row = list.adapter.getView(0, null, list)
        assertEquals((list.adapter.getItem(0) as Message).body, row.findViewById<TextView>(R.id.tv_body).text.toString())
        shadowOf(list).performItemClick(0)
        val next = shadowOf(act).nextStartedActivity
        assertEquals(ViewFullMessageFragmentActivity::class.java.name, next.component!!.className)
        // The intent the click started is handed to a new detail activity, whose title must match
        // item 0.
        val shown = Robolectric.buildActivity(ViewFullMessageFragmentActivity::class.java, next).setup().get()
        ShadowLooper.idleMainLooper()
        assertEquals(list.adapter.getItem(0).let { (it as Message).title }, shown.findViewById<TextView>(R.id.tv_title).text.toString())
        val frag = act.supportFragmentManager.findFragmentById(R.id.item_list)!!
        // The menu item with id 2 is expected to delete every message, leaving the manager with
        // none.
        frag.onOptionsItemSelected(RoboMenuItem(2))
        assertEquals(0, WhatsNewManager.getInstance(act).countMessages())
    }
}
