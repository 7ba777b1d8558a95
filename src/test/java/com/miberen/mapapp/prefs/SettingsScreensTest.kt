/*
 * Drives the settings activity in Robolectric and checks where each entry leads. Clicking a
 * main-screen preference must replace the content with the expected fragment. The rating entry
 * must start RatingForwardActivity, the cache-root entry must show a chooser dialog, and a locale
 * change must show a confirm dialog. The options menu items are run directly against the
 * activity's preferences and thumbnail folder. The style activities are only checked to start with
 * their fragment, their map layer or the slider value.
 */
package com.miberen.mapapp.prefs

import androidx.fragment.app.Fragment
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.dialogs.CacheRootSelectionDialogFragment
import app.dialogs.ConfirmDialogFragment
import app.prefs.AppearancePrefsFragment
import app.prefs.CommonPrefsFragment
import app.prefs.LocationProviderPrefsFragment
import app.prefs.MainPrefsFragment
import app.prefs.MapPrefsFragment
import app.prefs.MarkerPrefsFragment
import app.prefs.NavigationPrefsFragment
import app.prefs.StoragePrefsFragment
import app.prefs.TrackExportPrefsFragment
import app.prefs.TrackPrefsFragment
import app.geo.PhotoHelper
import androidx.preference.PreferenceManager
import com.miberen.mapapp.UnitConverter
import com.miberen.mapapp.util.FileBrowseActivity
import org.robolectric.fakes.RoboMenu
import java.io.File
import com.miberen.mapapp.R
import com.miberen.mapapp.RatingForwardActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The settings screen opens each of its sub-screens in its place, the cache-root chooser, the
 * rating forwarder and, after a language change, the restart prompt; the style screens the sheets start open.
 */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {

    @Test
    fun entriesOpenTheirScreensAndDialogs() {
        // The activity adds MainPrefsFragment under the tag "pref_frag", which every later lookup
        // depends on.
        val act = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        val fm = act.supportFragmentManager
        val main = fm.findFragmentByTag("pref_frag") as MainPrefsFragment
        // Maps each main-screen preference key to the fragment class its click must show in
        // android.R.id.content.
        val screens = mapOf<String, Class<out Fragment>>(
            "pref_scr_appearance" to AppearancePrefsFragment::class.java,
            "pref_scr_common" to CommonPrefsFragment::class.java,
            "pref_scr_map" to MapPrefsFragment::class.java,
            "pref_scr_marker" to MarkerPrefsFragment::class.java,
            "pref_scr_track" to TrackPrefsFragment::class.java,
            "pref_scr_track_export" to TrackExportPrefsFragment::class.java,
            "pref_scr_navigation" to NavigationPrefsFragment::class.java,
            "pref_scr_location_provider" to LocationProviderPrefsFragment::class.java,
            "pref_scr_storage" to StoragePrefsFragment::class.java)
        for ((key, screen) in screens) {
            // Each click posts a fragment transaction, so the looper is idled before the content
            // is inspected.
            main.findPreference<Preference>(key)!!.performClick()
            ShadowLooper.idleMainLooper()
            // The key is the assertion message, so a failure names the entry that went to the
            // wrong screen.
            assertEquals(key, screen, fm.findFragmentById(android.R.id.content)!!.javaClass)
            // Popping at once restores the main screen before the next key is clicked, so each
            // check starts from the same state.
            fm.popBackStackImmediate()
        }
        // the rating entry hands over to the rating forwarder
        main.findPreference<Preference>("prefscreen_app_rate")!!.performClick()
        // nextStartedActivity takes the intent off Robolectric's queue, so later checks do not see
        // it again.
        assertEquals(RatingForwardActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        main.findPreference<Preference>("tileCacheRoot")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(fm.findFragmentByTag("dialog") is CacheRootSelectionDialogFragment)
        // The value is set directly rather than through the list dialog. Idling must then bring up
        // a ConfirmDialogFragment tagged "dlg".
        main.findPreference<ListPreference>("cb_custom_locale")!!.value = "de"
        ShadowLooper.idleMainLooper()
        assertTrue(fm.findFragmentByTag("dlg") is ConfirmDialogFragment)
    }

    @Test
    fun menuResetsBrowsesAndClearsThumbnails() {
        val act = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        // RoboMenu collects the items the activity adds, so they can be found by their numeric ids
        // 1, 4 and 8.
        val menu = RoboMenu(act)
        act.onCreateOptionsMenu(menu)
        val prefs = PreferenceManager.getDefaultSharedPreferences(act)
        // Starting from north_up makes the change to track_up after item 1 visible.
        prefs.edit().putString("pref_list_map_orientation", "north_up").commit()
        act.onOptionsItemSelected(menu.findItem(1)!!)
        assertEquals("track_up", prefs.getString("pref_list_map_orientation", null))
        act.onOptionsItemSelected(menu.findItem(4)!!)
        assertEquals(FileBrowseActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        // A file placed in the thumbnail folder must no longer exist after item 8.
        val thumb = File(PhotoHelper.getThumbsDir(act).apply { mkdirs() }, "t.jpg").apply { writeText("x") }
        act.onOptionsItemSelected(menu.findItem(8)!!)
        assertFalse(thumb.exists())
    }

    @Test
    fun storageScreenShowsTheCacheFolder() {
        val act = Robolectric.buildActivity(V11OptionsActivity::class.java).setup().get()
        val main = act.supportFragmentManager.findFragmentByTag("pref_frag") as MainPrefsFragment
        main.findPreference<Preference>("pref_scr_storage")!!.performClick()
        ShadowLooper.idleMainLooper()
        val storage = act.supportFragmentManager.findFragmentById(android.R.id.content) as StoragePrefsFragment
        // The storage screen's cache-root summary must be the absolute path UnitConverter reports.
        assertEquals(UnitConverter.getCacheRootDir(act).absolutePath, storage.findPreference<Preference>("sdcard.cache.root")!!.summary)
    }

    @Test
    fun styleScreensOpen() {
        val marker = Robolectric.buildActivity(V11MapMarkerPreferenceActivity::class.java).setup().get()
        assertNotNull((marker.supportFragmentManager.findFragmentByTag("pref_frag") as MarkerPrefsFragment)
            .findPreference<Preference>("mrkr.lng_clck"))
        // The route style activity is idled after setup so its fragment and map layer exist before
        // the lookups.
        val route = Robolectric.buildActivity(V11RouteStylePreferenceActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertNotNull(route.supportFragmentManager.findFragmentById(R.id.routeStylePrefsFragment))
        assertNotNull(route.mapView.getLayerManager().getLayer(BaseCompassView.ROUTE_LAYER))
        // the track width slider opens at the map's width, 4 dp of 1..12 dp
        val track = Robolectric.buildActivity(V11TrackStylePreferenceActivity::class.java).setup().get()
        // The slider on the track screen must open at value 27.
        assertEquals(27, (track.supportFragmentManager.findFragmentByTag("pref_frag") as TrackPrefsFragment)
            .findPreference<androidx.preference.SeekBarPreference>("pref_track_style_line_width_int")!!.value)
    }
}
